// Stand-in for Minecraft's scrolling list of rows that hold widgets. Rows are laid out one under
// another from the list's top; a click reaches the row under it.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class ContainerObjectSelectionList<E extends ContainerObjectSelectionList.Entry<E>> extends AbstractWidget {
    protected final Minecraft minecraft;
    protected final int itemHeight;
    private final List<E> children = new ArrayList<>();
    private double scrollAmount;

    protected ContainerObjectSelectionList(Minecraft minecraft, int width, int height, int top, int itemHeight) {
        super(0, top, width, height, Component.empty());
        this.minecraft = minecraft;
        this.itemHeight = itemHeight;
    }

    protected void replaceEntries(Collection<E> entries) {
        children.clear();
        children.addAll(entries);
    }

    public List<E> children() {
        return children;
    }

    public int getRowWidth() {
        return 220;
    }

    public double scrollAmount() {
        return scrollAmount;
    }

    public void setScrollAmount(double amount) {
        int max = Math.max(0, children.size() * itemHeight - getHeight());
        scrollAmount = Math.max(0, Math.min(max, amount));
    }

    public void setRectangle(int width, int height, int x, int y) {
        this.width = width;
        this.height = height;
        setX(x);
        setY(y);
    }

    protected abstract void extractListBackground(GuiGraphicsExtractor g);

    protected abstract void extractListSeparators(GuiGraphicsExtractor g);

    /** Gives each row its place; rows are 4 px narrower and shorter than their slot. */
    private void layout() {
        int left = getX() + getWidth() / 2 - getRowWidth() / 2;
        for (int i = 0; i < children.size(); i++) {
            E row = children.get(i);
            row.x = left;
            row.y = getY() + i * itemHeight - (int) scrollAmount;
            row.width = getRowWidth();
            row.height = itemHeight - 4;
        }
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        layout();
        extractListBackground(g);
        for (E row : children) {
            if (row.y + row.height > getY() && row.y < getY() + getHeight()) {
                boolean hovered = mouseX >= row.x && mouseX < row.x + row.width && mouseY >= row.y && mouseY < row.y + row.height;
                row.extractContent(g, mouseX, mouseY, hovered, partialTick);
            }
        }
        extractListSeparators(g);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        layout();
        for (E row : children) {
            // Only the row's laid-out rectangle is checked, so a row scrolled past the list's
            // edges still takes clicks. Minecraft's list first checks that the pointer is over the
            // list, and it also selects and focuses the clicked entry.
            if (event.x() >= row.x && event.x() < row.x + row.width && event.y() >= row.y && event.y() < row.y + row.height) {
                return row.mouseClicked(event, doubleClick);
            }
        }
        return false;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }

    /** A row: its content rectangle and the widgets it holds. */
    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        int x;
        int y;
        int width;
        int height;

        public abstract List<? extends GuiEventListener> children();

        public abstract List<? extends NarratableEntry> narratables();

        public abstract void extractContent(GuiGraphicsExtractor g, int mouseX, int mouseY, boolean hovered, float partialTick);

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            for (GuiEventListener child : children()) {
                if (child.mouseClicked(event, doubleClick)) {
                    return true;
                }
            }
            return false;
        }

        public int getContentX() {
            return x;
        }

        public int getContentY() {
            return y;
        }

        public int getContentRight() {
            return x + width;
        }

        public int getContentBottom() {
            return y + height;
        }

        public int getContentHeight() {
            return height;
        }
    }
}
