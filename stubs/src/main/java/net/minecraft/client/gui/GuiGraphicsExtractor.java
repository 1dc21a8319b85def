// Stand-in for Minecraft's GUI render-state extractor. Nothing is drawn: each text, sprite or
// texture id and fill (colour and size) of a frame is recorded in order, for the stand-in game's "show".
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;

public class GuiGraphicsExtractor {
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    public final List<String> texts = new ArrayList<>();
    public final List<String> sprites = new ArrayList<>();
    public final List<String> fills = new ArrayList<>();

    public Matrix3x2fStack pose() {
        return pose;
    }

    /**
     * Records only the colour as eight hex digits and the size; Minecraft's fill puts that
     * rectangle into the frame at the given position.
     */
    public void fill(int x1, int y1, int x2, int y2, int color) {
        fills.add(String.format("%08X %dx%d", color, Math.abs(x2 - x1), Math.abs(y2 - y1)));
    }

    /**
     * Position, colour and shadow are ignored here; only the text without formatting codes is
     * kept.
     */
    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        texts.add(Component.strip(text));
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        texts.add(text.getString());
    }

    public void text(Font font, String text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v,
                     int width, int height, int textureWidth, int textureHeight) {
        sprites.add(texture.toString());
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) {
        sprites.add(sprite.toString());
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int textureWidth, int textureHeight,
                           int u, int v, int x, int y, int width, int height) {
        sprites.add(sprite.toString());
    }
}
