// Stand-in for Forge's client command registration event.
package net.minecraftforge.client.event;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraftforge.eventbus.api.bus.EventBus;

public record RegisterClientCommandsEvent(CommandDispatcher<Object> getDispatcher) {
    public static final EventBus<RegisterClientCommandsEvent> BUS = new EventBus<>();
}
