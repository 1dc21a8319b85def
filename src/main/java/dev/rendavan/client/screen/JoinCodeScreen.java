/*
 * Shows a small code entry panel with a six-character box, Join and Back. Join is enabled only
 * while the trimmed code has six characters and the relay is connected, and a submit goes to
 * relay.joinCode. The result is never returned directly: tick() polls the relay and switches to
 * the group panel once a group exists, and otherwise the relay's latest message is drawn below the
 * panel. Closing returns to the lobby screen it was opened from.
 */
package dev.rendavan.client.screen;

import dev.rendavan.client.RendaVanClient;
import dev.rendavan.client.RelayConnection;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Join with Code. Opened from the lobby panel and returns to it when closed; once a
 * group is joined, the group panel is shown instead.
 */
public class JoinCodeScreen extends Screen {
    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("voicechat", "textures/gui/gui_voicechat.png");
    private static final int X_SIZE = 195;
    private static final int Y_SIZE = 76;
    private static final Component TITLE = Component.literal("Join with Code");

    private final PanelScreen lobby;
    private final RelayConnection relay = RendaVanClient.relay();
    /**
     * Snapshot taken when the screen is created, so only messages that arrive after opening are
     * displayed.
     */
    private final String messageBefore = relay.lastMessage();
    private EditBox code;

    private Button join;
    private int left;
    private int top;

    public JoinCodeScreen(PanelScreen lobby) {
        super(TITLE);
        this.lobby = lobby;
    }

    @Override
    protected void init() {
        left = (width - X_SIZE) / 2;
        top = (height - Y_SIZE) / 2;

        // init runs again on resize; carrying the old box's text over keeps what the player had
        // typed.
        String typed = code != null ? code.getValue() : "";
        code = new EditBox(font, left + 7, top + 21, 181, 20, Component.literal("Group code"));
        code.setMaxLength(6);
        code.setValue(typed);
        code.setHint(Component.literal("Group code, e.g. K7P2QX"));
        // If setValue calls the responder again, that second call sees an already upper-case
        // value, so the equals check stops it from repeating.
        code.setResponder(value -> {
            String upper = value.toUpperCase();
            if (!upper.equals(value)) code.setValue(upper);
            updateJoin();
        });
        addRenderableWidget(code);
        setInitialFocus(code);

        // The buttons end 6 pixels above the panel's bottom edge: with Y_SIZE 76 and a height of
        // 20 they start at top + 50.
        int y = top + Y_SIZE - 6 - 20;
        join = addRenderableWidget(Button.builder(Component.literal("Join"), b -> submit())
                .bounds(left + 7, y, 89, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Back"), b -> onClose())
                .bounds(left + 7 + 90 + 1, y, 89, 20).build());
        // The typed text was restored before the responder was attached, so the initial enabled
        // state has to be set here.
        updateJoin();
    }

    private void updateJoin() {
        // The code is trimmed first; since the box holds at most six characters, "K7P2Q " trims to
        // five and leaves Join disabled.
        join.active = code.getValue().trim().length() == 6 && relay.status() == RelayConnection.Status.CONNECTED;
    }

    private void submit() {
        // Checking active here also guards the keyboard path, which bypasses the button.
        if (join.active) relay.joinCode(code.getValue().trim());
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Either of these two key codes submits, and the event is consumed so super.keyPressed
        // never sees it.
        if (event.key() == 40 || event.key() == 88) {
            submit();
            return true;
        }
        return super.keyPressed(event);
    }

    /**
     * Polled every tick, so the switch comes at most one tick after the relay records the group;
     * lobby.parent is passed on so the group panel's parent is the screen the lobby was opened
     * from.
     */
    @Override
    public void tick() {
        // The relay may connect or drop while the code stays as typed.
        updateJoin();
        // A successful join goes straight to the group panel.
        if (relay.group() != null) minecraft.gui.setScreen(new GroupScreen(lobby.parent));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // The sheet is drawn first so the widgets drawn by super appear on top of it.
        g.blit(RenderPipelines.GUI_TEXTURED, TEXTURE, left, top, 0, 0, X_SIZE, Y_SIZE, 256, 256);
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        g.text(font, TITLE, left + (X_SIZE - font.width(TITLE)) / 2, top + 7, 0xFF404040, false);
        // Feedback about the latest attempt, below the panel.
        String message = relay.lastMessage();
        // An empty message, or the one already present when the screen opened, is not shown.
        if (!message.isEmpty() && !message.equals(messageBefore)) {
            g.centeredText(font, message, width / 2, top + Y_SIZE + 6, 0xFFFFFFFF);
        }
    }

    @Override
    public void onClose() {
        // Returns to the same lobby instance instead of building a new one.
        minecraft.gui.setScreen(lobby);
    }
}
