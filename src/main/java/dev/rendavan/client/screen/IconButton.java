/*
 * Draws a 20x20 button that shows a 16x16 sprite, inset by 2 px, over the standard button
 * background, and runs a Runnable when pressed. The same Component serves as the button's message,
 * used for narration, and as its hover tooltip. With a toggle supplier, each draw picks the on or
 * off half of a 32x32 sprite sheet, so the icon follows the current state without being updated.
 */
package dev.rendavan.client.screen;

import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** An icon button with a tooltip. */
public class IconButton extends AbstractButton {

    private final Identifier sprite;
    private final BooleanSupplier toggled;
    private final Runnable action;

    public IconButton(int x, int y, Identifier sprite, Component tooltip, Runnable action) {
        // Without a toggle supplier the sprite is drawn whole.
        this(x, y, sprite, null, tooltip, action);
    }

    /**
     * Toggle sprites are 32x32: the left half shows the off state, the right
     * half the on state.
     */
    public IconButton(int x, int y, Identifier sprite, BooleanSupplier toggled, Component tooltip, Runnable action) {
        super(x, y, 20, 20, tooltip);
        this.sprite = sprite;
        this.toggled = toggled;
        this.action = action;
        this.setTooltip(Tooltip.create(tooltip));
    }

    /** Sprite id under {@code voicechat:icons/}. */
    public static Identifier icon(String name) {
        // Example: icon("leave") gives voicechat:icons/leave.
        return Identifier.fromNamespaceAndPath("voicechat", "icons/" + name);
    }

    @Override
    public void onPress(InputWithModifiers input) {
        this.action.run();
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        this.extractDefaultSprite(g);
        if (this.toggled == null) {
            g.blitSprite(RenderPipelines.GUI_TEXTURED, this.sprite,
                    this.getX() + 2, this.getY() + 2, 16, 16);
        } else {
            // The on state samples from u = 16 and the off state from u = 0, each 16 px wide
            // within the 32 px sheet.
            g.blitSprite(RenderPipelines.GUI_TEXTURED, this.sprite, 32, 32,
                    this.toggled.getAsBoolean() ? 16 : 0, 0, this.getX() + 2, this.getY() + 2, 16, 16);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        this.defaultButtonNarrationText(output);
    }
}
