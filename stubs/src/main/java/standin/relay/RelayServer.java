// Stand-in for the Lobby Voice relay: a WebSocket server on 127.0.0.1 keeping logins, friends'
// presence, groups, invites and the voice stream, with the protocol RelayConnection speaks.
// Every reply comes from the state its clients made. Start: java standin.relay.RelayServer PORT
package standin.relay;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class RelayServer extends WebSocketServer {
    private static final int MAX_MEMBERS = 8;
    private static final String CODE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private final SecureRandom random = new SecureRandom();
    private final Map<WebSocket, Client> clients = new HashMap<>();
    private final List<Group> groups = new ArrayList<>();
    private String publicList = "";

    /** One connection; logged in once its signed auth was checked. */
    private static final class Client {
        final WebSocket ws;
        String name;
        UUID uuid;
        String serverId;
        boolean loggedIn;
        Set<UUID> friends = Set.of();
        String presence = "";
        Group group;
        final Map<String, Client> invites = new HashMap<>();

        Client(WebSocket ws) {
            this.ws = ws;
        }
    }

    /** A voice group; its first member is the owner. */
    private static final class Group {
        final String id = UUID.randomUUID().toString();
        final String code;
        boolean isPublic;
        final List<Client> members = new ArrayList<>();

        Group(String code, boolean isPublic) {
            this.code = code;
            this.isPublic = isPublic;
        }
    }

    public RelayServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    public static void main(String[] args) {
        RelayServer server = new RelayServer(Integer.parseInt(args[0]));
        server.start();
        System.out.println("Relay listening on 127.0.0.1:" + args[0]);
    }

    @Override
    public void onStart() {
        // Java-WebSocket's selector can lose a write demand made while it ends a write to the same
        // connection, leaving a message queued until the next one: this hands such messages on.
        Thread sweep = new Thread(() -> {
            while (!Thread.interrupted()) {
                getConnections().stream().filter(ws -> !((WebSocketImpl) ws).outQueue.isEmpty()).forEach(this::onWriteDemand);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "Relay-Sweep");
        sweep.setDaemon(true);
        sweep.start();
    }

    @Override
    public synchronized void onOpen(WebSocket ws, ClientHandshake handshake) {
        clients.put(ws, new Client(ws));
    }

    @Override
    public synchronized void onClose(WebSocket ws, int code, String reason, boolean remote) {
        Client c = clients.remove(ws);
        if (c != null && c.loggedIn) {
            leave(c);
            update();
        }
    }

    @Override
    public void onError(WebSocket ws, Exception e) {
        System.out.println("Relay error: " + e);
    }

    private static JsonObject msg(String type) {
        JsonObject o = new JsonObject();
        o.addProperty("t", type);
        return o;
    }

    /** A client whose connection is closing misses the message: its onClose follows. */
    private static void send(Client c, JsonObject o) {
        try {
            c.ws.send(o.toString());
        } catch (WebsocketNotConnectedException closing) {
        }
    }

    private static void text(Client c, String type, String text) {
        JsonObject o = msg(type);
        o.addProperty("msg", text);
        send(c, o);
    }

    @Override
    public synchronized void onMessage(WebSocket ws, String text) {
        Client c = clients.get(ws);
        if (c == null) {
            return;
        }
        if (text.equals("ping")) {
            ws.send("pong");
            return;
        }
        try {
            JsonObject m = JsonParser.parseString(text).getAsJsonObject();
            String type = m.get("t").getAsString();
            if (type.equals("hello")) {
                hello(c, m);
            } else if (type.equals("auth")) {
                auth(c, m);
            } else if (!c.loggedIn) {
                text(c, "error", "Log in first");
            } else {
                request(c, type, m);
                update();
            }
        } catch (RuntimeException e) {
            text(c, "error", "Bad request: " + e.getMessage());
        }
    }

    private void hello(Client c, JsonObject m) {
        if (m.get("version").getAsInt() != 3) {
            text(c, "error", "Outdated Lobby Voice: this relay speaks version 3");
            c.ws.close();
            return;
        }
        c.name = m.get("name").getAsString();
        c.uuid = UUID.fromString(m.get("uuid").getAsString());
        byte[] id = new byte[16];
        random.nextBytes(id);
        c.serverId = Base64.getEncoder().encodeToString(id);
        JsonObject challenge = msg("challenge");
        challenge.addProperty("serverId", c.serverId);
        send(c, challenge);
    }

    private void auth(Client c, JsonObject m) {
        String refusal = null;
        if (c.serverId == null) {
            refusal = "Login refused: say hello first";
        } else if (!m.has("key") || !m.has("signature")) {
            refusal = "Login refused: the account has no profile key";
        } else if (m.get("expiresAt").getAsLong() <= System.currentTimeMillis()) {
            refusal = "Login refused: the profile key has expired";
        } else {
            try {
                Signature verifier = Signature.getInstance("SHA256withRSA");
                verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                        new X509EncodedKeySpec(Base64.getDecoder().decode(m.get("key").getAsString()))));
                verifier.update(("RendaVan login " + c.serverId).getBytes(StandardCharsets.UTF_8));
                if (!verifier.verify(Base64.getDecoder().decode(m.get("signature").getAsString()))) {
                    refusal = "Login refused: bad signature";
                }
            } catch (Exception e) {
                refusal = "Login refused: " + e.getMessage();
            }
        }
        if (refusal != null) {
            text(c, "error", refusal);
            c.ws.close();
            return;
        }
        c.loggedIn = true;
        send(c, msg("welcome"));
        send(c, msg("group"));
        send(c, publicGroups());
        update();
    }

    private Client online(UUID uuid) {
        return clients.values().stream().filter(o -> o.loggedIn && o.uuid.equals(uuid)).findFirst().orElse(null);
    }

    private void request(Client c, String type, JsonObject m) {
        Group g = c.group;
        boolean owner = g != null && g.members.get(0) == c;
        switch (type) {
            case "friends" -> {
                Set<UUID> friends = new HashSet<>();
                m.getAsJsonArray("uuids").forEach(u -> friends.add(UUID.fromString(u.getAsString())));
                c.friends = friends;
                c.presence = "";
            }
            case "create_group" -> {
                leave(c);
                String code;
                do {
                    StringBuilder b = new StringBuilder();
                    for (int i = 0; i < 6; i++) {
                        b.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
                    }
                    code = b.toString();
                } while (byCode(code) != null);
                Group created = new Group(code, m.get("public").getAsBoolean());
                groups.add(created);
                join(c, created);
            }
            case "join_code" -> {
                Group target = byCode(m.get("code").getAsString().trim().toUpperCase());
                if (target == null) {
                    text(c, "error", "No group has that code");
                } else if (target != g) {
                    tryJoin(c, target);
                }
            }
            case "set_public" -> {
                if (!owner) {
                    text(c, "error", "Only the group's owner can change that");
                } else {
                    g.isPublic = m.get("public").getAsBoolean();
                    sendGroup(g);
                }
            }
            case "leave" -> leave(c);
            case "invite" -> {
                Client to = online(UUID.fromString(m.get("uuid").getAsString()));
                if (!owner) {
                    text(c, "error", "Only the group's owner can invite");
                } else if (to == null) {
                    text(c, "error", "That player isn't online with Lobby Voice");
                } else {
                    to.invites.put(g.id, c);
                    JsonObject invited = msg("invited");
                    invited.addProperty("group", g.id);
                    invited.addProperty("fromUuid", c.uuid.toString());
                    invited.addProperty("from", c.name);
                    send(to, invited);
                }
            }
            case "accept", "decline" -> {
                String id = m.get("group").getAsString();
                Client inviter = c.invites.remove(id);
                Group target = groups.stream().filter(x -> x.id.equals(id)).findFirst().orElse(null);
                if (inviter == null || target == null) {
                    text(c, "error", "That invite is no longer open");
                } else if (type.equals("accept")) {
                    tryJoin(c, target);
                } else {
                    text(inviter, "info", c.name + " declined your invite");
                }
            }
            case "kick" -> {
                UUID who = UUID.fromString(m.get("uuid").getAsString());
                Client kicked = g == null ? null : g.members.stream().filter(x -> x.uuid.equals(who)).findFirst().orElse(null);
                if (!owner || kicked == null || kicked == c) {
                    text(c, "error", "You can't remove that player");
                } else {
                    leave(kicked);
                    text(kicked, "info", "You were removed from the group");
                }
            }
            default -> text(c, "error", "Unknown request: " + type);
        }
    }

    private Group byCode(String code) {
        return groups.stream().filter(x -> x.code.equals(code)).findFirst().orElse(null);
    }

    private void tryJoin(Client c, Group target) {
        if (target.members.size() >= MAX_MEMBERS) {
            text(c, "error", "That group is full");
        } else {
            leave(c);
            join(c, target);
        }
    }

    private void join(Client c, Group g) {
        g.members.add(c);
        c.group = g;
        c.invites.remove(g.id);
        sendGroup(g);
    }

    /** Takes the client out of its group; the next member becomes owner, an empty group ends. */
    private void leave(Client c) {
        Group g = c.group;
        if (g == null) {
            return;
        }
        g.members.remove(c);
        c.group = null;
        send(c, msg("group"));
        if (g.members.isEmpty()) {
            groups.remove(g);
        } else {
            sendGroup(g);
        }
    }

    private void sendGroup(Group g) {
        JsonObject o = msg("group");
        o.addProperty("id", g.id);
        o.addProperty("owner", g.members.get(0).uuid.toString());
        o.addProperty("code", g.code);
        o.addProperty("public", g.isPublic);
        JsonArray members = new JsonArray();
        for (Client m : g.members) {
            JsonObject member = new JsonObject();
            member.addProperty("uuid", m.uuid.toString());
            member.addProperty("name", m.name);
            members.add(member);
        }
        o.add("members", members);
        g.members.forEach(m -> send(m, o));
    }

    private JsonObject publicGroups() {
        JsonArray list = new JsonArray();
        for (Group g : groups) {
            if (g.isPublic) {
                JsonObject o = new JsonObject();
                o.addProperty("code", g.code);
                o.addProperty("owner", g.members.get(0).name);
                o.addProperty("size", g.members.size());
                o.addProperty("max", MAX_MEMBERS);
                list.add(o);
            }
        }
        JsonObject o = msg("public_groups");
        o.add("groups", list);
        return o;
    }

    /** Pushes the public list and each client's presence where they changed. */
    private void update() {
        JsonObject pub = publicGroups();
        boolean pubChanged = !pub.toString().equals(publicList);
        publicList = pub.toString();
        for (Client c : clients.values()) {
            if (!c.loggedIn) {
                continue;
            }
            if (pubChanged) {
                send(c, pub);
            }
            JsonArray online = new JsonArray();
            for (UUID friend : c.friends) {
                Client f = online(friend);
                if (f != null) {
                    JsonObject o = new JsonObject();
                    o.addProperty("uuid", f.uuid.toString());
                    o.addProperty("name", f.name);
                    o.addProperty("inGroup", f.group != null);
                    online.add(o);
                }
            }
            JsonObject presence = msg("presence");
            presence.add("online", online);
            if (!presence.toString().equals(c.presence)) {
                c.presence = presence.toString();
                send(c, presence);
            }
        }
    }

    @Override
    public synchronized void onMessage(WebSocket ws, ByteBuffer audio) {
        Client c = clients.get(ws);
        if (c == null || !c.loggedIn || c.group == null) {
            return;
        }
        ByteBuffer out = ByteBuffer.allocate(16 + audio.remaining());
        out.putLong(c.uuid.getMostSignificantBits()).putLong(c.uuid.getLeastSignificantBits()).put(audio).flip();
        for (Client m : c.group.members) {
            if (m != c) {
                try {
                    m.ws.send(out.duplicate());
                } catch (WebsocketNotConnectedException closing) {
                    // as in send: the other members still get the batch
                }
            }
        }
    }
}
