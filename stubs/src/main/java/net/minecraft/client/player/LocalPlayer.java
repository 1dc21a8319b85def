// Stand-in for the local player in a world: chat messages print as "[chat] TEXT".
package net.minecraft.client.player;

import net.minecraft.network.chat.Component;

public class LocalPlayer {
    public void sendSystemMessage(Component message) {
        System.out.println("[chat] " + message.getString());
    }
}
