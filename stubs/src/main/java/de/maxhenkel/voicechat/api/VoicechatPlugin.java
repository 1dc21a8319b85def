// Stand-in for Simple Voice Chat's plugin API: an addon's entry point.
package de.maxhenkel.voicechat.api;

public interface VoicechatPlugin {
    String getPluginId();

    default void initialize(VoicechatApi api) {
    }
}
