// Stand-in for the account's key pair service: an RSA pair made at start, valid for two days,
// with a stand-in Mojang signature; none for an offline account.
package net.minecraft.client.multiplayer;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.ProfileKeyPair;
import net.minecraft.world.entity.player.ProfilePublicKey;

public class ProfileKeyPairManager {
    private final Optional<ProfileKeyPair> pair;

    public ProfileKeyPairManager(boolean offline) {
        if (offline) {
            pair = Optional.empty();
            return;
        }
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair keys = generator.generateKeyPair();
            pair = Optional.of(new ProfileKeyPair(keys.getPrivate(), new ProfilePublicKey(new ProfilePublicKey.Data(
                    Instant.now().plus(Duration.ofDays(2)), keys.getPublic(),
                    "stand-in key signature".getBytes(StandardCharsets.UTF_8)))));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public CompletableFuture<Optional<ProfileKeyPair>> prepareKeyPair() {
        // Gives the pair made at construction on every call and never renews it, where the game's
        // manager fetches and refreshes it from Mojang.
        return CompletableFuture.completedFuture(pair);
    }
}
