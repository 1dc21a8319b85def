// Stand-in for Minecraft's friends list: friends come and go by the stand-in game's "friend" and
// "unfriend" lines. A friend request answers later, off the game thread: UNAUTHORIZED when
// offline, UNKNOWN_PROFILE for a name no known player has, else SUCCESS.
package net.minecraft.client.gui.screens.social;

import com.mojang.authlib.services.FriendsService;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;

public class PlayerSocialManager {
    private final Map<UUID, PlayerData> friends = new ConcurrentHashMap<>();
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    private final boolean offline;

    public PlayerSocialManager(boolean offline) {
        this.offline = offline;
    }

    public record PlayerData(UUID id, String name) {
    }

    public List<PlayerData> getFriends() {
        return List.copyOf(friends.values());
    }

    public boolean isFriend(UUID id) {
        return friends.containsKey(id);
    }

    public void addFriendListUpdateListener(Runnable listener) {
        listeners.add(listener);
    }

    /** Adds (name and id) or, with a null id, removes a friend, and tells the listeners. */
    public void setFriend(String name, UUID id) {
        friends.values().removeIf(f -> f.name().equalsIgnoreCase(name));
        if (id != null) {
            friends.put(id, new PlayerData(id, name));
        }
        listeners.forEach(Runnable::run);
    }

    public CompletableFuture<FriendsService.ResultCode> sendFriendRequest(String name) {
        return CompletableFuture.supplyAsync(() -> {
            if (offline) {
                return FriendsService.ResultCode.UNAUTHORIZED;
            }
            boolean known = friends.values().stream().anyMatch(f -> f.name().equalsIgnoreCase(name))
                    || (Minecraft.getInstance().getConnection() != null && Minecraft.getInstance().getConnection()
                    .getOnlinePlayers().stream().anyMatch(p -> p.getProfile().name().equalsIgnoreCase(name)));
            return known ? FriendsService.ResultCode.SUCCESS : FriendsService.ResultCode.UNKNOWN_PROFILE;
        }, CompletableFuture.delayedExecutor(100, TimeUnit.MILLISECONDS));
    }
}
