/*
 * Base for the lobby panel screens: init sizes the backdrop to the screen height in 18-pixel
 * strips, builds a PanelList from the subclass's entries, then lets the subclass add footer
 * widgets and optionally a tab pair. Each tick switches to the redirect screen if there is one;
 * otherwise, when the relay's version differs from the one recorded at init, it calls
 * rebuildWidgets, which reruns init and records the new version. Rendering draws the tiled
 * backdrop, the footer widgets, the list or its empty text, the title, and a status line below the
 * panel.
 */
package dev.rendavan.client.screen;

import dev.rendavan.client.RendaVanClient;
import dev.rendavan.client.RelayConnection;
import dev.rendavan.client.SvcBridge;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * Shared chrome for RendaVan's panels: the voice mod's textured group backdrop, a title with a
 * microphone icon, a scrollable {@link PanelList} of rows and a status line.
 *
 * <p>Subclasses supply {@link #entries()}, {@link #initFooter} and {@link #emptyText}.
 */
public abstract class PanelScreen extends Screen {

    protected static final Identifier GROUP_TEXTURE = Identifier.fromNamespaceAndPath("voicechat", "textures/gui/gui_group.png");
    protected static final Identifier JOIN_TEXTURE = Identifier.fromNamespaceAndPath("voicechat", "textures/gui/gui_join_group.png");

    protected static final int PANEL_WIDTH = 236; // the group backdrop's width
    protected static final int HEADER = 16;
    protected static final int UNIT = 18;
    protected static final int FOOTER = 32;
    protected static final int CELL = 36;

    protected static final int TITLE_COLOR = 0xFF404040;

    protected final Screen parent;
    protected final RelayConnection relay = RendaVanClient.relay();

    protected PanelList list;
    protected int left;
    protected int top;
    protected int units;
    protected int panelHeight;
    /**
     * Starts at -1 and is overwritten by every init, so the tick check only fires for changes
     * after the last build.
     */
    private int seenVersion = -1;
    /** Set when the Server Groups tab can't open its screen; shown in the status line. */
    private String tabMessage = "";

    protected PanelScreen(Component title, Screen parent) {
        super(title);
        this.parent = parent;
    }

    /** The backdrop sprite. Defaults to the group window; subclasses may pick another. */
    protected Identifier texture() {
        return GROUP_TEXTURE;
    }

    /** Rows for the list. Called on each (re)build. */
    protected abstract List<PanelEntry> entries();

    /** Adds the panel's action widget(s) along the bottom, at the given y. */
    protected abstract void initFooter(int footerY);

    /** Drawn over the list while it is empty. */
    protected abstract Component emptyText();

    /** Whether the Lobby Voice / Server Groups tab pair is shown above this panel. */
    protected boolean showTabs() {
        return false;
    }

    /**
     * A non-null result replaces this screen on the next tick; otherwise the widgets are rebuilt
     * when the relay state changes.
     */
    protected Screen redirect() {
        return null;
    }

    @Override
    protected void init() {
        seenVersion = relay.version();
        // Centres the 236-pixel backdrop, then shifts it 2 pixels right.
        left = (width - PANEL_WIDTH) / 2 + 2;
        top = 32;
        // As many 18px strips as fit the screen height, but at least enough for one row plus padding.
        units = Math.max(Mth.ceil((float) (CELL + PanelEntry.PADDING) / UNIT),
                (height - HEADER - FOOTER - top * 2) / UNIT);
        // Example: height 240 gives (240-16-32-64)/18 = 7 units against a minimum of ceil(40/18) =
        // 3, so a 126-pixel list and a 174-pixel panel.
        panelHeight = HEADER + units * UNIT + FOOTER;
        // Keep the scroll position across relay-driven rebuilds.
        double scroll = list != null ? list.scrollAmount() : 0;
        list = new PanelList(width, units * UNIT, top + HEADER, CELL);
        // Full screen width, starting below the panel header.
        list.setRectangle(width, units * UNIT, 0, top + HEADER);
        list.setEntries(entries());
        // Restored only after the entries are set, since the allowed scroll range depends on the
        // row count.
        list.setScrollAmount(scroll);
        // Registered with addWidget, not addRenderableWidget, so super's render skips it;
        // extractRenderState draws it itself and only while it has rows.
        addWidget(list);
        // A 20-pixel button row ending 7 pixels above the panel's bottom edge; with the 174-pixel
        // panel above this is y 179.
        initFooter(top + panelHeight - 20 - 7);
        if (showTabs()) {
            // Tab pair switching between lobby groups and the server's groups; the current tab is disabled.
            // Opening the server groups can fail; the message then shows in the status line.
            int tabWidth = 117;
            Button lobby = addRenderableWidget(Button.builder(Component.literal("Lobby Voice"), b -> {
                        // Already here; a disabled press action never fires.
                    })
                    .bounds(left, top - 22, tabWidth, 20)
                    .tooltip(Tooltip.create(Component.literal("Groups on the title screen, through the relay")))
                    .build());
            lobby.active = false;
            addRenderableWidget(Button.builder(Component.literal("Server Groups"), b -> {
                        String error = SvcBridge.openServerGroups();
                        // Success stores an empty string, clearing any earlier tab message so
                        // message() falls back to the relay's; an error is stored with a
                        // section-sign formatting prefix.
                        tabMessage = error == null ? "" : "\u00a7e" + error;
                    })
                    .bounds(left + PANEL_WIDTH - tabWidth, top - 22, tabWidth, 20)
                    .tooltip(Tooltip.create(Component.literal("Simple Voice Chat's groups on the server you're playing on")))
                    .build());
        }
    }

    @Override
    public void tick() {
        // Checked on every tick, so a panel opened after the change (such as the group panel an
        // invite screen returns to once the group is gone) still moves on.
        Screen next = redirect();
        if (next != null) {
            // The redirect replaces this screen, so no rebuild is needed.
            minecraft.gui.setScreen(next);
        } else if (relay.version() != seenVersion) {
            // rebuildWidgets reruns init, which updates seenVersion and carries the scroll
            // position over.
            rebuildWidgets();
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        Identifier tex = texture();
        // Header strip, one tiled strip per unit, then the footer.
        g.blit(RenderPipelines.GUI_TEXTURED, tex, left, top, 0, 0, PANEL_WIDTH, HEADER, 256, 256);
        for (int i = 0; i < units; i++) {
            g.blit(RenderPipelines.GUI_TEXTURED, tex, left, top + HEADER + i * UNIT, 0, HEADER, PANEL_WIDTH, UNIT, 256, 256);
        }
        g.blit(RenderPipelines.GUI_TEXTURED, tex, left, top + HEADER + units * UNIT, 0, 34, PANEL_WIDTH, FOOTER, 256, 256);
        // Drawn after the backdrop so footer and tab buttons sit on top of it, and before the
        // list.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        if (list.isEmpty()) {
            // Centred vertically in the list area, not in the whole panel.
            g.centeredText(font, emptyText(), width / 2, top + HEADER + units * UNIT / 2 - font.lineHeight / 2, 0xFFFFFFFF);
        } else {
            list.extractRenderState(g, mouseX, mouseY, partialTick);
        }
        drawTitle(g, title);
        String message = message();
        if (!message.isEmpty()) {
            g.centeredText(font, message, width / 2, top + panelHeight + 6, 0xFFFFFFFF);
        }
    }

    /** A tab message takes precedence over the relay's last message. */
    protected String message() {
        return tabMessage.isEmpty() ? relay.lastMessage() : tabMessage;
    }

    /** The panel's title with a microphone icon, centred in the header. */
    protected void drawTitle(GuiGraphicsExtractor g, Component text) {
        if (text.getString().isEmpty()) {
            return;
        }
        int textWidth = font.width(text);
        // Centres icon and text as one block of a 10-pixel icon, a 2-pixel gap and the text; a
        // 50-pixel title puts the icon at left+118-31 = left+87.
        int x = left + PANEL_WIDTH / 2 - (textWidth + 12) / 2;
        g.blitSprite(RenderPipelines.GUI_TEXTURED, IconButton.icon("microphone"), x, top + 3, 10, 10);
        g.text(font, text, x + 12, top + 5, TITLE_COLOR, false);
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }
}
