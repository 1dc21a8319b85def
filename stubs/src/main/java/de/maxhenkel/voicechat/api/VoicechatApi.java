// Stand-in for Simple Voice Chat's plugin API: its Opus codec.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoderMode;

public interface VoicechatApi {
    OpusEncoder createEncoder(OpusEncoderMode mode);

    OpusDecoder createDecoder();
}
