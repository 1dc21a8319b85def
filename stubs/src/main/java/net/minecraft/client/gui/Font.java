// Stand-in for Minecraft's font: 6 px a character and 9 px a line; formatting codes take no room.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        return Component.strip(text).length() * 6;
    }

    public int width(Component text) {
        return width(text.getString());
    }
}
