/*
 * Lists every entry of the vanilla friends list as a row with an Invite button, built in entries()
 * from three sources: FriendsBridge for the roster, the relay's online friends for who has the
 * mod, and the relay's current group for who is already a member. The screen is only meant to be
 * used while the relay reports a group, and redirect() asks for the parent screen as soon as the
 * group is gone. Invites sent are remembered in a static set, so reopening the screen keeps those
 * buttons disabled.
 */
package dev.rendavan.client.screen;

import dev.rendavan.client.FriendsBridge;
import dev.rendavan.client.RelayConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.social.PlayerSocialManager;
import net.minecraft.network.chat.Component;

/**
 * Invites friends into the current group. Only shown while in a group. Reuses the
 * vanilla friends list for the roster; which friends are online with Lobby Voice
 * comes from the relay.
 */
public class InviteScreen extends PanelScreen {
    /**
     * Static, so it outlives each screen instance; ids are only ever added here, so a friend
     * invited once keeps a disabled button for as long as the class stays loaded.
     */
    private static final Set<UUID> invitedThisSession = new HashSet<>();

    public InviteScreen(Screen parent) {
        super(Component.literal("Invite Friends"), parent);
    }

    @Override
    protected Screen redirect() {
        // A non-null result names the screen to show instead, so with no group the player is sent
        // back to the parent.
        return relay.group() == null ? parent : null;
    }

    @Override
    protected List<PanelEntry> entries() {
        // Online friends are indexed by UUID so each roster entry is a single map lookup instead
        // of a scan of the relay list.
        Map<UUID, RelayConnection.Friend> online = new HashMap<>();
        relay.onlineFriends().forEach(f -> online.put(f.uuid(), f));
        Set<UUID> inGroup = new HashSet<>();
        RelayConnection.GroupState group = relay.group();
        // With no group the set stays empty, so every friend counts as not in the group.
        if (group != null) group.members().forEach(m -> inGroup.add(m.uuid()));

        List<PanelEntry> withMod = new ArrayList<>();
        List<PanelEntry> without = new ArrayList<>();
        for (PlayerSocialManager.PlayerData friend : FriendsBridge.friends()) {
            RelayConnection.Friend live = online.get(friend.id());
            // A friend counts as having the mod only when the relay lists them online; for
            // example, a friend on the roster but absent from onlineFriends() gets hasMod false
            // and goes into the second list.
            FriendEntry entry = new FriendEntry(friend.id(), friend.name(), live != null, inGroup.contains(friend.id()));
            (live != null ? withMod : without).add(entry);
        }
        // Online friends on top, where something can actually happen with them.
        withMod.addAll(without);
        // Within each half the order is the order FriendsBridge.friends() returned.
        return withMod;
    }

    @Override
    protected Component emptyText() {
        return Component.literal("Your friends list is empty").withStyle(ChatFormatting.GRAY);
    }

    @Override
    protected void initFooter(int y) {
        addRenderableWidget(Button.builder(Component.literal("Back"), b -> onClose())
                .bounds(left + 7, y, 222, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        // The hint goes under the empty text, about half the list's height down; for example, with
        // units 5 it lands 16 + 45 + 8 = 69 pixels below top.
        if (list.isEmpty()) {
            g.centeredText(font, Component.literal("Add friends with the Friends button")
                    .withStyle(ChatFormatting.DARK_GRAY), width / 2, top + HEADER + units * UNIT / 2 + 8, 0xFFFFFFFF);
        }
    }

    /**
     * The row's flags are final and fixed when it is built, so a change in the relay's state only
     * shows once entries() builds the rows again.
     */
    private class FriendEntry extends PanelEntry {
        private final UUID id;
        private final String name;
        private final boolean hasMod;
        private final boolean inGroup;
        private final Button invite;

        FriendEntry(UUID id, String name, boolean hasMod, boolean inGroup) {
            this.id = id;
            this.name = name;
            this.hasMod = hasMod;
            this.inGroup = inGroup;
            boolean invited = invitedThisSession.contains(id);
            // Clicking sends the invite, records the id for the session and disables this same
            // button, so the label changes without rebuilding the list.
            invite = add(Button.builder(Component.literal(invited ? "Invited" : "Invite"), b -> {
                relay.invite(id);
                invitedThisSession.add(id);
                b.setMessage(Component.literal("Invited"));
                b.active = false;
            }).size(50, 20).build());
            // Clickable only for a friend with the mod who is not yet a member and has not been
            // invited this session.
            invite.active = hasMod && !inGroup && !invited;
        }

        @Override
        public void extractContent(GuiGraphicsExtractor g, int mouseX, int mouseY, boolean hovered, float partialTick) {
            // Only rows for friends with the mod are highlighted on hover.
            background(g, hovered && hasMod);
            int size = getContentHeight() - 8;
            // Talking is only checked for group members; everyone else's face is drawn without the
            // indicator.
            face(g, id, getContentX() + 4, getContentY() + 4, size, inGroup && relay.voice().isTalking(id));
            int textX = getContentX() + 8 + size;
            g.text(minecraft.font, name, textX, getContentY() + 8, hasMod ? WHITE : GRAY, false);
            // Membership is checked first, so a member always reads as in your group, whatever the
            // mod flag says.
            String status = inGroup ? "§aIn your group" : hasMod ? "§aHas Lobby Voice" : "§8No mod / offline";
            g.text(minecraft.font, status, textX, getContentY() + 20, WHITE, false);
            // Members get no button at all: it is neither positioned nor drawn.
            if (!inGroup) {
                placeRight(invite, 4);
                invite.extractRenderState(g, mouseX, mouseY, partialTick);
            }
        }
    }
}
