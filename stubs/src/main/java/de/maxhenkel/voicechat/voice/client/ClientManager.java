// Stand-in for Simple Voice Chat's client manager: the voice connection to the server the player
// is on, as the stand-in game's "join --voice" sets it: none, on, groups, or in group NAME.
package de.maxhenkel.voicechat.voice.client;

import java.util.UUID;

public final class ClientManager {
    private static volatile Client client;
    private static final PlayerStateManager STATES = new PlayerStateManager();

    private ClientManager() {
    }

    /** Sets the server's voice from a "--voice" value; null when leaving the world. */
    public static void serverVoice(String voice) {
        STATES.group = voice != null && voice.startsWith("group:") ? new ClientGroup(UUID.randomUUID(), voice.substring(6)) : null;
        client = voice == null ? null : new Client(voice.equals("none") ? null
                : new Connection(new Data(voice.equals("groups") || STATES.group != null)));
    }

    public static Client getClient() {
        return client;
    }

    public static PlayerStateManager getPlayerStateManager() {
        return STATES;
    }

    public record Client(Connection getConnection) {
    }

    public record Connection(Data getData) {
    }

    public record Data(boolean groupsEnabled) {
    }

    public record ClientGroup(UUID id, String name) {
    }

    public static class PlayerStateManager {
        private volatile ClientGroup group;

        public ClientGroup getGroup() {
            return group;
        }
    }
}
