// Stand-in for the account's chat public key: the key, its expiry and Mojang's signature of it.
package net.minecraft.world.entity.player;

import java.security.PublicKey;
import java.time.Instant;

public record ProfilePublicKey(Data data) {
    public record Data(Instant expiresAt, PublicKey key, byte[] keySignature) {
    }
}
