/*
 * Keeps one WebSocket session to the relay alive from a background loop, turning incoming JSON
 * text frames into snapshot fields (status, friends, group, public groups, invites) and binary
 * frames into audio for the VoiceEngine. Each session sends hello, answers a challenge with a
 * login signed by the player's profile key, and only after welcome starts voice and sends the
 * friend list. Every state change bumps a counter, so callers can poll version() to notice
 * updates. Requests go out through one shared sender thread, and every frame, text or audio, is
 * written under sendLock. When a session ends, its state is cleared and, if a connection is still
 * wanted, the loop retries after a pause.
 */
package dev.rendavan.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.ProfileKeyPair;
import net.minecraft.world.entity.player.ProfilePublicKey;

/**
 * The WebSocket connection to the Lobby Voice relay: friends' presence, voice
 * groups, invites and the voice stream.
 *
 * A background thread keeps a session open while a connection is wanted and
 * retries after a failure. Text frames carry JSON state updates; binary frames
 * carry audio for the voice engine.
 */
public class RelayConnection {

    /**
     * CONNECTING is set when a session starts, CONNECTED only after welcome, FAILED when a session
     * threw while a connection was still wanted, and DISCONNECTED when the loop exits.
     */
    public enum Status {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        FAILED
    }

    private static final int PROTOCOL_VERSION = 3;
    /**
     * Pause between the end of one session and the next attempt; an interrupt during it ends the
     * loop instead of retrying.
     */
    private static final long RETRY_MILLIS = 15_000;
    /**
     * Each send waits at most this long for its frame to be written; a timeout counts as a dead
     * connection and closes the socket.
     */
    private static final long SEND_TIMEOUT_MILLIS = 5_000;

    /**
     * Built from one group message; members is an unmodifiable copy, so the record can be shared
     * with readers on other threads.
     */
    public record GroupState(String id, UUID owner, String code, boolean isPublic, List<Member> members) {}

    public record Member(UUID uuid, String name) {}

    public record Friend(UUID uuid, String name, boolean inGroup) {}

    public record Invite(String groupId, UUID from, String fromName) {}

    /**
     * owner is the name string the relay sends in public_groups, not a UUID.
     */
    public record PublicGroup(String code, String owner, int size, int max) {}

    /**
     * Shared by all instances; session sets the same 8-second connect timeout again on the
     * WebSocket builder.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .build();

    /** Sends requests off the caller's thread, one at a time. */
    private static final ExecutorService SENDER = Executors.newSingleThreadExecutor(r -> {
        // A single daemon thread, so queued sends run in submission order and a pending send never
        // keeps the game process alive.
        Thread t = new Thread(r, "RendaVan-Send");
        t.setDaemon(true);
        return t;
    });

    /**
     * Captured audio comes back through sendAudio, which drops it unless a session is CONNECTED.
     */
    private final VoiceEngine voice = new VoiceEngine(this::sendAudio);
    /**
     * Only ever incremented; a reader compares the value between polls to know when to refresh,
     * and the number itself means nothing else.
     */
    private final AtomicInteger version = new AtomicInteger();

    public VoiceEngine voice() {
        return voice;
    }

    public int version() {
        return version.get();
    }

    private void changed() {
        version.incrementAndGet();
    }

    /**
     * These fields are written by the relay loop, listener callbacks and the sender thread, and
     * read by the UI; volatile makes each new value visible. The lists are always replaced whole
     * with immutable copies, never changed in place.
     */
    private volatile Status status = Status.DISCONNECTED;
    private volatile String statusMessage = "";
    private volatile String lastMessage = "";
    private volatile List<Friend> onlineFriends = List.of();
    private volatile GroupState group;
    private volatile List<PublicGroup> publicGroups = List.of();
    /**
     * Unlike the other lists, invites is changed in place by handle and answerInvite on different
     * threads; the copy-on-write list lets the UI iterate it without locking.
     */
    private final List<Invite> invites = new CopyOnWriteArrayList<>();

    /**
     * Null between sessions and before the handshake finishes; the pinger keeps running only while
     * this still refers to its own session's socket.
     */
    private volatile WebSocket socket;
    /** The current session's close signal; closeSocket completes it too, as abort calls no listener. */
    private volatile CompletableFuture<Void> closed;
    /**
     * Serializes every outgoing frame from the sender, pinger and audio threads, since the JDK
     * WebSocket rejects a new send while an earlier one is still pending.
     */
    private final Object sendLock = new Object();
    /**
     * The loop's run condition; connect sets it and disconnect clears it.
     */
    private volatile boolean wanted;
    private Thread thread;

    public Status status() {
        return status;
    }

    public String statusMessage() {
        return statusMessage;
    }

    public String lastMessage() {
        return lastMessage;
    }

    public List<Friend> onlineFriends() {
        return onlineFriends;
    }

    public GroupState group() {
        return group;
    }

    public List<Invite> invites() {
        return invites;
    }

    public List<PublicGroup> publicGroups() {
        return publicGroups;
    }

    /**
     * False when not in a group; otherwise compares the group's owner with the local player's
     * profile id.
     */
    public boolean isOwner() {
        GroupState g = group;
        return g != null && g.owner().equals(Minecraft.getInstance().getUser().getProfileId());
    }

    /**
     * If the loop thread is still alive, only wanted is set, so at most one loop thread is started
     * per call.
     */
    public synchronized void connect() {
        wanted = true;
        if (thread != null && thread.isAlive()) {
            return;
        }

        thread = new Thread(this::runLoop, "RendaVan-Relay");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Clearing wanted stops the loop after the current session, aborting the socket ends that
     * session, and the interrupt cuts short a retry sleep.
     */
    public synchronized void disconnect() {
        wanted = false;
        closeSocket();
        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * Waits up to 2 seconds for the old loop to exit, so connect starts a fresh thread; if it is
     * still alive after that, connect only sets wanted again.
     */
    public void reconnect() {
        disconnect();
        synchronized (this) {
            if (thread != null) {
                try {
                    thread.join(2000);
                } catch (InterruptedException ignored) {
                }
            }
        }
        connect();
    }

    /**
     * Each pass runs one session until it ends, then clears all per-session state whatever the
     * outcome, so the UI never shows the friends, group or last message of a dead connection.
     */
    private void runLoop() {
        while (wanted) {
            try {
                session();
            } catch (Exception e) {
                if (wanted) {
                    // Prefers the cause because the connect future wraps the real error in an
                    // ExecutionException; a refused connection therefore reports the inner
                    // exception's message, or its class name when there is none.
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    setStatus(Status.FAILED, cause.getMessage() == null ? cause.toString() : cause.getMessage());
                }
            } finally {
                // Stopping voice here pairs with voice.start on welcome, so audio stops on every
                // way a session can end.
                closeSocket();
                voice.stop();
                group = null;
                onlineFriends = List.of();
                publicGroups = List.of();
                invites.clear();
                lastMessage = "";
                changed();
            }

            // Checked again because disconnect may have been called while the session was running.
            if (!wanted) {
                break;
            }

            try {
                Thread.sleep(RETRY_MILLIS);
            } catch (InterruptedException e) {
                // An interrupt comes from disconnect or reconnect, so the loop ends without
                // another attempt.
                break;
            }
        }

        setStatus(Status.DISCONNECTED, "");
    }

    /**
     * Blocks until the socket closes; the handshake failing, an error, or a close while CONNECTING
     * or CONNECTED all leave as exceptions for runLoop to report.
     */
    private void session() throws Exception {
        LobbyConfig config = LobbyConfig.get();
        setStatus(Status.CONNECTING, config.relayAddress);

        CompletableFuture<Void> closed = this.closed = new CompletableFuture<>();
        // Waits up to 10 seconds for the handshake; a timeout or refusal throws out of session
        // into runLoop's catch.
        WebSocket ws = HTTP.newWebSocketBuilder()
                .connectTimeout(Duration.ofSeconds(8))
                .buildAsync(config.relayUri(), new Listener(closed))
                .get(10, TimeUnit.SECONDS);
        // Set only once the handshake is done, so sendText drops anything sent earlier.
        socket = ws;

        User user = Minecraft.getInstance().getUser();
        JsonObject hello = new JsonObject();
        hello.addProperty("t", "hello");
        hello.addProperty("version", PROTOCOL_VERSION);
        hello.addProperty("name", user.getName());
        hello.addProperty("uuid", user.getProfileId().toString());
        // Sent directly on this thread rather than through SENDER, so hello always goes out before
        // any queued request.
        send(hello);

        // Every 30 seconds sends a plain "ping" text, whose "pong" reply onText skips; the loop
        // ends once socket no longer refers to this session's ws.
        Thread pinger = new Thread(() -> {
            while (socket == ws) {
                try {
                    Thread.sleep(30_000);
                } catch (InterruptedException e) {
                    return;
                }
                sendText("ping");
            }
        }, "RendaVan-Ping");
        pinger.setDaemon(true);
        pinger.start();

        try {
            // Completed by onClose or closeSocket, or exceptionally by onError, in which case get
            // throws an ExecutionException that runLoop unwraps.
            closed.get();
        } finally {
            // Without this the pinger could sleep up to 30 more seconds after the session ended.
            pinger.interrupt();
        }

        if (status == Status.CONNECTED) {
            throw new IOException("Lost connection to the relay");
        }

        // Closed before "welcome": report the relay's last message, if any.
        if (status == Status.CONNECTING) {
            // Strips the prefix that handle adds to error messages: an error "Outdated" is stored
            // with the prefix and thrown here as plain "Outdated".
            throw new IOException(lastMessage.isEmpty()
                    ? "Relay closed the connection"
                    : lastMessage.replaceFirst("^§c", ""));
        }
    }

    /**
     * One listener per session; it gathers the fragments of each message and dispatches only the
     * complete message.
     */
    private class Listener implements WebSocket.Listener {

        private final CompletableFuture<Void> closed;
        /**
         * Both buffers are reused across messages and emptied after each complete one.
         */
        private final StringBuilder text = new StringBuilder();
        private final ByteArrayOutputStream binary = new ByteArrayOutputStream();

        Listener(CompletableFuture<Void> closed) {
            this.closed = closed;
        }

        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            // A message split into several fragments is parsed only once the fragment with last
            // set has arrived.
            text.append(data);
            if (last) {
                String message = text.toString();
                text.setLength(0);

                // The pong to the keepalive ping carries no state.
                if (!message.equals("pong")) {
                    try {
                        // Bad JSON or a missing field throws inside handle; it is logged and
                        // dropped, so one malformed message does not end the session.
                        handle(JsonParser.parseString(message).getAsJsonObject());
                    } catch (Exception e) {
                        RendaVanClient.LOGGER.warn("Bad message from the relay: {}", e.toString());
                    }
                }
            }
            // The JDK WebSocket delivers only as many messages as requested; without this the next
            // frame would never arrive.
            ws.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data, boolean last) {
            // Copies the bytes out, because the buffer may be reused once this method returns.
            byte[] chunk = new byte[data.remaining()];
            data.get(chunk);
            binary.writeBytes(chunk);

            if (last) {
                // Each complete binary message reaches the voice engine as one array.
                voice.receive(binary.toByteArray());
                binary.reset();
            }
            ws.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket ws, int code, String reason) {
            // A normal close completes without an error; session then chooses the exception from
            // the status.
            closed.complete(null);
            return null;
        }

        @Override
        public void onError(WebSocket ws, Throwable error) {
            closed.completeExceptionally(error);
        }
    }

    /** Parses one message from the relay and applies it. */
    private void handle(JsonObject msg) {
        // A message without "t" throws a NullPointerException, caught in onText; unknown types
        // fall to the empty default.
        switch (msg.get("t").getAsString()) {
            // The relay asks for a login signed with the player's profile key.
            case "challenge" -> {
                String serverId = msg.get("serverId").getAsString();
                // Signing can wait up to 15 seconds for the key pair, so it runs on SENDER instead
                // of blocking the listener, which would stall every incoming frame.
                SENDER.execute(() -> send(signedLogin(serverId)));
            }
            case "welcome" -> {
                // Voice starts only now, and sendAudio needs CONNECTED, so audio flows only after
                // login; setStatus must come before sendFriends, which returns early unless
                // CONNECTED.
                voice.start();
                setStatus(Status.CONNECTED, LobbyConfig.get().relayAddress);
                sendFriends(FriendsBridge.friendIds());
            }
            case "presence" -> {
                List<Friend> list = new ArrayList<>();
                for (JsonElement e : msg.getAsJsonArray("online")) {
                    JsonObject o = e.getAsJsonObject();
                    list.add(new Friend(
                            UUID.fromString(o.get("uuid").getAsString()),
                            o.get("name").getAsString(),
                            o.get("inGroup").getAsBoolean()
                    ));
                }
                onlineFriends = List.copyOf(list);
                changed();
            }
            case "group" -> {
                // A group message without an id means the player is in no group.
                if (!msg.has("id")) {
                    group = null;
                } else {
                    List<Member> members = new ArrayList<>();
                    for (JsonElement e : msg.getAsJsonArray("members")) {
                        JsonObject o = e.getAsJsonObject();
                        members.add(new Member(
                                UUID.fromString(o.get("uuid").getAsString()),
                                o.get("name").getAsString()
                        ));
                    }
                    group = new GroupState(
                            msg.get("id").getAsString(),
                            UUID.fromString(msg.get("owner").getAsString()),
                            msg.get("code").getAsString(),
                            msg.get("public").getAsBoolean(),
                            List.copyOf(members)
                    );
                    // Pending invites to the group just joined are dropped.
                    invites.removeIf(i -> i.groupId().equals(group.id()));
                }
                changed();
            }
            case "public_groups" -> {
                List<PublicGroup> list = new ArrayList<>();
                for (JsonElement e : msg.getAsJsonArray("groups")) {
                    JsonObject o = e.getAsJsonObject();
                    list.add(new PublicGroup(
                            o.get("code").getAsString(),
                            o.get("owner").getAsString(),
                            o.get("size").getAsInt(),
                            o.get("max").getAsInt()
                    ));
                }
                publicGroups = List.copyOf(list);
                changed();
            }
            case "invited" -> {
                Invite invite = new Invite(
                        msg.get("group").getAsString(),
                        UUID.fromString(msg.get("fromUuid").getAsString()),
                        msg.get("from").getAsString()
                );
                // Keeps at most one invite per sender: a newer invite from the same player
                // replaces the older one.
                invites.removeIf(i -> i.from().equals(invite.from()));
                invites.add(invite);
                changed();
                notifyUser(Component.literal("Lobby Voice"),
                        Component.literal(invite.fromName() + " invited you to a voice group"));
            }
            case "info" -> {
                lastMessage = msg.get("msg").getAsString();
                changed();
            }
            case "error" -> {
                // The prefix marks errors for the UI, and session strips it when it reports why a
                // connection closed before welcome.
                lastMessage = "§c" + msg.get("msg").getAsString();
                changed();
            }
            default -> {
            }
        }
    }

    /**
     * The account login: the player's profile key plus a signature over the
     * server's one-time id.
     */
    private JsonObject signedLogin(String serverId) {
        JsonObject auth = new JsonObject();
        auth.addProperty("t", "auth");
        try {
            Optional<ProfileKeyPair> keys = Minecraft.getInstance().getProfileKeyPairManager()
                    .prepareKeyPair()
                    .get(15, TimeUnit.SECONDS);
            // Without a key there is nothing to sign; the reason reaches the player through
            // lastMessage.
            if (keys.isEmpty()) {
                lastMessage = "§cNo Minecraft chat key for this account, so Lobby Voice can't log in";
                changed();
                return auth;
            }

            ProfilePublicKey.Data key = keys.get().publicKey().data();
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(keys.get().privateKey());
            signer.update(("RendaVan login " + serverId).getBytes(StandardCharsets.UTF_8));

            Base64.Encoder base64 = Base64.getEncoder();
            auth.addProperty("key", base64.encodeToString(key.key().getEncoded()));
            auth.addProperty("expiresAt", key.expiresAt().toEpochMilli());
            auth.addProperty("keySignature", base64.encodeToString(key.keySignature()));
            auth.addProperty("signature", base64.encodeToString(signer.sign()));
        } catch (Exception e) {
            RendaVanClient.LOGGER.warn("Could not sign the relay login: {}", e.toString());
        }
        return auth;
    }

    /**
     * Game UI must be touched on the game thread, so the toast is queued there with execute.
     */
    private void notifyUser(Component title, Component text) {
        Minecraft.getInstance().execute(() ->
                SystemToast.addOrUpdate(Minecraft.getInstance().gui.toastManager(),
                        SystemToast.SystemToastId.FRIEND_SYSTEM_NOTIFICATION, title, text));
    }

    /**
     * Every status change also bumps version, so pollers see it.
     */
    private void setStatus(Status s, String message) {
        status = s;
        statusMessage = message;
        changed();
    }

    /**
     * Nulling first makes later sends return at once and ends the pinger loop of that session;
     * completing closed then ends the session itself.
     */
    private void closeSocket() {
        WebSocket ws = socket;
        socket = null;
        if (ws != null) {
            ws.abort();
            closed.complete(null);
        }
    }

    /**
     * Quietly does nothing when there is no session.
     */
    private void sendText(String text) {
        WebSocket ws = socket;
        if (ws == null) {
            return;
        }

        synchronized (sendLock) {
            try {
                // Waiting for the write to complete while holding the lock means the next frame
                // starts only after this one is out.
                ws.sendText(text, true).get(SEND_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                // Treat a failed send as a dead connection: otherwise it would
                // swallow every future send without a word.
                closeSocket();
            }
        }
    }

    /**
     * Audio captured before welcome or between sessions is dropped.
     */
    private void sendAudio(byte[] data) {
        WebSocket ws = socket;
        if (ws == null || status != Status.CONNECTED) {
            return;
        }

        synchronized (sendLock) {
            try {
                ws.sendBinary(ByteBuffer.wrap(data), true).get(SEND_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                closeSocket();
            }
        }
    }

    private void send(JsonObject msg) {
        sendText(msg.toString());
    }

    /**
     * Callers, typically on the game thread, never block on the network; frames go out in call
     * order through the single sender thread.
     */
    private void request(JsonObject msg) {
        SENDER.execute(() -> send(msg));
    }

    private void request(String type) {
        JsonObject msg = new JsonObject();
        msg.addProperty("t", type);
        request(msg);
    }

    // --- requests: one frame out, and the answer arrives later as a state push

    public void sendFriends(Collection<UUID> friends) {
        // Sent only while connected; welcome sends the list again on each new session.
        if (status != Status.CONNECTED) {
            return;
        }
        JsonArray uuids = new JsonArray();
        friends.forEach(u -> uuids.add(u.toString()));
        JsonObject msg = new JsonObject();
        msg.addProperty("t", "friends");
        msg.add("uuids", uuids);
        request(msg);
    }

    public void createGroup(boolean isPublic) {
        JsonObject msg = new JsonObject();
        msg.addProperty("t", "create_group");
        msg.addProperty("public", isPublic);
        request(msg);
    }

    public void joinCode(String code) {
        JsonObject msg = new JsonObject();
        msg.addProperty("t", "join_code");
        msg.addProperty("code", code);
        request(msg);
    }

    public void setPublic(boolean isPublic) {
        JsonObject msg = new JsonObject();
        msg.addProperty("t", "set_public");
        msg.addProperty("public", isPublic);
        request(msg);
    }

    public void leaveGroup() {
        request("leave");
    }

    public void invite(UUID friend) {
        JsonObject msg = new JsonObject();
        msg.addProperty("t", "invite");
        msg.addProperty("uuid", friend.toString());
        request(msg);
    }

    public void kick(UUID member) {
        JsonObject msg = new JsonObject();
        msg.addProperty("t", "kick");
        msg.addProperty("uuid", member.toString());
        request(msg);
    }

    public void answerInvite(Invite invite, boolean accept) {
        // Removed locally first, so the UI updates at once instead of waiting for the relay.
        invites.remove(invite);
        changed();

        JsonObject msg = new JsonObject();
        msg.addProperty("t", accept ? "accept" : "decline");
        msg.addProperty("group", invite.groupId());
        request(msg);
    }
}
