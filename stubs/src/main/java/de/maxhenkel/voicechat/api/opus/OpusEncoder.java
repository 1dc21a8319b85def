// Stand-in for Simple Voice Chat's Opus encoder: 960 samples of 48 kHz mono in, one packet out.
package de.maxhenkel.voicechat.api.opus;

public interface OpusEncoder {
    byte[] encode(short[] rawAudio);

    void resetState();

    void close();
}
