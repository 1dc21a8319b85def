/*
 * Wraps the client's PlayerSocialManager so that callers never have to handle its absence: a
 * missing manager yields an empty list, false, or a completed SERVICE_NOT_AVAILABLE result.
 * friendIds supplies the relay, and hook registers a listener that sends the full id set on every
 * friend-list update. describe turns the result codes of sendRequest into chat text.
 */
package dev.rendavan.client;

import com.mojang.authlib.services.FriendsService;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.social.PlayerSocialManager;

/**
 * Access to the Minecraft player social manager and the data the relay needs:
 * our friends' account ids and a way to send friend requests.
 */
public final class FriendsBridge {
    private FriendsBridge() {
    }

    private static PlayerSocialManager social() {
        return Minecraft.getInstance().getPlayerSocialManager();
    }

    public static List<PlayerSocialManager.PlayerData> friends() {
        PlayerSocialManager social = social();
        // With no social manager, the result is an empty immutable list rather than null.
        return social == null ? List.of() : social.getFriends();
    }

    public static Set<UUID> friendIds() {
        // Collecting into a Set drops duplicate ids.
        return friends().stream().map(PlayerSocialManager.PlayerData::id).collect(Collectors.toSet());
    }

    public static boolean isFriend(UUID id) {
        PlayerSocialManager social = social();
        return social != null && social.isFriend(id);
    }

    public static CompletableFuture<FriendsService.ResultCode> sendRequest(String name) {
        PlayerSocialManager social = social();
        if (social == null) {
            // The future is already completed, so callers chaining thenAccept still get a result
            // and can show describe's message.
            return CompletableFuture.completedFuture(FriendsService.ResultCode.SERVICE_NOT_AVAILABLE);
        }
        return social.sendFriendRequest(name);
    }

    /**
     * Forward friend-list changes to the relay.
     */
    public static void hook(RelayConnection relay) {
        PlayerSocialManager social = social();
        if (social != null) {
            // Each update sends the whole current id set, not a change list. Every call adds
            // another listener.
            social.addFriendListUpdateListener(() -> relay.sendFriends(friendIds()));
        }
    }

    public static String describe(FriendsService.ResultCode code) {
        return switch (code) {
            case SUCCESS -> "Friend request sent!";
            case UNKNOWN_PROFILE -> "No player with that name.";
            case TOO_MANY_REQUESTS -> "Too many requests, try again later.";
            case FORBIDDEN -> "That player doesn't accept friend requests.";
            case UNAUTHORIZED -> "You're not logged in to a Minecraft account.";
            case UPGRADE_NEEDED -> "Minecraft needs an update to use friends.";
            case SERVICE_NOT_AVAILABLE, TEMPORARY_UNAVAILABLE, CONNECTION_ISSUE ->
                    "The friends service is unavailable right now.";
            // Any result code not listed above reaches this message with its enum name.
            default -> "Could not send the friend request (" + code + ").";
        };
    }
}
