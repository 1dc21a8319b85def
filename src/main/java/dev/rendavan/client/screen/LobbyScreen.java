/*
 * Shows the lobby panel for a player who is not in a group. Its list is built from the relay's
 * pending invites and public groups, and each row's buttons call back into RelayConnection. The
 * footer depends on the connection status: create and join-with-code while connected, a reconnect
 * button otherwise, plus a settings icon either way. Both open() and redirect() choose GroupScreen
 * whenever the relay reports a group, so joining through an invite, a public group or a created
 * group replaces this panel with the group one. When there is nothing to list, the empty text and
 * the failure line below the panel explain the connection state.
 */
package dev.rendavan.client.screen;

import dev.rendavan.client.RendaVanClient;
import dev.rendavan.client.RelayConnection;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;

/**
 * The lobby panel: invites and public groups to join, plus buttons to create a
 * group, join one with a code, and open the settings.
 */
public class LobbyScreen extends PanelScreen {
    public LobbyScreen(Screen parent) {
        super(Component.literal("Voice Chat"), parent);
    }

    /**
     * Opens the screen matching the state: no group, so the lobby; in one, the
     * group panel.
     */
    public static Screen open(Screen parent) {
        // For example, with group() non-null the group panel opens directly and the lobby is never
        // built.
        return RendaVanClient.relay().group() != null ? new GroupScreen(parent) : new LobbyScreen(parent);
    }

    /**
     * The GroupScreen gets this screen's parent, not this screen, so backing out of the group
     * panel skips the lobby.
     */
    @Override
    protected Screen redirect() {
        // Joining puts the group panel up in place of the lobby.
        return relay.group() != null ? new GroupScreen(parent) : null;
    }

    @Override
    protected Identifier texture() {
        return JOIN_TEXTURE;
    }

    @Override
    protected boolean showTabs() {
        return true;
    }

    @Override
    protected List<PanelEntry> entries() {
        List<PanelEntry> entries = new ArrayList<>();
        // Rows are listed only while connected; in any other state the list stays empty, so
        // emptyText() shows the status instead.
        if (relay.status() == RelayConnection.Status.CONNECTED) {
            // Invites come before public groups, each in the order the relay returns them.
            for (RelayConnection.Invite invite : relay.invites()) entries.add(new InviteEntry(invite));
            for (RelayConnection.PublicGroup group : relay.publicGroups()) entries.add(new PublicGroupEntry(group));
        }
        return entries;
    }

    @Override
    protected Component emptyText() {
        // The switch covers every Status constant with no default, so adding a constant is a
        // compile error until it gets a case here.
        return switch (relay.status()) {
            case CONNECTED -> Component.literal("No invites or public groups yet").withStyle(ChatFormatting.GRAY);
            case CONNECTING -> Component.literal("Connecting to " + relay.statusMessage() + "...").withStyle(ChatFormatting.YELLOW);
            case FAILED -> Component.literal("Can't reach the relay").withStyle(ChatFormatting.RED);
            case DISCONNECTED -> Component.literal("Not connected").withStyle(ChatFormatting.GRAY);
        };
    }

    @Override
    protected void initFooter(int y) {
        // Two buttons 99 wide with a 2-pixel gap fill the 200: the first spans left+7 to left+106,
        // the second left+108 to left+207.
        int buttonWidth = 200;
        if (relay.status() == RelayConnection.Status.CONNECTED) {
            addRenderableWidget(Button.builder(Component.literal("Create Group"), b -> relay.createGroup(false))
                    .bounds(left + 7, y, buttonWidth / 2 - 1, 20)
                    .tooltip(Tooltip.create(Component.literal("Start a private group and share its code with friends")))
                    .build());
            // Passes this screen so JoinCodeScreen can return to it and reach its parent.
            addRenderableWidget(Button.builder(Component.literal("Join with Code"), b -> minecraft.gui.setScreen(new JoinCodeScreen(this)))
                    .bounds(left + 7 + buttonWidth / 2 + 1, y, buttonWidth / 2 - 1, 20).build());
        } else {
            Button retry = Button.builder(Component.literal("Reconnect"), b -> relay.reconnect())
                    .bounds(left + 7, y, buttonWidth, 20).build();
            // Disabled while an attempt is in progress and enabled after FAILED or DISCONNECTED;
            // the status is read when the footer is built.
            retry.active = relay.status() != RelayConnection.Status.CONNECTING;
            addRenderableWidget(retry);
        }
        // 236 - 7 - 20 = 209, so the 20-wide icon ends at left + 229, the same right edge as
        // InviteScreen's Back button.
        addRenderableWidget(new IconButton(left + PANEL_WIDTH - 7 - 20, y,
                IconButton.icon("adjust_volumes"), Component.literal("Settings"),
                () -> minecraft.gui.setScreen(new LobbySettingsScreen(this))));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        // The failure reason only appears below the panel when message() is empty, so the two
        // never compete for that spot.
        if (relay.status() == RelayConnection.Status.FAILED && message().isEmpty()) {
            g.centeredText(font, Component.literal(relay.statusMessage()).withStyle(ChatFormatting.GRAY),
                    width / 2, top + panelHeight + 6, 0xFFFFFFFF);
        }
    }

    /**
     * Row for a pending invite; accept and decline both call answerInvite with the same invite and
     * only the flag differs.
     */
    private class InviteEntry extends PanelEntry {
        private final RelayConnection.Invite invite;
        private final Button accept;
        private final Button decline;

        InviteEntry(RelayConnection.Invite invite) {
            this.invite = invite;
            accept = add(Button.builder(Component.literal("✔").withStyle(ChatFormatting.GREEN), b -> relay.answerInvite(invite, true))
                    .size(20, 20).build());
            decline = add(Button.builder(Component.literal("✖").withStyle(ChatFormatting.RED), b -> relay.answerInvite(invite, false))
                    .size(20, 20).build());
        }

        @Override
        public void extractContent(GuiGraphicsExtractor g, int mouseX, int mouseY, boolean hovered, float partialTick) {
            background(g, hovered);
            int size = getContentHeight() - 8;
            face(g, invite.from(), getContentX() + 4, getContentY() + 4, size, false);
            int textX = getContentX() + 8 + size;
            g.text(minecraft.font, invite.fromName(), textX, getContentY() + 8, WHITE, false);
            g.text(minecraft.font, "invited you to their group", textX, getContentY() + 20, GRAY, false);
            // Decline is 4 pixels from the right and accept 26: two 20-wide buttons with a 2-pixel
            // gap.
            placeRight(decline, 4);
            placeRight(accept, 26);
            accept.extractRenderState(g, mouseX, mouseY, partialTick);
            decline.extractRenderState(g, mouseX, mouseY, partialTick);
        }
    }

    private class PublicGroupEntry extends PanelEntry {
        private final RelayConnection.PublicGroup group;
        private final Button join;

        PublicGroupEntry(RelayConnection.PublicGroup group) {
            this.group = group;
            // Uses the same joinCode call as Join with Code, so a successful join is picked up the
            // same way, through redirect().
            join = add(Button.builder(Component.literal("Join"), b -> relay.joinCode(group.code()))
                    .size(40, 20).build());
            // A full group gets a disabled Join; for example, size 8 with max 8 fails size < max.
            join.active = group.size() < group.max();
        }

        @Override
        public void extractContent(GuiGraphicsExtractor g, int mouseX, int mouseY, boolean hovered, float partialTick) {
            background(g, hovered);
            int textX = getContentX() + 8;
            g.text(minecraft.font, "Group " + group.owner(), textX, getContentY() + 8, WHITE, false);
            g.text(minecraft.font, "§aPublic §7· " + group.size() + "/" + group.max() + " · " + group.code(),
                    textX, getContentY() + 20, WHITE, false);
            placeRight(join, 4);
            join.extractRenderState(g, mouseX, mouseY, partialTick);
        }
    }
}
