/*
 * Pages through the online players, leaving out the local one, with a friend-request button per
 * row whose label and enabled state come from FriendsBridge and from request results kept in this
 * screen. init picks the page, fills shown with the visible players and adds their buttons;
 * extractRenderState walks shown with the same 22-pixel step so names and results line up with the
 * buttons. Requests finish asynchronously and are posted back to the client thread before the
 * widgets are rebuilt.
 */
package dev.rendavan.client.screen;

import dev.rendavan.client.FriendsBridge;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

/** Lists the other players on the current server, each with a button to send a friend request. */
public class ServerPlayersScreen extends Screen {

    private static final int ROW = 22;

    private final Screen parent;
    /**
     * Keyed by player UUID and never cleared in init, so results survive page changes and rebuilds
     * while this screen object lives.
     */
    private final Map<UUID, String> results = new HashMap<>();
    private final List<PlayerInfo> shown = new ArrayList<>();
    private int page;

    public ServerPlayersScreen(Screen parent) {
        super(Component.literal("Add friends from this server"));
        this.parent = parent;
    }

    private List<PlayerInfo> players() {
        ClientPacketListener connection = minecraft.getConnection();
        if (connection == null) {
            // Without a connection the list is empty and the screen shows its no-players text.
            return List.of();
        }
        UUID self = minecraft.getUser().getProfileId();
        List<PlayerInfo> list = new ArrayList<>();
        for (PlayerInfo info : connection.getOnlinePlayers()) {
            if (!info.getProfile().id().equals(self)) {
                list.add(info);
            }
        }
        // Sorted by lowercased name, so ordering across pages ignores case.
        list.sort(Comparator.comparing(p -> p.getProfile().name().toLowerCase()));
        return list;
    }

    @Override
    protected void init() {
        List<PlayerInfo> all = players();
        // Example: height 240 gives 150/22 = 6 rows per page; 13 players make 3 pages.
        int perPage = Math.max(1, (height - 90) / ROW);
        int pages = Math.max(1, (all.size() + perPage - 1) / perPage);
        // Pulls the page back inside range when the player list has shrunk since the last build.
        page = Math.min(page, pages - 1);
        shown.clear();
        int x = width / 2 - 110;
        int y = 36;
        for (int i = page * perPage; i < Math.min(all.size(), (page + 1) * perPage); i++) {
            PlayerInfo info = all.get(i);
            shown.add(info);
            UUID id = info.getProfile().id();
            String name = info.getProfile().name();
            boolean friend = FriendsBridge.isFriend(id);
            // Any stored result, whatever it says, shows as Sent and keeps the button disabled.
            Button button = Button.builder(Component.literal(friend ? "Friends ✔" : results.containsKey(id) ? "Sent" : "Add friend"),
                    b -> {
                        // Disabled at once so a second click can't send a duplicate request before
                        // the reply arrives.
                        b.active = false;
                        // The callback hops onto the client thread with minecraft.execute before
                        // touching results or widgets.
                        FriendsBridge.sendRequest(name).thenAccept(code -> minecraft.execute(() -> {
                            results.put(id, FriendsBridge.describe(code));
                            rebuildWidgets();
                        }));
                    }).bounds(x + 140, y, 80, 20).build();
            button.active = !friend && !results.containsKey(id);
            addRenderableWidget(button);
            y += ROW;
        }
        if (pages > 1) {
            addRenderableWidget(Button.builder(Component.literal("<"), b -> {
                        page = Math.max(0, page - 1);
                        rebuildWidgets();
                    })
                    .bounds(width / 2 - 110, height - 52, 20, 20)
                    .build()).active = page > 0;
            addRenderableWidget(Button.builder(Component.literal(">"), b -> {
                        // Unbounded here; the button is only active while page < pages - 1, and
                        // init clamps the page too.
                        page++;
                        rebuildWidgets();
                    })
                    .bounds(width / 2 + 90, height - 52, 20, 20)
                    .build()).active = page < pages - 1;
        }
        addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose())
                .bounds(width / 2 - 75, height - 28, 150, 20)
                .build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        g.centeredText(font, title, width / 2, 14, 0xFFFFFFFF);
        int x = width / 2 - 110;
        int y = 36;
        for (PlayerInfo info : shown) {
            UUID id = info.getProfile().id();
            g.text(font, info.getProfile().name(), x, y + 6, 0xFFFFFFFF);
            String result = results.get(id);
            if (result != null) {
                // Drawn at x+226, just right of the button, which spans x+140 to x+220.
                g.text(font, "\u00a77" + result, x + 226, y + 6, 0xFFFFFFFF);
            }
            y += ROW;
        }
        if (shown.isEmpty()) {
            g.centeredText(font, "\u00a77No other players here.", width / 2, 50, 0xFFFFFFFF);
        }
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }
}
