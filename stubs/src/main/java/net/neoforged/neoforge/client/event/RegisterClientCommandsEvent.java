// Stand-in for NeoForge's client command registration event.
package net.neoforged.neoforge.client.event;

import com.mojang.brigadier.CommandDispatcher;

import net.neoforged.bus.api.Event;

/**
 * Unlike NeoForge's event, this carries no command build context.
 */
public class RegisterClientCommandsEvent extends Event {
    private final CommandDispatcher<Object> dispatcher;

    public RegisterClientCommandsEvent(CommandDispatcher<Object> dispatcher) {
        this.dispatcher = dispatcher;
    }

    public CommandDispatcher<Object> getDispatcher() {
        return dispatcher;
    }
}
