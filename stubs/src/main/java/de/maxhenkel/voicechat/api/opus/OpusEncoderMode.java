// Stand-in for Simple Voice Chat's Opus application modes.
package de.maxhenkel.voicechat.api.opus;

public enum OpusEncoderMode {
    VOIP, AUDIO, RESTRICTED_LOWDELAY
}
