// Stand-in for Minecraft's text box: value, maximum length, hint and the change responder.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public String getValue() {
        return value;
    }

    /** Sets the text, cut to the maximum length, and tells the responder when it changed. */
    public void setValue(String text) {
        // Here the responder fires only when the text changes, and no input filter is checked.
        // Minecraft's box tests its filter first and then calls the responder even when the text
        // is unchanged.
        String next = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (!next.equals(value)) {
            value = next;
            if (responder != null) {
                responder.accept(next);
            }
        }
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        if (value.isEmpty() && hint != null) {
            g.text(font, hint, getX() + 4, getY() + 6, 0xFF707070, false);
        } else {
            g.text(font, value, getX() + 4, getY() + 6, 0xFFE0E0E0, false);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(getMessage().getString() + ": " + value);
    }
}
