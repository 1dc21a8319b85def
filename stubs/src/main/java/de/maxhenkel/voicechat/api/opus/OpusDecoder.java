// Stand-in for Simple Voice Chat's Opus decoder: one packet in, 960 samples of 48 kHz mono out.
package de.maxhenkel.voicechat.api.opus;

public interface OpusDecoder {
    short[] decode(byte[] data);

    void close();
}
