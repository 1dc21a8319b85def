// Stand-in for Minecraft's screen: its widgets, focus, init on resize, tick, Escape and render.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen implements GuiEventListener {
    protected final Component title;
    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;
    private final List<AbstractWidget> renderables = new ArrayList<>();
    private final List<GuiEventListener> children = new ArrayList<>();
    private GuiEventListener focused;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void init() {
    }

    protected void rebuildWidgets() {
        renderables.clear();
        children.clear();
        focused = null;
        init();
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected <T extends GuiEventListener> T addWidget(T widget) {
        children.add(widget);
        return widget;
    }

    /** What the loaders' screen-init events add. */
    public void addListener(GuiEventListener listener) {
        if (listener instanceof AbstractWidget widget) {
            addRenderableWidget(widget);
        } else {
            addWidget(listener);
        }
    }

    /** The drawn widgets, as Fabric's Screens.getWidgets hands them out. */
    public List<AbstractWidget> renderables() {
        return renderables;
    }

    public List<GuiEventListener> children() {
        return children;
    }

    protected void setInitialFocus(GuiEventListener listener) {
        setFocused(listener);
    }

    public void setFocused(GuiEventListener listener) {
        focused = listener;
    }

    public GuiEventListener getFocused() {
        return focused;
    }

    /** True while a text box has the focus, so typed keys go to it. */
    public boolean isInputCaptured() {
        return focused instanceof EditBox;
    }

    public void tick() {
    }

    public void removed() {
    }

    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // In this stub Escape closes every screen, and no other key is handled before the focused
        // listener gets it. Minecraft's screen first asks shouldCloseOnEsc, and it also moves
        // focus with Tab and the arrow keys.
        if (event.key() == 41) {
            onClose();
            return true;
        }
        return focused != null && focused.keyPressed(event);
    }

    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : List.copyOf(renderables)) {
            widget.extractRenderState(g, mouseX, mouseY, partialTick);
        }
    }
}
