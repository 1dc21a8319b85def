/*
 * Bootstraps the shared voice client on NeoForge clients only, supplying a config-directory
 * bridge, then initializing the shared client and subscribing its tick, screen and command hooks
 * to the event bus.
 */
package dev.rendavan.neoforge;

import dev.rendavan.client.RendaVanClient;
import dev.rendavan.client.Platform;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * NeoForge client entrypoint. Sets up the platform bridge, runs the shared init
 * and wires tick, screen-init and client-command events to the shared client.
 */
@Mod(value = "rendavan", dist = Dist.CLIENT)
public class RendaVanNeoForge {

    public RendaVanNeoForge() {
        // The bridge is set before init so any Platform lookup made during initialization already
        // finds it.
        Platform.set(new Platform() {
            @Override
            public Path configDir() {
                // Resolves to the game's configuration folder as reported by the loader.
                return FMLPaths.CONFIGDIR.get();
            }
        });
        RendaVanClient.init();

        // Post fires once per client tick after the game's own update; the client instance is
        // fetched on each call rather than captured.
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, e -> RendaVanClient.tick(Minecraft.getInstance()));

        // NeoForge lets a listener register child widgets onto the
        // freshly-initialized screen.
        NeoForge.EVENT_BUS.addListener(ScreenEvent.Init.Post.class,
                e -> RendaVanClient.afterScreenInit(e.getScreen(), e::addListener));

        // Client-side commands.
        NeoForge.EVENT_BUS.addListener(RegisterClientCommandsEvent.class,
                e -> e.getDispatcher().register(RendaVanClient.command()));
    }
}
