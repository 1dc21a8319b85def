// Stand-in for the connection to a server: its online players.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.List;

public class ClientPacketListener {
    private final List<PlayerInfo> players;

    public ClientPacketListener(List<PlayerInfo> players) {
        this.players = List.copyOf(players);
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        return players;
    }
}
