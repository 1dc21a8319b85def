/*
 * Small voice-chat hub on a fixed 195x76 backdrop centred on screen: buttons open the settings and
 * group screens, icon toggles flip mute and deafen in LobbyConfig and save at once, and an invite
 * button opens the invite screen. Each tick compares the relay's version with the last one seen
 * and rebuilds the widgets on a change, so the ownership-gated invite button follows group state.
 * The render pass turns the relay's status into a coloured line below the panel.
 */
package dev.rendavan.client.screen;

import dev.rendavan.client.LobbyConfig;
import dev.rendavan.client.RendaVanClient;
import dev.rendavan.client.RelayConnection;
import dev.rendavan.client.SvcBridge;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Hub for lobby voice: settings and group buttons, mute/deafen toggles, invite, and a connection
 * status line below the panel.
 */
public class VoiceChatHubScreen extends Screen {

    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("voicechat", "textures/gui/gui_voicechat.png");
    private static final int X_SIZE = 195;
    private static final int Y_SIZE = 76;
    /** Dark grey title text. */
    private static final int TITLE_COLOR = 0xFF404040;

    private static final Component TITLE = Component.literal("Voice Chat");

    private final Screen parent;
    private final RelayConnection relay = RendaVanClient.relay();

    private int left;
    private int top;

    public VoiceChatHubScreen(Screen parent) {
        super(TITLE);
        this.parent = parent;
    }

    @Override
    protected void init() {
        left = (width - X_SIZE) / 2;
        top = (height - Y_SIZE) / 2;
        LobbyConfig config = LobbyConfig.get();

        // Settings and Group both get this screen as parent, so closing them returns here.
        addRenderableWidget(Button.builder(Component.literal("Settings"), b -> minecraft.gui.setScreen(new LobbySettingsScreen(this)))
                .bounds(left + 6, top + 21, 75, 20).build());
        // Right-aligned: left+195-6-75+1 = left+115.
        addRenderableWidget(Button.builder(Component.literal("Group"), b -> minecraft.gui.setScreen(LobbyScreen.open(this)))
                .bounds(left + X_SIZE - 6 - 75 + 1, top + 21, 75, 20).build());

        // Bottom row: mic and speaker toggles, invite flush right.
        int y = top + Y_SIZE - 6 - 20;
        // The bottom row sits at top+50, 6 pixels above the backdrop's bottom edge; the two
        // toggles are 22 pixels apart.
        addRenderableWidget(new IconButton(left + 6, y, IconButton.icon("microphone_button"),
                () -> config.muted, Component.literal("Mute microphone"),
                () -> { config.muted = !config.muted; config.save(); }));
        addRenderableWidget(new IconButton(left + 6 + 22, y, IconButton.icon("speaker_button"),
                () -> config.deafened, Component.literal("Disable voice chat (hear and send nothing)"),
                () -> { config.deafened = !config.deafened; config.save(); }));
        IconButton invite = addRenderableWidget(new IconButton(left + X_SIZE - 6 - 20, y, IconButton.icon("invite_button"),
                Component.literal("Invite friends"), () -> minecraft.gui.setScreen(new InviteScreen(LobbyScreen.open(this)))));
        // Inactive unless the player is in a group and owns it; tick rebuilds keep this current.
        invite.active = relay.group() != null && relay.isOwner();

        // Lobby/Server tab pair above the panel while in a world.
        if (minecraft.level != null) {
            // The tab pair is only added while minecraft.level is set.
            int tabWidth = 96;
            Button lobby = addRenderableWidget(Button.builder(Component.literal("Lobby Voice"), b -> {
                        // Already here; a disabled press action never fires.
                    }).bounds(left, top - 22, tabWidth, 20).build());
            lobby.active = false;
            addRenderableWidget(Button.builder(Component.literal("Server Voice"), b -> SvcBridge.openServerVoice())
                    .bounds(left + X_SIZE - tabWidth, top - 22, tabWidth, 20)
                    .tooltip(Tooltip.create(Component.literal("Simple Voice Chat on the server you're playing on")))
                    .build());
        }
    }

    /**
     * Starts at -1 and is updated only in rebuildIfNeeded, not in init, so the first tick normally
     * triggers one rebuild.
     */
    private int seenVersion = -1;

    @Override
    public void tick() {
        rebuildIfNeeded();
    }

    /** Group state can change while the panel is open: rebuild so ownership-gated buttons stay current. */
    private void rebuildIfNeeded() {
        if (relay.version() != seenVersion) {
            seenVersion = relay.version();
            // rebuildWidgets reruns init, which rereads group membership and ownership.
            rebuildWidgets();
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.blit(RenderPipelines.GUI_TEXTURED, TEXTURE, left, top, 0, 0, X_SIZE, Y_SIZE, 256, 256);
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        g.text(font, TITLE, left + (X_SIZE - font.width(TITLE)) / 2, top + 7, TITLE_COLOR, false);

        // The switch expression has no default, so it must name every relay status constant.
        Component status = switch (relay.status()) {
            // Reports one fewer than the group's member count as others.
            case CONNECTED -> relay.group() != null
                    ? Component.literal("In a group with " + (relay.group().members().size() - 1) + " others").withStyle(ChatFormatting.GREEN)
                    : Component.literal("Connected").withStyle(ChatFormatting.GREEN);
            case CONNECTING -> Component.literal("Connecting...").withStyle(ChatFormatting.YELLOW);
            case FAILED -> Component.literal("Can't reach the relay").withStyle(ChatFormatting.RED);
            case DISCONNECTED -> Component.literal("Not connected").withStyle(ChatFormatting.GRAY);
        };
        g.centeredText(font, status, width / 2, top + Y_SIZE + 6, 0xFFFFFFFF);
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }
}
