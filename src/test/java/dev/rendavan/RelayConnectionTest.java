package dev.rendavan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.mojang.blaze3d.platform.InputConstants;

import dev.rendavan.client.LobbyConfig;
import dev.rendavan.client.RelayConnection;
import dev.rendavan.client.RendaVanClient;
import dev.rendavan.client.RendaVanPlugin;

import de.maxhenkel.voicechat.api.opus.OpusEncoderMode;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshake;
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
        Minecraft mc = TestGame.boot();
        port = TestGame.freePort();
        new RelayServer(port).start();
        LobbyConfig.get().relayAddress = "localhost:" + port;
        relay = RendaVanClient.relay();
        relay.connect();
        TestGame.waitFor(() -> relay.status() == RelayConnection.Status.CONNECTED);
    }

    @AfterEach
    void leave() throws Exception {
        relay.leaveGroup();
        TestGame.waitFor(() -> relay.group() == null);
    }

    /** A second participant speaking the protocol, logged in with its own key. */
    static final class Peer extends WebSocketClient {
        final UUID uuid = UUID.randomUUID();
        final BlockingQueue<JsonObject> texts = new LinkedBlockingQueue<>();
        final BlockingQueue<ByteBuffer> audio = new LinkedBlockingQueue<>();

        Peer(String name) throws Exception {
            super(URI.create("ws://127.0.0.1:" + port));
            connectBlocking();
            send("hello", "version", 3, "name", name, "uuid", uuid.toString());
            String serverId = await("challenge").get("serverId").getAsString();
            KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(keys.getPrivate());
            signer.update(("RendaVan login " + serverId).getBytes(StandardCharsets.UTF_8));
            Base64.Encoder b64 = Base64.getEncoder();
            send("auth", "key", b64.encodeToString(keys.getPublic().getEncoded()), "expiresAt", System.currentTimeMillis() + 60_000,
                    "keySignature", "", "signature", b64.encodeToString(signer.sign()));
            await("welcome");
        }

        void send(String type, Object... pairs) {
            JsonObject o = new JsonObject();
            o.addProperty("t", type);
            for (int i = 0; i < pairs.length; i += 2) {
                Object v = pairs[i + 1];
                if (v instanceof Number n) {
                    o.addProperty((String) pairs[i], n);
                } else if (v instanceof Boolean b) {
                    o.addProperty((String) pairs[i], b);
                } else {
                    o.addProperty((String) pairs[i], (String) v);
                }
            }
            send(o.toString());
        }

        JsonObject await(String type) throws InterruptedException {
            for (JsonObject o; (o = texts.poll(10, TimeUnit.SECONDS)) != null; ) {
                if (o.get("t").getAsString().equals(type)) {
                    return o;
                }
            }
            throw new AssertionError("no " + type);
        }

        /** The id of the next group this peer is put in. */
        String groupId() throws InterruptedException {
            for (JsonObject o = await("group"); ; o = await("group")) {
                if (o.has("id")) {
                    return o.get("id").getAsString();
                }
            }
        }

        @Override
        public void onMessage(String message) {
            if (!message.equals("pong")) {
                texts.add(JsonParser.parseString(message).getAsJsonObject());
            }
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            audio.add(bytes);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception e) {
        }
    }

    @Test
    void loginReachesConnectedAndFriendsListChangesReachTheRelay() throws Exception {
        assertEquals("localhost:" + port, relay.statusMessage());
        Peer bob = new Peer("Bob");
        TestGame.mc.getPlayerSocialManager().setFriend("Bob", bob.uuid);
        TestGame.waitFor(() -> relay.onlineFriends().stream().anyMatch(f -> f.uuid().equals(bob.uuid)));
        bob.close();
    }

    @Test
    void createJoinByCodeAndAWrongCode() throws Exception {
        relay.createGroup(false);
        TestGame.waitFor(() -> relay.group() != null);
        assertEquals(TestGame.mc.getUser().getProfileId(), relay.group().owner());
        Peer bob = new Peer("Bob");
        bob.send("join_code", "code", relay.group().code());
        TestGame.waitFor(() -> relay.group().members().size() == 2);

        relay.joinCode("ZZZZZZ");
        TestGame.waitFor(() -> relay.lastMessage().equals("§cNo group has that code"));
        bob.close();
    }

    @Test
    void aNewerInviteReplacesTheOlderAndAcceptingJoinsThenAKickLeavesNoGroup() throws Exception {
        Peer bob = new Peer("Bob");
        bob.send("create_group", "public", false);
        bob.groupId();
        bob.send("invite", "uuid", TestGame.mc.getUser().getProfileId().toString());
        TestGame.waitFor(() -> relay.invites().size() == 1);
        bob.send("create_group", "public", true);
        String newer = bob.groupId();
        bob.send("invite", "uuid", TestGame.mc.getUser().getProfileId().toString());
        TestGame.waitFor(() -> relay.invites().get(0).groupId().equals(newer));
        assertEquals(1, relay.invites().size());
        assertEquals("Bob", relay.invites().get(0).fromName());

        relay.answerInvite(relay.invites().get(0), true);
        TestGame.waitFor(() -> relay.group() != null && relay.group().id().equals(newer));

        bob.send("kick", "uuid", TestGame.mc.getUser().getProfileId().toString());
        TestGame.waitFor(() -> relay.group() == null);
        assertEquals("You were removed from the group", relay.lastMessage());
        bob.close();
    }

    @Test
    void audioReachesTheOtherMemberBehindTheSendersUuid() throws Exception {
        relay.createGroup(false);
        TestGame.waitFor(() -> relay.group() != null);
        Peer bob = new Peer("Bob");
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
        assertEquals(alex, new UUID(heard.getLong(), heard.getLong()));
        assertEquals(3, heard.get());

        // Bob talks: Alex's voice engine hears him
        byte[] opus = RendaVanPlugin.api().createEncoder(OpusEncoderMode.VOIP).encode(new short[960]);
        bob.send(ByteBuffer.allocate(7 + opus.length).put((byte) 1).putInt(0).putShort((short) opus.length).put(opus).array());
        TestGame.waitFor(() -> relay.voice().isTalking(bob.uuid));
        bob.close();
    }

    @Test
    @Order(1)
    void aMalformedMessageIsDroppedAndTheSessionGoesOn() throws Exception {
        int fakePort = TestGame.freePort();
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
        TestGame.waitFor(() -> other.lastMessage().equals("still here"));
        assertEquals(RelayConnection.Status.CONNECTING, other.status());
        other.disconnect();
        fake.stop();
        LobbyConfig.get().relayAddress = "localhost:" + port;
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void aRefusedLoginEndsFailedWithTheRelaysMessage() throws Exception {
        new Minecraft(TestGame.dir.toFile(), TestGame.mc.getUser(), true);
        RelayConnection offline = new RelayConnection();
        offline.connect();
        TestGame.waitFor(() -> offline.status() == RelayConnection.Status.FAILED);
        assertEquals("Login refused: the account has no profile key", offline.statusMessage());
        offline.disconnect();
    }
}
