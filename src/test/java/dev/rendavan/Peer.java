/*
 * A second relay client for tests, with its own identity. It speaks the relay's JSON text protocol
 * and logs in over a signed challenge. The constructor blocks through the whole handshake, so a
 * new Peer is already welcomed. Incoming text frames, except "pong", are parsed into `texts`, and
 * binary frames are queued in `audio`. Tests read both queues through `await` and `group`.
 */
package dev.rendavan;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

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

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/** A second participant speaking the protocol, logged in with its own key. */
public final class Peer extends WebSocketClient {
    /**
     * The random UUID is this peer's player identity, which tests add as a friend or look for in
     * audio headers.
     */
    final UUID uuid = UUID.randomUUID();
    /**
     * Filled from the socket thread and drained by test threads, which is why blocking queues are
     * used.
     */
    final BlockingQueue<JsonObject> texts = new LinkedBlockingQueue<>();
    final BlockingQueue<ByteBuffer> audio = new LinkedBlockingQueue<>();

    Peer(int port, String name) throws Exception {
        super(URI.create("ws://127.0.0.1:" + port));
        connectBlocking();
        // Login order: hello, then the relay's challenge, then auth, then welcome. Each `await`
        // blocks until that step's reply arrives.
        send("hello", "version", 3, "name", name, "uuid", uuid.toString());
        String serverId = await("challenge").get("serverId").getAsString();
        // A fresh RSA pair is made for each peer. The string "RendaVan login " plus the
        // challenge's serverId is signed with SHA256withRSA, and the public key is sent
        // X.509-encoded in Base64.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(("RendaVan login " + serverId).getBytes(StandardCharsets.UTF_8));
        Base64.Encoder b64 = Base64.getEncoder();
        // expiresAt is one minute (60,000 ms) from now.
        send("auth", "key", b64.encodeToString(keys.getPublic().getEncoded()), "expiresAt", System.currentTimeMillis() + 60_000,
                "keySignature", "", "signature", b64.encodeToString(signer.sign()));
        await("welcome");
    }

    /**
     * Pairs alternate key and value. Numbers and booleans keep their JSON type, and any other
     * value is cast to String, so it must be one. An odd-length pairs array runs off its end.
     */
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
        StringBuilder skipped = new StringBuilder();
        // Each poll waits up to 10 seconds. Messages of other types are taken off the queue and
        // lost. Their text goes into the error if nothing matches before a poll times out.
        for (JsonObject o; (o = texts.poll(10, TimeUnit.SECONDS)) != null; skipped.append(o)) {
            if (o.get("t").getAsString().equals(type)) {
                return o;
            }
        }
        throw new AssertionError("no " + type + " after " + skipped);
    }

    /** The next group this peer is put in. */
    JsonObject group() throws InterruptedException {
        // "group" messages without an id are skipped until one with an id arrives.
        for (JsonObject o = await("group"); ; o = await("group")) {
            if (o.has("id")) {
                return o;
            }
        }
    }

    @Override
    public void onMessage(String message) {
        // Keep-alive replies are dropped so they never reach the JSON parser or the queue.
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
