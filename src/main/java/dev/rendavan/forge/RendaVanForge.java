/*
 * Connects the RendaVan client to Forge, and only on the client side. The constructor installs a
 * Platform backed by Forge's config directory, then initialises the client. It then registers
 * listeners that pass each client tick, each screen that has finished initialising and client
 * command registration on to RendaVanClient.
 */
package dev.rendavan.forge;

import dev.rendavan.client.RendaVanClient;
import dev.rendavan.client.Platform;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * RendaVan client entry point on Forge.
 *
 * <p>Only the client side is meaningful — on any other distribution the
 * constructor does nothing.
 */
@Mod("rendavan")
public class RendaVanForge {

    public RendaVanForge() {
        // On a dedicated server it returns before any listener is registered, so the Minecraft
        // client lambdas below are never invoked there.
        if (FMLEnvironment.dist != Dist.CLIENT) return;

        Platform.set(new Platform() {
            // Forge's config path is looked up on every call rather than cached.
            @Override public Path configDir() {
                return FMLPaths.CONFIGDIR.get();
            }
        });

        RendaVanClient.init();

        // Per-tick client update.
        TickEvent.ClientTickEvent.Post.BUS.addListener(event ->
                RendaVanClient.tick(Minecraft.getInstance()));

        // Lets the client add widgets to a screen after it is initialised.
        ScreenEvent.Init.Post.BUS.addListener(event ->
                RendaVanClient.afterScreenInit(event.getScreen(), event::addListener));

        // Client-side commands.
        RegisterClientCommandsEvent.BUS.addListener(event ->
                event.getDispatcher().register(RendaVanClient.command()));
    }
}
