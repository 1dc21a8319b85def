/*
 * Connects Fabric client hooks to the shared RendaVanClient. It installs a Platform that
 * supplies Fabric's config directory and then initialises the client. After that it forwards every
 * end of client tick, every screen initialisation and command registration to the client.
 */
package dev.rendavan.fabric;

import dev.rendavan.client.RendaVanClient;
import dev.rendavan.client.Platform;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.loader.api.FabricLoader;

/** Fabric client entrypoint: wires events to the shared (loader-agnostic) controller. */
public class RendaVanFabric implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        // Installed before init, so the platform is already set when init runs.
        Platform.set(new Platform() {
            @Override public java.nio.file.Path configDir() { return FabricLoader.getInstance().getConfigDir(); }
        });
        RendaVanClient.init();

        ClientTickEvents.END_CLIENT_TICK.register(RendaVanClient::tick);

        // Hands over the screen's widget-list add method, so afterScreenInit can attach widgets to
        // any screen once it is built.
        ScreenEvents.AFTER_INIT.register((mc, screen, w, h) ->
                RendaVanClient.afterScreenInit(screen, Screens.getWidgets(screen)::add));

        ClientCommandRegistrationCallback.EVENT.register((dispatcher, buildCtx) ->
                dispatcher.register(RendaVanClient.command()));
    }
}
