/*
 * Client-side hub tying the relay to the game loop. init must run first: it creates the relay and
 * a shutdown hook. tick runs every client tick; on the first tick it syncs settings, hooks friend
 * updates and may connect, and after that it keeps voice activity and push-to-talk in step with
 * game state. afterScreenInit adds the entry-point widgets. The command tree's executors only set
 * pendingScreen, which the next tick opens.
 */
package dev.rendavan.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import dev.rendavan.client.screen.IconButton;
import dev.rendavan.client.screen.LobbyScreen;
import dev.rendavan.client.screen.ServerPlayersScreen;
import dev.rendavan.client.screen.VoiceChatHubScreen;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RendaVanClient {
    public static final Logger LOGGER = LoggerFactory.getLogger("RendaVan");

    /**
     * Null until init runs; every other method here dereferences it.
     */
    private static RelayConnection relay;
    /**
     * Written by command executors and consumed once by the next tick; a second command in the
     * same tick replaces the first.
     */
    private static Screen pendingScreen;
    private static boolean started;
    private static int ticks;

    private RendaVanClient() {
    }

    public static RelayConnection relay() {
        return relay;
    }

    public static void init() {
        relay = new RelayConnection();
        // The relay is disconnected and the debounced config write forced out, because the writer
        // thread is a daemon and would otherwise be cut off.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            relay.disconnect();
            LobbyConfig.get().flush();
        }, "RendaVan-Shutdown"));
    }

    public static void tick(Minecraft mc) {
        LobbyConfig config = LobbyConfig.get();
        // The started flag makes this block run only on the first tick.
        if (!started) {
            started = true;
            // adopt Simple Voice Chat's settings once, before anything uses them
            config.pullFromSvc();
            // forward friend-list changes and join the relay if configured to
            FriendsBridge.hook(relay);
            if (config.autoConnect) {
                relay.connect();
            }
        }
        // pick up settings changed in Simple Voice Chat every 20 ticks
        if (++ticks % 20 == 0) {
            config.pullFromSvc();
        }

        // group voice runs on the menus; inside a world only with "active in worlds"
        boolean inWorld = mc.level != null;
        // For example, on the menus in a group voice is active, while inside a world it stays off
        // unless activeInWorlds is set; with no group it is always off.
        relay.voice().setActive(relay.group() != null
                && (!inWorld || config.activeInWorlds));
        // never capture the push-to-talk key while a screen is taking text input
        boolean typing = mc.gui.screen() != null && mc.gui.screen().isInputCaptured();
        // A key code of 0 or less never counts as pressed.
        relay.voice().setPushToTalkDown(config.pushToTalkKey > 0
                && InputConstants.isKeyDown(config.pushToTalkKey) && !typing);

        if (pendingScreen != null) {
            // The screen is opened from the tick, after the command has finished running, and the
            // field is then cleared so it opens only once.
            mc.gui.setScreen(pendingScreen);
            pendingScreen = null;
        }
    }

    /**
     * Injects the Lobby Voice entry points into screens: a dedicated button on
     * the title screen, and a pair of tabs above Simple Voice Chat's panel where
     * it is shown. Relies on Simple Voice Chat for the panel geometry.
     */
    public static void afterScreenInit(Screen screen, Consumer<AbstractWidget> addWidget) {
        // The title screen gets only the icon button, never the tabs.
        if (screen instanceof TitleScreen) {
            addWidget.accept(titleButton(screen));
            return;
        }
        // tabs only where Simple Voice Chat's panel leaves room above it
        SvcBridge.SvcPanel panel = SvcBridge.panel(screen);
        // Tabs sit 22 pixels above the panel (20 high plus a 2-pixel gap), so a panel nearer the
        // top than that gets none.
        if (panel == null || panel.top() < 22) {
            return;
        }
        // Each tab is half the panel width minus one. For example, a width of 200 gives two
        // 99-pixel tabs, at left and at left+101, with a 2-pixel gap between them.
        int tabWidth = panel.width() / 2 - 1;
        addWidget.accept(Button.builder(Component.literal("Lobby Voice"),
                        b -> Minecraft.getInstance().gui.setScreen(panel.groups()
                                ? LobbyScreen.open(screen)
                                : new VoiceChatHubScreen(screen)))
                .bounds(panel.left(), panel.top() - 22, tabWidth, 20)
                .tooltip(Tooltip.create(Component.literal("Your Lobby Voice group, through the relay"))).build());
        // disabled tab marking the server's own voice panel
        Button server = Button.builder(
                        Component.literal(panel.groups() ? "Server Groups" : "Server Voice"), b -> {})
                .bounds(panel.left() + panel.width() - tabWidth, panel.top() - 22, tabWidth, 20).build();
        // The inactive button only labels the server side and cannot be clicked.
        server.active = false;
        addWidget.accept(server);
    }

    private static Component titleButtonTooltip() {
        String status = switch (relay.status()) {
            case CONNECTED -> relay.group() != null ? "\u00a7aIn a voice group" : "\u00a7aConnected";
            case CONNECTING -> "\u00a7eConnecting...";
            default -> "\u00a7cNot connected";
        };
        // Both the tooltip and the badge below read the invite count live from the relay.
        int invites = relay.invites().size();
        // For example, 1 gives "1 invite" and 3 gives "3 invites".
        String extra = invites > 0 ? "\n\u00a7e" + invites + " invite" + (invites > 1 ? "s" : "") : "";
        return Component.literal("Lobby Voice\n" + status + extra);
    }

    private static IconButton titleButton(Screen screen) {
        // The button is placed in the top-left corner and opens the hub with the title screen as
        // its parent.
        return new IconButton(4, 4, IconButton.icon("microphone"),
                titleButtonTooltip(),
                () -> Minecraft.getInstance().gui.setScreen(new VoiceChatHubScreen(screen))) {
            // tooltip text currently shown, so it is rebuilt only on change
            private String shownTooltip = titleButtonTooltip().getString();

            @Override
            protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
                // live tooltip update — but only when the text actually changed,
                // so no Tooltip object is allocated every frame
                Component tooltip = titleButtonTooltip();
                if (!tooltip.getString().equals(shownTooltip)) {
                    shownTooltip = tooltip.getString();
                    setTooltip(Tooltip.create(tooltip));
                }
                super.extractContents(g, mouseX, mouseY, partialTick);
                // status light in the corner
                int color = switch (relay.status()) {
                    // The colours follow the tooltip's status: bright green in a group, dark green
                    // when connected, yellow while connecting, and red otherwise.
                    case CONNECTED -> relay.group() != null ? 0xFF55FF55 : 0xFF00AA00;
                    case CONNECTING -> 0xFFFFFF55;
                    default -> 0xFFFF5555;
                };
                // A 4x4 black square is drawn first and then a 2x2 coloured centre inside it,
                // which gives the light a one-pixel border.
                g.fill(getX() + 14, getY() + 14, getX() + 18, getY() + 18, 0xFF000000);
                g.fill(getX() + 15, getY() + 15, getX() + 17, getY() + 17, color);

                // pending invites badge: small red counter in the corner
                int invites = relay.invites().size();
                if (invites > 0) {
                    Font font = Minecraft.getInstance().font;
                    // Counts above 9 are shown as "9+" so the badge stays small.
                    String n = invites > 9 ? "9+" : String.valueOf(invites);
                    // The badge's right edge is fixed at x+21 and it grows leftward. For example,
                    // a text width of 5 gives w of 8 and a fill from x+13 to x+21.
                    int w = font.width(n) + 3;
                    g.fill(getX() + 20 - w, getY() - 2, getX() + 21, getY() + 8, 0xFFE03030);
                    g.text(font, n, getX() + 21 - w + 1, getY() - 1, 0xFFFFFFFF, false);
                }
            }
        };
    }

    private static void feedback(String text) {
        Minecraft mc = Minecraft.getInstance();
        // With no player, for example on the menus, the message is dropped.
        if (mc.player != null) {
            mc.player.sendSystemMessage(Component.literal("[Lobby Voice] " + text));
        }
    }

    /**
     * The Lobby Voice client commands ({@code /rendavan}, {@code /rendavan players},
     * {@code /rendavan friend <name>}).
     */
    public static <S> LiteralArgumentBuilder<S> command() {
        return LiteralArgumentBuilder.<S>literal("rendavan")
                // screens are queued and opened on the next client tick
                .executes(ctx -> {
                    pendingScreen = new VoiceChatHubScreen(null);
                    return 1;
                })
                .then(LiteralArgumentBuilder.<S>literal("players").executes(ctx -> {
                    pendingScreen = new ServerPlayersScreen(null);
                    return 1;
                }))
                .then(LiteralArgumentBuilder.<S>literal("friend")
                        .then(RequiredArgumentBuilder.<S, String>argument("player", StringArgumentType.word())
                                .suggests((ctx, builder) -> {
                                    ClientPacketListener connection = Minecraft.getInstance().getConnection();
                                    if (connection != null) {
                                        for (PlayerInfo info : connection.getOnlinePlayers()) {
                                            String name = info.getProfile().name();
                                            // Names are matched by a case-insensitive prefix
                                            // against the text typed so far.
                                            if (name.toLowerCase().startsWith(builder.getRemainingLowerCase())) {
                                                builder.suggest(name);
                                            }
                                        }
                                    }
                                    return builder.buildFuture();
                                })
                                .executes(ctx -> {
                                    String name = StringArgumentType.getString(ctx, "player");
                                    // async: the result is handed back to the client thread
                                    FriendsBridge.sendRequest(name)
                                            .thenAccept(code -> Minecraft.getInstance().execute(
                                                    () -> feedback(name + ": " + FriendsBridge.describe(code))));
                                    // Returns 1 straight away, before the friend request
                                    // completes.
                                    return 1;
                                })));
    }
}
