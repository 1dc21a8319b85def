// Stand-in for Minecraft's system toast: handed to the toast manager.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

public final class SystemToast {
    private SystemToast() {
    }

    public static void addOrUpdate(ToastManager manager, SystemToastId id, Component title, Component text) {
        manager.show(title, text);
    }

    public enum SystemToastId {
        FRIEND_SYSTEM_NOTIFICATION
    }
}
