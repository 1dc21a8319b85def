// Stand-in for the world the client is in: only whether there is one matters here.
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
