/*
 * Simple Voice Chat finds this class through the annotation and calls initialize with its API. The
 * API is kept in a volatile static so that any thread can read it through api(). It stays null
 * when Simple Voice Chat never initializes the plugin.
 */
package dev.rendavan.client;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatPlugin;

/**
 * Registers Lobby Voice as a Simple Voice Chat addon and keeps the API it is
 * handed.
 */
@ForgeVoicechatPlugin
public class RendaVanPlugin implements VoicechatPlugin {
    private static volatile VoicechatApi api;

    @Override
    public String getPluginId() {
        return "rendavan";
    }

    @Override
    public void initialize(VoicechatApi voicechatApi) {
        api = voicechatApi;
        RendaVanClient.LOGGER.info("Hooked into Simple Voice Chat");
    }

    public static VoicechatApi api() {
        return api;
    }
}
