/*
 * Drives the client's shared RelayConnection against an in-process relay server on a free port.
 * Peer instances act as the other participants. Setup connects once, and after each test the
 * client leaves any group, so tests share one session but each starts outside a group. Under
 * OrderAnnotation, the malformed-message test runs first. Tests without @Order get JUnit's default
 * middle value and run next. The two tests that break the session run last, the failed send and
 * then the refused login.
 */
package dev.rendavan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.mojang.blaze3d.platform.InputConstants;

import dev.rendavan.client.LobbyConfig;
import dev.rendavan.client.RelayConnection;
import dev.rendavan.client.RendaVanClient;
import dev.rendavan.client.RendaVanPlugin;

import de.maxhenkel.voicechat.api.opus.OpusEncoderMode;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.relay.RelayServer;

/** RelayConnection against the relay stand-in; the other participant is a plain client. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RelayConnectionTest {
    private static int port;
    private static RelayConnection relay;

    @BeforeAll
    static void start() throws Exception {
        TestGame.boot();
        port = TestGame.freePort();
        new RelayServer(port).start();
        // The address is set before connecting, and the first unordered test checks that
        // statusMessage reports it.
        LobbyConfig.get().relayAddress = "localhost:" + port;
        relay = RendaVanClient.relay();
        relay.connect();
        TestGame.waitFor(() -> relay.status() == RelayConnection.Status.CONNECTED);
    }

    @AfterEach
    void leave() throws Exception {
        // Called even when the test never joined a group; the wait then ends at once.
        relay.leaveGroup();
        TestGame.waitFor(() -> relay.group() == null);
    }

    @Test
    void loginReachesConnectedAndFriendsListChangesReachTheRelay() throws Exception {
        assertEquals("localhost:" + port, relay.statusMessage());
        Peer bob = new Peer(port, "Bob");
        // Marking Bob as a friend must reach the relay, which then reports him online through
        // `onlineFriends`.
        TestGame.mc.getPlayerSocialManager().setFriend("Bob", bob.uuid);
        TestGame.waitFor(() -> relay.onlineFriends().stream().anyMatch(f -> f.uuid().equals(bob.uuid)));
        bob.close();
    }

    @Test
    void createJoinByCodeAndAWrongCode() throws Exception {
        // The argument is the same flag that Peer sends as "public" in create_group.
        relay.createGroup(false);
        TestGame.waitFor(() -> relay.group() != null);
        assertEquals(TestGame.mc.getUser().getProfileId(), relay.group().owner());
        Peer bob = new Peer(port, "Bob");
        bob.send("join_code", "code", relay.group().code());
        TestGame.waitFor(() -> relay.group().members().size() == 2);

        // A code that matches no group leaves the client's state unchanged and only sets
        // lastMessage.
        relay.joinCode("ZZZZZZ");
        TestGame.waitFor(() -> relay.lastMessage().equals("§cNo group has that code"));
        bob.close();
    }

    @Test
    void aNewerInviteReplacesTheOlderAndAcceptingJoinsThenAKickLeavesNoGroup() throws Exception {
        Peer bob = new Peer(port, "Bob");
        bob.send("create_group", "public", false);
        bob.group();
        bob.send("invite", "uuid", TestGame.mc.getUser().getProfileId().toString());
        TestGame.waitFor(() -> relay.invites().size() == 1);
        // Bob creates a second group and invites again. The client must replace the older invite
        // rather than add one, so the list stays at one entry.
        bob.send("create_group", "public", true);
        String newer = bob.group().get("id").getAsString();
        bob.send("invite", "uuid", TestGame.mc.getUser().getProfileId().toString());
        TestGame.waitFor(() -> relay.invites().get(0).groupId().equals(newer));
        assertEquals(1, relay.invites().size());
        assertEquals("Bob", relay.invites().get(0).fromName());

        relay.answerInvite(relay.invites().get(0), true);
        TestGame.waitFor(() -> relay.group() != null && relay.group().id().equals(newer));

        // After the kick, the group clears first and then the notice is shown as lastMessage.
        bob.send("kick", "uuid", TestGame.mc.getUser().getProfileId().toString());
        TestGame.waitFor(() -> relay.group() == null);
        TestGame.waitFor(() -> relay.lastMessage().equals("You were removed from the group"));
        bob.close();
    }

    @Test
    void audioReachesTheOtherMemberBehindTheSendersUuid() throws Exception {
        relay.createGroup(false);
        TestGame.waitFor(() -> relay.group() != null);
        Peer bob = new Peer(port, "Bob");
        bob.send("join_code", "code", relay.group().code());
        TestGame.waitFor(() -> relay.group().members().size() == 2);

        // Alex talks: Bob gets Alex's uuid, then the batch
        InputConstants.HELD.add(25);
        TestGame.mc.tick();
        ByteBuffer heard = bob.audio.poll(10, TimeUnit.SECONDS);
        InputConstants.HELD.remove(25);
        TestGame.mc.tick();
        assertNotNull(heard);
        UUID alex = TestGame.mc.getUser().getProfileId();
        // An audio frame from the relay starts with the sender's UUID as two longs, most
        // significant first, followed by one byte the test expects to be 3.
        assertEquals(alex, new UUID(heard.getLong(), heard.getLong()));
        assertEquals(3, heard.get());

        // Bob talks: Alex's voice engine hears him
        byte[] opus = RendaVanPlugin.api().createEncoder(OpusEncoderMode.VOIP).encode(new short[960]);
        // Bob's frame layout: one byte 1, an int 0, a short length, then the Opus bytes. 1 + 4 + 2
        // = 7 header bytes precede the packet.
        bob.send(ByteBuffer.allocate(7 + opus.length).put((byte) 1).putInt(0).putShort((short) opus.length).put(opus).array());
        TestGame.waitFor(() -> relay.voice().isTalking(bob.uuid));
        bob.close();
    }

    @Test
    void voiceRunsOnTheMenusAndInAWorldOnlyWithKeepTalkingButNotWhileTyping() throws Exception {
        relay.createGroup(false);
        TestGame.waitFor(() -> relay.group() != null);
        InputConstants.HELD.add(25);
        TestGame.waitFor(() -> relay.voice().isSelfTalking());
        // Once "join" is typed, the held key stops producing speech until activeInWorlds is turned
        // on.
        TestGame.line("join");
        TestGame.waitFor(() -> !relay.voice().isSelfTalking());
        LobbyConfig.get().activeInWorlds = true;
        TestGame.waitFor(() -> relay.voice().isSelfTalking());
        // Clicking the Relay address field to type in it must stop speech even with the key held.
        TestGame.mc.gui.setScreen(new dev.rendavan.client.screen.LobbySettingsScreen(null));
        TestGame.line("click Relay address");
        TestGame.waitFor(() -> !relay.voice().isSelfTalking());
        // Each change is undone so later tests start with no key held, worlds off, and no world
        // joined.
        InputConstants.HELD.remove(25);
        LobbyConfig.get().activeInWorlds = false;
        TestGame.line("leave");
    }

    @Test
    @Order(1)
    void aMalformedMessageIsDroppedAndTheSessionGoesOn() throws Exception {
        int fakePort = TestGame.freePort();
        // The fake server never completes a login. It answers every text frame with a presence
        // message and then an info message.
        WebSocketServer fake = new WebSocketServer(new InetSocketAddress("127.0.0.1", fakePort)) {
            @Override
            public void onMessage(WebSocket ws, String message) {
                ws.send("{\"t\": \"presence\", \"online\": 5}");
                ws.send("{\"t\": \"info\", \"msg\": \"still here\"}");
            }

            @Override
            public void onOpen(WebSocket ws, ClientHandshake handshake) {
            }

            @Override
            public void onClose(WebSocket ws, int code, String reason, boolean remote) {
            }

            @Override
            public void onError(WebSocket ws, Exception ex) {
            }

            @Override
            public void onStart() {
            }
        };
        fake.start();
        Thread.sleep(300);
        LobbyConfig.get().relayAddress = "localhost:" + fakePort;
        RelayConnection other = new RelayConnection();
        other.connect();
        // Reaching "still here" shows that the client went on reading after the message before it.
        TestGame.waitFor(() -> other.lastMessage().equals("still here"));
        // No welcome ever arrives, so the connection stays CONNECTING.
        assertEquals(RelayConnection.Status.CONNECTING, other.status());
        other.disconnect();
        fake.stop();
        // The shared connection's address is restored for the tests that follow.
        LobbyConfig.get().relayAddress = "localhost:" + port;
    }

    @Test
    @Order(Integer.MAX_VALUE - 1)
    void aFailedSendEndsTheSessionInsteadOfStayingConnected() throws Exception {
        // a lone surrogate can't be written as UTF-8, so the send fails and the socket is aborted
        relay.joinCode("\uD800");
        TestGame.waitFor(() -> relay.status() == RelayConnection.Status.FAILED);
        assertEquals("Lost connection to the relay", relay.statusMessage());
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void aRefusedLoginEndsFailedWithTheRelaysMessage() throws Exception {
        // A new game is constructed with the current user and a true flag, and the next connection
        // must then be refused with the message below.
        new Minecraft(TestGame.dir.toFile(), TestGame.mc.getUser(), true);
        RelayConnection offline = new RelayConnection();
        offline.connect();
        TestGame.waitFor(() -> offline.status() == RelayConnection.Status.FAILED);
        assertEquals("Login refused: the account has no profile key", offline.statusMessage());
        // After a refusal the relay's notice is later cleared, leaving lastMessage empty.
        TestGame.waitFor(() -> offline.lastMessage().isEmpty());
        offline.disconnect();
    }
}
