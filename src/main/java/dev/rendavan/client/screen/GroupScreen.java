/*
 * Shows the relay group the player is in, with one row per member showing a talking indicator and,
 * for the owner, a kick button. A footer below holds mute, invite, settings, code, visibility and
 * leave controls. Group data is read from the relay connection each time it is needed, and
 * redirect yields the lobby screen once the relay reports no group. Owner-only controls are
 * disabled or absent unless relay.isOwner() is true. The mute button and the hint line use the
 * same LobbyConfig fields that the voice capture loop checks on every frame.
 */
package dev.rendavan.client.screen;

import dev.rendavan.client.LobbyConfig;
import dev.rendavan.client.RelayConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The group panel: member list, controls, code bar. */
public class GroupScreen extends PanelScreen {

    public GroupScreen(Screen parent) {
        super(Component.empty(), parent); // we draw our own title
    }

    @Override
    protected Screen redirect() {
        // Builds a LobbyScreen with the same parent when there is no group, and returns null while
        // a group exists.
        return relay.group() == null ? new LobbyScreen(parent) : null;
    }

    private Component groupTitle() {
        RelayConnection.GroupState group = relay.group();
        if (group == null) return Component.literal("Group");
        // The owner's name is looked up among the members, falling back to "?" if the owner's UUID
        // is not listed.
        String owner = group.members().stream()
                .filter(m -> m.uuid().equals(group.owner()))
                .map(RelayConnection.Member::name)
                .findFirst().orElse("?");
        return Component.literal("Group " + owner);
    }

    @Override protected boolean showTabs() { return true; }

    @Override
    protected List<PanelEntry> entries() {
        List<PanelEntry> entries = new ArrayList<>();
        RelayConnection.GroupState group = relay.group();
        if (group != null) {
            for (RelayConnection.Member member : group.members()) {
                entries.add(new MemberEntry(member, group));
            }
        }
        return entries;
    }

    @Override protected Component emptyText() { return Component.empty(); }

    @Override
    protected void initFooter(int y) {
        LobbyConfig config = LobbyConfig.get();
        int x = this.left + 7;
        // The supplier makes IconButton show the right half of its sprite while muted; a click
        // flips the flag and saves, and capture stops on its next pass.
        addRenderableWidget(new IconButton(x, y, IconButton.icon("microphone_button"),
                () -> config.muted, Component.literal("Mute microphone"), () -> {
            config.muted = !config.muted;
            config.save();
        }));
        x += 23;
        IconButton invite = addRenderableWidget(new IconButton(x, y,
                IconButton.icon("invite_button"), Component.literal("Invite friends"),
                () -> minecraft.gui.setScreen(new InviteScreen(this))));
        // Non-owners still see the invite button but cannot press it.
        invite.active = relay.isOwner();
        x += 23;
        addRenderableWidget(new IconButton(x, y, IconButton.icon("adjust_volumes"),
                Component.literal("Settings"), () -> minecraft.gui.setScreen(new LobbySettingsScreen(this))));
        x += 23;

        RelayConnection.GroupState group = relay.group();
        if (group != null) {
            // Code (copies on click) and visibility share the rest of the row.
            int space = this.left + PANEL_WIDTH - 7 - 23 - x;
            int codeWidth = space * 11 / 20;
            addRenderableWidget(Button.builder(Component.literal(group.code()), b -> {
                minecraft.keyboardHandler.setClipboard(group.code());
                // Only this button's label changes to confirm the copy.
                b.setMessage(Component.literal("Copied!"));
            }).bounds(x, y, codeWidth - 1, 20)
                    .tooltip(Tooltip.create(Component.literal("Click to copy the code. Friends join with \"Join with Code\".")))
                    .build());
            Button visibility = Button.builder(
                    Component.literal(group.isPublic() ? "§aPublic" : "Private"),
                    b -> relay.setPublic(!group.isPublic()))
                    .bounds(x + codeWidth + 1, y, space - codeWidth - 1, 20)
                    .tooltip(Tooltip.create(Component.literal(group.isPublic()
                            ? "Anyone can see and join this group. Click to make it private."
                            : "Only people with the code or an invite can join. Click to list it for everyone.")))
                    .build();
            visibility.active = relay.isOwner();
            addRenderableWidget(visibility);
        }
        addRenderableWidget(new IconButton(this.left + PANEL_WIDTH - 7 - 20, y,
                IconButton.icon("leave"), Component.literal("Leave group"), relay::leaveGroup));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        drawTitle(g, groupTitle());
        if (this.message().isEmpty()) {
            LobbyConfig config = LobbyConfig.get();
            // Priority: a muted microphone first, then push to talk with no key (pushToTalkKey
            // zero or below), then the key's name, then voice activation. The hint is drawn just
            // below the panel, and only while no message is shown.
            String hint = config.muted ? "§cMicrophone muted"
                    : config.voiceMode == LobbyConfig.VoiceMode.PUSH_TO_TALK
                            ? (config.pushToTalkKey <= 0
                                    ? "§ePush to talk has no key: set one in Settings"
                                    : "§7Hold " + LobbySettingsScreen.keyName(config.pushToTalkKey) + " to talk")
                            : "§7Voice activation";
            g.centeredText(this.font, hint, this.width / 2, this.top + this.panelHeight + 6, 0xFFFFFFFF);
        }
    }

    private class MemberEntry extends PanelEntry {
        private final RelayConnection.Member member;
        private final boolean isOwner;
        private final Button kick;

        MemberEntry(RelayConnection.Member member, RelayConnection.GroupState group) {
            this.member = member;
            // Decides whether this row's name gets the owner star.
            this.isOwner = member.uuid().equals(group.owner());

            // Only the owner can remove others, never themselves.
            UUID self = minecraft.getUser().getProfileId();
            if (relay.isOwner() && !member.uuid().equals(self)) {
                kick = add(Button.builder(Component.literal("✖").withStyle(ChatFormatting.RED),
                                b -> relay.kick(member.uuid()))
                        .size(20, 20)
                        .tooltip(Tooltip.create(Component.literal("Remove from group"))).build());
            } else {
                kick = null;
            }
        }

        @Override
        public void extractContent(GuiGraphicsExtractor g, int mouseX, int mouseY, boolean hovered, float partialTick) {
            background(g, false);
            // The face square is the row height minus a 4 px margin at top and bottom.
            int size = getContentHeight() - 8;
            UUID self = minecraft.getUser().getProfileId();
            // The local player's indicator follows the capture loop's transmit state; other
            // members count as talking if a frame from them arrived in the last 250 ms.
            boolean talking = member.uuid().equals(self)
                    ? relay.voice().isSelfTalking() : relay.voice().isTalking(member.uuid());
            face(g, member.uuid(), getContentX() + 4, getContentY() + 4, size, talking);
            String name = member.name() + (isOwner ? " §e★" : "");
            g.text(minecraft.font, name, getContentX() + 8 + size,
                    getContentY() + getContentHeight() / 2 - minecraft.font.lineHeight / 2, WHITE, false);
            // The kick button is positioned 4 px from the right edge and drawn only while its row
            // is hovered.
            if (kick != null && hovered) {
                placeRight(kick, 4);
                kick.extractRenderState(g, mouseX, mouseY, partialTick);
            }
        }
    }
}
