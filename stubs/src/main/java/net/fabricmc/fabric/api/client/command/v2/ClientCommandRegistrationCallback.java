// Stand-in for Fabric's client command registration event.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.Event;

public interface ClientCommandRegistrationCallback {
    Event<ClientCommandRegistrationCallback> EVENT = new Event<>();

    /**
     * Fabric's callback takes a CommandDispatcher of FabricClientCommandSource and a
     * CommandBuildContext; this stub types both as Object.
     */
    void register(CommandDispatcher<Object> dispatcher, Object registryAccess);
}
