// Stand-in for Minecraft's MutableComponent: a literal text that a style can be added to.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private ChatFormatting style;

    MutableComponent(String text) {
        this.text = text;
    }

    public MutableComponent withStyle(ChatFormatting style) {
        this.style = style;
        return this;
    }

    @Override
    public String getString() {
        return Component.strip(text);
    }

    @Override
    public String toString() {
        return (style == null ? "" : style.toString()) + text;
    }
}
