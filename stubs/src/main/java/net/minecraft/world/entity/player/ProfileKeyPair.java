// Stand-in for the account's chat key pair.
package net.minecraft.world.entity.player;

import java.security.PrivateKey;

public record ProfileKeyPair(PrivateKey privateKey, ProfilePublicKey publicKey) {
}
