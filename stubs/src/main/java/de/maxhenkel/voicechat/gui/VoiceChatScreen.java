// Stand-in for Simple Voice Chat's main menu: plain Mute and Disable toggles that set and save
// those settings.
package de.maxhenkel.voicechat.gui;

import de.maxhenkel.voicechat.VoicechatClient;
import de.maxhenkel.voicechat.configbuilder.entry.ConfigEntry;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class VoiceChatScreen extends VoiceChatScreenBase {
    public VoiceChatScreen() {
        super(Component.literal("Voice Chat"), 195, 76);
    }

    @Override
    protected void init() {
        super.init();
        toggle("Mute", VoicechatClient.CLIENT_CONFIG.muted, guiLeft + 6);
        toggle("Disable", VoicechatClient.CLIENT_CONFIG.disabled, guiLeft + 100);
    }

    private void toggle(String label, ConfigEntry<Boolean> entry, int x) {
        addRenderableWidget(Button.builder(Component.literal(label + ": " + (entry.get() ? "ON" : "OFF")), b -> {
            // set returns the entry, so each flip is written to the properties file at once,
            // before the label is rebuilt.
            entry.set(!entry.get()).save();
            b.setMessage(Component.literal(label + ": " + (entry.get() ? "ON" : "OFF")));
        }).bounds(x, guiTop + 50, 89, 20).build());
    }
}
