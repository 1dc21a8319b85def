// Stand-in for Simple Voice Chat's join-group screen.
package de.maxhenkel.voicechat.gui.group;

import de.maxhenkel.voicechat.gui.VoiceChatScreenBase;

import net.minecraft.network.chat.Component;

public class JoinGroupScreen extends VoiceChatScreenBase {
    public JoinGroupScreen() {
        super(Component.literal("Join a group"), 195, 150);
    }
}
