/*
 * Base row for the lobby panel lists: each entry paints its own card background, can draw player
 * faces with a talking outline, and hosts child widgets that subclasses register with add and
 * position with placeRight. The one widgets list backs both children and narratables, so anything
 * added gets input and narration from the enclosing list without further wiring. Face profiles are
 * cached per player UUID in one static map shared by every row.
 */
package dev.rendavan.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.component.ResolvableProfile;

/** A row in {@link PanelList}: a self-drawn card that may carry widgets registered through {@link #add}. */
public abstract class PanelEntry extends ContainerObjectSelectionList.Entry<PanelEntry> {

    protected static final Identifier TALK_OUTLINE = Identifier.fromNamespaceAndPath("voicechat", "icons/talk_outline");
    protected static final int PADDING = 4;

    protected static final int BG = 0xFF4A4A4A;
    protected static final int BG_HOVER = 0xFF5A5A5A;
    protected static final int WHITE = 0xFFFFFFFF;
    protected static final int GRAY = 0xFFAAAAAA;
    protected static final int GREEN = 0xFF55FF55;

    /**
     * One unresolved profile per player, created on its first draw and reused by every row and
     * frame after that; nothing here ever removes entries.
     */
    private static final Map<UUID, ResolvableProfile> PROFILES = new ConcurrentHashMap<>();

    protected final Minecraft minecraft = Minecraft.getInstance();

    /** Child widgets, driven by the list. Empty for rows that are fully self-drawn. */
    protected final List<AbstractWidget> widgets = new ArrayList<>();

    /** Registers a widget to be mounted in this row. The caller positions it, e.g. with {@link #placeRight}. */
    protected <T extends AbstractWidget> T add(T widget) {
        widgets.add(widget);
        return widget;
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return widgets;
    }

    @Override
    public List<? extends NarratableEntry> narratables() {
        return widgets;
    }

    /**
     * Fills the whole content rectangle, so text and faces must be drawn after this call or they
     * are covered.
     */
    protected void background(GuiGraphicsExtractor g, boolean hovered) {
        g.fill(getContentX(), getContentY(), getContentRight(), getContentBottom(), hovered ? BG_HOVER : BG);
    }

    /** A player's face, drawn over the talking outline while the player is talking. */
    protected static void face(GuiGraphicsExtractor g, UUID player, int x, int y, int size, boolean talking) {
        if (talking) {
            g.pose().pushMatrix();
            g.pose().translate(x, y);
            // The outline is a 10x10 sprite region scaled by size/10 so it covers size by size
            // pixels; size 20 gives a scale of 2. Push and pop keep the transform from reaching
            // later draws.
            g.pose().scale(size / 10.0f, size / 10.0f);
            g.blitSprite(RenderPipelines.GUI_TEXTURED, TALK_OUTLINE, 16, 16, 0, 0, 0, 0, 10, 10);
            g.pose().popMatrix();
        }
        // The face is inset by a tenth of size on each side so the outline stays visible around
        // it; size 20 gives inset 2 and a 16-pixel face at x+2, y+2.
        int inset = Math.round(size / 10.0f);
        ResolvableProfile profile = PROFILES.computeIfAbsent(player, ResolvableProfile::createUnresolved);
        PlayerFaceExtractor.extractRenderState(g, profile, x + inset, y + inset, size - inset * 2);
    }

    /** Right-aligns a widget of its own natural size and centres it vertically in this row. */
    protected void placeRight(AbstractWidget widget, int fromRight) {
        // Example: content right 300, fromRight 4 and widget width 20 give x 276; content height
        // 36 and widget height 20 give a y offset of 8.
        widget.setX(getContentRight() - fromRight - widget.getWidth());
        widget.setY(getContentY() + (getContentHeight() - widget.getHeight()) / 2);
    }
}
