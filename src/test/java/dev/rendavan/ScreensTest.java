/*
 * Drives every Lobby Voice screen and /rendavan command through TestGame's typed lines, such as
 * click by label, esc, type, key, slide and row. It then checks what the screens show through
 * texts(), which joins visible labels with "|". The tests run in a fixed order against one relay
 * server and share the client's RelayConnection and LobbyConfig. Each test leaves the relay
 * connected to that server for the next. Peers join as other players, and the shared config is
 * both set directly and read back from rendavan.json after a flush.
 */
package dev.rendavan;

import static dev.rendavan.TestGame.line;
import static dev.rendavan.TestGame.screen;
import static dev.rendavan.TestGame.texts;
import static dev.rendavan.TestGame.waitFor;
import static dev.rendavan.TestGame.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.rendavan.client.LobbyConfig;
import dev.rendavan.client.MicTester;
import dev.rendavan.client.RelayConnection;
import dev.rendavan.client.RendaVanClient;
import dev.rendavan.client.screen.DeviceScreen;
import dev.rendavan.client.screen.GroupScreen;
import dev.rendavan.client.screen.InviteScreen;
import dev.rendavan.client.screen.JoinCodeScreen;
import dev.rendavan.client.screen.LobbyScreen;
import dev.rendavan.client.screen.LobbySettingsScreen;
import dev.rendavan.client.screen.ServerPlayersScreen;
import dev.rendavan.client.screen.VoiceChatHubScreen;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.Console;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.relay.RelayServer;

/** Every panel and command, driven as typed lines drive the game. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ScreensTest {
    private static int port;
    private static RelayConnection relay;
    private static LobbyConfig config;

    @BeforeAll
    static void start() throws Exception {
        TestGame.boot();
        port = TestGame.freePort();
        new RelayServer(port).start();
        relay = RendaVanClient.relay();
        config = LobbyConfig.get();
    }

    /**
     * Each test ends outside any group. Typing "leave" then returns the game to the state the next
     * test expects.
     */
    @AfterEach
    void back() throws Exception {
        if (relay.group() != null) {
            relay.leaveGroup();
            waitFor(() -> relay.group() == null);
        }
        line("leave");
    }

    private static void connect(String address) throws Exception {
        config.relayAddress = address;
        relay.reconnect();
    }

    /**
     * The full text is the failure message, so a mismatch shows everything that was on screen.
     */
    private static void shows(String part) {
        assertTrue(texts().contains(part), texts());
    }

    /**
     * Goes through the hub to the lobby panel, which is where these tests start.
     */
    private static void openLobby() {
        line("click Lobby Voice");
        line("click Group");
    }

    @Test
    @Order(1)
    void theStatusLinesAndTheLobbyFooterFollowTheRelay() throws Exception {
        line("click Lobby Voice");
        // Nothing has connected yet in this class, so the hub reports "Not connected".
        shows("Not connected");
        // The server socket accepts TCP but never answers the WebSocket handshake, so the client
        // stays in "Connecting...". Reconnect stays disabled during that time.
        try (ServerSocket silent = new ServerSocket(0)) {
            connect("localhost:" + silent.getLocalPort());
            line("click Group");
            waitFor(() -> texts().contains("Connecting to localhost:" + silent.getLocalPort() + "..."));
            assertFalse(widget("Reconnect").active);
            // Connecting to port 1 is expected to be refused. The footer then shows the
            // ConnectException, and Reconnect becomes enabled.
            connect("localhost:1");
            waitFor(() -> texts().contains("Can't reach the relay|Voice Chat|java.net.ConnectException"));
            assertTrue(widget("Reconnect").active);
        }
        config.relayAddress = "localhost:" + port;
        line("click Reconnect");
        waitFor(() -> texts().contains("No invites or public groups yet"));
        assertTrue(widget("Create Group").active && widget("Join with Code").active);
        // Settings opens from the lobby panel, and two esc presses go back through the lobby to
        // the hub, which must now show Connected.
        line("click Settings");
        assertInstanceOf(LobbySettingsScreen.class, screen());
        line("esc");
        line("esc");
        shows("|Connected");
    }

    @Test
    @Order(2)
    void invitesBadgeTheTitleButtonAndListInTheLobbyBeforePublicGroups() throws Exception {
        List<Peer> peers = new ArrayList<>();
        // Ten peers each create a group and invite the local player. Only P0 and P1 make theirs
        // public, so those two also show as public groups.
        for (int i = 0; i < 10; i++) {
            Peer peer = new Peer(port, "P" + i);
            peer.send("create_group", "public", i < 2);
            peer.group();
            peer.send("invite", "uuid", TestGame.mc.getUser().getProfileId().toString());
            peers.add(peer);
        }
        waitFor(() -> relay.invites().size() == 10);
        // With ten invites the badge is capped at "9+", while the tooltip gives the exact count.
        shows("9+");
        assertTrue(widget("Lobby Voice").getTooltip().message().getString().endsWith("10 invites"));
        openLobby();
        // invites first, then the public groups
        List<String> rows = Console.widgets(screen()).stream().skip(5).map(Console::label).toList();
        assertEquals(List.of("✔", "✖", "Join", "Join"), List.of(rows.get(0), rows.get(19), rows.get(20), rows.get(21)));
        shows("P0|invited you to their group");
        // The first ✖ declines P0's invite. After that the first ✔ belongs to P1, so accepting
        // joins P1's group.
        line("click ✖");
        waitFor(() -> peers.get(0).texts.stream().anyMatch(m -> m.toString().contains("Alex declined your invite")));
        line("click ✔");
        waitFor(() -> screen() instanceof GroupScreen);
        shows("Group P1");
        peers.forEach(Peer::close);
    }

    @Test
    @Order(3)
    void theHubsButtonsAndToggles() throws Exception {
        line("click Lobby Voice");
        // Invite friends is off outside a group.
        assertFalse(widget("Invite friends").active);
        line("click Mute microphone");
        // Both toggles are saved. The file shows muted, and the config shows deafened, before both
        // are clicked back.
        line("click Disable voice chat (hear and send nothing)");
        config.flush();
        assertTrue(Files.readString(TestGame.dir.resolve("config/rendavan.json")).contains("\"muted\": true"));
        assertTrue(config.deafened);
        line("click Mute microphone");
        line("click Disable voice chat (hear and send nothing)");
        line("click Group");
        line("click Create Group");
        waitFor(() -> screen() instanceof GroupScreen);
        // Leaving the group panel with esc returns to the hub, where Invite friends is now
        // enabled.
        line("esc");
        assertTrue(widget("Invite friends").active);
        shows("In a group with 0 others");
        line("join --voice on");
        line("/rendavan");
        // Server Voice hands over to Simple Voice Chat's own screen.
        line("click Server Voice");
        assertInstanceOf(de.maxhenkel.voicechat.gui.VoiceChatScreen.class, screen());
    }

    @Test
    @Order(4)
    void theGroupPanel() throws Exception {
        openLobby();
        line("click Create Group");
        waitFor(() -> screen() instanceof GroupScreen);
        Peer bob = new Peer(port, "Bob");
        String code = relay.group().code();
        bob.send("join_code", "code", code);
        waitFor(() -> texts().contains("Alex ★|Bob|Group Alex|Hold V to talk"));
        // Only one ✖ is drawn, because the owner's own row has no kick button.
        assertEquals(1, Console.widgets(screen()).stream().filter(w -> Console.label(w).equals("✖")).count(), "kick on Bob's row only");
        // Clicking the code button copies it; the test game prints clipboard writes, and the
        // button then shows "Copied!".
        assertTrue(TestGame.output(() -> line("click " + code)).contains("[clipboard] " + code));
        shows("Copied!");
        // The button reads Private while the group is private; clicking it makes the group public.
        line("click Private");
        waitFor(() -> relay.group().isPublic());
        line("click ✖");
        waitFor(() -> relay.group().members().size() == 1);

        // The footer's last line follows the config directly. Voice activation, a push-to-talk key
        // of -1 and a muted microphone each give their own line.
        config.voiceMode = LobbyConfig.VoiceMode.VOICE_ACTIVATION;
        assertTrue(texts().endsWith("Voice activation"));
        config.voiceMode = LobbyConfig.VoiceMode.PUSH_TO_TALK;
        config.pushToTalkKey = -1;
        assertTrue(texts().endsWith("Push to talk has no key: set one in Settings"));
        config.pushToTalkKey = 25;
        config.muted = true;
        assertTrue(texts().endsWith("Microphone muted"));
        config.muted = false;
        line("click Leave group");
        waitFor(() -> screen() instanceof LobbyScreen);
        bob.close();
    }

    @Test
    @Order(5)
    void inviteFriendsListsFriendsWithTheModFirst() throws Exception {
        openLobby();
        line("click Create Group");
        waitFor(() -> screen() instanceof GroupScreen);
        line("click Invite friends");
        // No friends yet, so the list shows its empty-state text.
        shows("Your friends list is empty|Invite Friends|Add friends with the Friends button");
        Peer bob = new Peer(port, "Bob");
        line("friend Ann 00000000-0000-0000-0000-00000000000a");
        line("friend Bob " + bob.uuid);
        waitFor(() -> relay.onlineFriends().size() == 1);
        // Bob, who is connected to the relay, is listed before Ann, who is not.
        shows("Back|Bob|Has Lobby Voice|Invite|Ann|No mod / offline|Invite");
        // Widget 2 is Ann's Invite button, which is disabled.
        assertFalse(Console.widgets(screen()).get(2).active, "Ann has no mod");
        // The first Invite button is Bob's. Once the relay forwards the invite, the button turns
        // into a disabled "Invited".
        line("click Invite");
        bob.await("invited");
        assertFalse(widget("Invited").active);
        relay.leaveGroup();
        waitFor(() -> screen() instanceof LobbyScreen);
        line("unfriend Ann");
        line("unfriend Bob");
        bob.close();
    }

    @Test
    @Order(6)
    void joinWithCode() throws Exception {
        Peer bob = new Peer(port, "Bob");
        bob.send("create_group", "public", false);
        String code = bob.group().get("code").getAsString();
        openLobby();
        Screen lobby = screen();
        line("click Join with Code");
        line("click Group code");
        // Lowercase input is shown uppercase. With only five characters, Join stays disabled.
        line("type " + code.substring(0, 5).toLowerCase());
        assertEquals(code.substring(0, 5), ((net.minecraft.client.gui.components.EditBox) widget("Group code")).getValue());
        assertFalse(widget("Join").active);
        // After more typing and key 88, the footer reports that no group has the code entered.
        line("type ABCDE9");
        line("key 88");
        waitFor(() -> texts().endsWith("No group has that code"));
        // Back returns to the same lobby screen object, not a new one.
        line("click Back");
        assertSame(lobby, screen());
        line("click Join with Code");
        line("click Group code");
        line("type " + code);
        line("key 40");
        waitFor(() -> screen() instanceof GroupScreen);
        bob.close();
    }

    @Test
    @Order(7)
    void settingsAreSavedAsTheyChange() throws Exception {
        line("click Lobby Voice");
        line("click Settings");
        // Slider positions map to stored values: 0.75 gives an output volume of 150, and 0 gives a
        // microphone gain of -10.
        line("slide Voice Chat Volume 0.75");
        line("slide Microphone Gain 0");
        assertEquals(List.of(150, -10), List.of(config.outputVolume, config.micGainDb));
        line("click Push to Talk: V");
        // While the push-to-talk button is waiting for a key, key 41 leaves the binding at 25,
        // while key 6 on the next try replaces it.
        line("key 41");
        assertEquals(25, config.pushToTalkKey);
        line("click Push to Talk: V");
        line("key 6");
        assertEquals(6, config.pushToTalkKey);
        line("click Test microphone (you'll hear yourself)");
        assertTrue(MicTester.isRunning());
        line("click Activation Method: Push to Talk");
        // Slider position 0.5 stores an activation threshold of -30.
        line("slide Voice Activation 0.5");
        assertEquals(-30, config.activationThreshold);
        line("click Keep Talking In Worlds: OFF");
        line("click Auto Connect: ON");
        assertTrue(config.activeInWorlds && !config.autoConnect);
        // Leaving Settings for the speaker list stops the microphone test started above.
        line("click Select Speaker");
        assertFalse(MicTester.isRunning(), "leaving Settings stops the test");
        assertInstanceOf(DeviceScreen.class, screen());
        shows("System Default|Stand-in Speakers A|Stand-in Speakers B");
        line("row 3");
        // The stored speaker is the full device name with the "OpenAL Soft on " prefix, not the
        // label shown in the row.
        assertEquals("OpenAL Soft on Stand-in Speakers B", config.speaker);
        line("esc");
        // Returning the address to the default relay makes the connection fail in this test. The
        // local relay is then set again so the next test starts connected.
        line("click Default Relay");
        line("esc");
        assertEquals(LobbyConfig.DEFAULT_RELAY, config.relayAddress);
        waitFor(() -> relay.status() == RelayConnection.Status.FAILED);
        config.flush();
        assertTrue(Files.readString(TestGame.dir.resolve("config/rendavan.json")).contains("\"pushToTalkKey\": 6"));
        connect("localhost:" + port);
        waitFor(() -> relay.status() == RelayConnection.Status.CONNECTED);
    }

    @Test
    @Order(8)
    void serverPlayersAndTheCommands() throws Exception {
        // Seven players join: Carl, bob, and Z1 to Z5, each with a fixed UUID.
        StringBuilder join = new StringBuilder("join Carl=00000000-0000-0000-0000-00000000000c bob=00000000-0000-0000-0000-00000000000b");
        for (int i = 1; i <= 5; i++) {
            join.append(" Z").append(i).append("=00000000-0000-0000-0000-00000000000").append(i);
        }
        line("friend Carl 00000000-0000-0000-0000-00000000000c");
        line(join.toString());
        // The lowercase "c" completes to Carl.
        assertTrue(TestGame.output(() -> line("suggest /rendavan friend c")).contains("suggestions: Carl"));
        line("/rendavan players");
        assertInstanceOf(ServerPlayersScreen.class, screen());
        // Names are sorted without regard to case, and the first page holds six players, so Z5
        // appears only after ">".
        assertTrue(texts().endsWith("Add friends from this server|bob|Carl|Z1|Z2|Z3|Z4"));
        // Carl is already a friend, so his button reads "Friends ✔" and is disabled. The first
        // "Add friend" button belongs to bob.
        assertFalse(widget("Friends ✔").active);
        line("click Add friend");
        waitFor(() -> texts().contains("bob|Friend request sent!|Carl"));
        line("click >");
        assertTrue(texts().endsWith("Z5"));
        assertTrue(TestGame.output(() -> {
            // The sleep and tick give time for the reply to the unknown name to reach chat before
            // the output is captured.
            line("/rendavan friend Nobody");
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            TestGame.mc.tick();
        }).contains("[chat] [Lobby Voice] Nobody: No player with that name."));
        line("/rendavan");
        assertInstanceOf(VoiceChatHubScreen.class, screen());
        // After "join" with no names, the players screen reports that nobody else is present.
        line("join");
        line("/rendavan players");
        assertTrue(texts().endsWith("No other players here."));
    }
}
