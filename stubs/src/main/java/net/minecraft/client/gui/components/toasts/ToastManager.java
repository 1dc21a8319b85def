// Stand-in for Minecraft's toast manager: a toast prints as "[toast] TITLE: TEXT".
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

public class ToastManager {
    public void show(Component title, Component text) {
        System.out.println("[toast] " + title.getString() + ": " + text.getString());
    }
}
