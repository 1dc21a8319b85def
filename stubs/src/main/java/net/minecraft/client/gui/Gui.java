// Stand-in for Minecraft's GUI holder: the open screen and the toasts. A screen shown is sized
// 427 by 240 and the loader's screen-init event follows; no screen on the menus means the title.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

public class Gui {
    private final Minecraft minecraft;
    private final ToastManager toasts = new ToastManager();
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    public ToastManager toastManager() {
        return toasts;
    }

    public void setScreen(Screen next) {
        if (screen != null) {
            screen.removed();
        }
        if (next == null && minecraft.level == null) {
            next = new TitleScreen();
        }
        screen = next;
        if (next != null) {
            next.init(minecraft, 427, 240);
            minecraft.screenInitEvent.accept(next);
        }
    }
}
