/*
 * Wraps the vanilla container list with a fixed row width of 214, takes its rows wholesale through
 * setEntries, and draws no list background or separators, so only the panel texture and each row's
 * own card show.
 */
package dev.rendavan.client.screen;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;

/**
 * A scrollable row list for the lobby panels. Screens build their entries and hand them over via
 * {@link #setEntries}; no list background or separators are drawn, so the panel backdrop shows through.
 */
public class PanelList extends ContainerObjectSelectionList<PanelEntry> {

    public PanelList(int width, int height, int top, int itemHeight) {
        super(Minecraft.getInstance(), width, height, top, itemHeight);
    }

    public void setEntries(List<PanelEntry> entries) {
        // Swaps the whole row set at once; PanelScreen passes a freshly built list on every init.
        replaceEntries(entries);
    }

    public boolean isEmpty() {
        return children().isEmpty();
    }

    @Override
    public int getRowWidth() {
        return 214;
    }

    @Override
    protected void extractListBackground(GuiGraphicsExtractor g) {
        // The backdrop texture is drawn behind the list; nothing extra here.
    }

    @Override
    protected void extractListSeparators(GuiGraphicsExtractor g) {
        // Rows carry their own backgrounds.
    }
}
