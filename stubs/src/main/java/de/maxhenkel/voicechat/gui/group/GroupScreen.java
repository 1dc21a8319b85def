// Stand-in for Simple Voice Chat's group screen: the server voice group the player is in.
package de.maxhenkel.voicechat.gui.group;

import de.maxhenkel.voicechat.gui.VoiceChatScreenBase;
import de.maxhenkel.voicechat.voice.client.ClientManager;

import net.minecraft.network.chat.Component;

public class GroupScreen extends VoiceChatScreenBase {
    public GroupScreen(ClientManager.ClientGroup group) {
        super(Component.literal("Group " + group.name()), 195, 150);
    }
}
