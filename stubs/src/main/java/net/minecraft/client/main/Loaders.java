// Part of the stand-in game: starts the mod as each loader would, and wires that loader's tick,
// screen-init and client-command events into the game. Fabric reads fabric.mod.json's "client"
// entrypoints; Forge sets the client side and constructs the @Mod classes of the classpath roots
// holding META-INF/mods.toml; NeoForge constructs the @Mod classes for the client from the roots
// holding META-INF/neoforge.mods.toml.
package net.minecraft.client.main;

import java.lang.annotation.Annotation;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class Loaders {
    private Loaders() {
    }

    /** Starts the mod on the loader, then fires that loader's command registration. */
    public static void load(String loader, Minecraft mc) throws Exception {
        switch (loader) {
            case "fabric" -> {
                // Only the client entrypoints run here; Fabric Loader itself runs the main
                // entrypoints before them.
                for (ClientModInitializer mod : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)) {
                    mod.onInitializeClient();
                }
                mc.tickEvent = () -> ClientTickEvents.END_CLIENT_TICK.handlers().forEach(h -> h.onEndClientTick(mc));
                mc.screenInitEvent = s -> ScreenEvents.AFTER_INIT.handlers().forEach(h -> h.afterInit(mc, s, s.width, s.height));
                // The second argument is null here, where Fabric passes a command build context.
                ClientCommandRegistrationCallback.EVENT.handlers().forEach(h -> h.register(mc.commands, null));
            }
            case "forge" -> {
                FMLEnvironment.dist = net.minecraftforge.api.distmarker.Dist.CLIENT;
                for (Class<?> mod : annotated(net.minecraftforge.fml.common.Mod.class, loader)) {
                    // Only a public no-argument constructor is used, where Forge can also hand the
                    // mod its loading context.
                    mod.getConstructor().newInstance();
                }
                mc.tickEvent = () -> TickEvent.ClientTickEvent.Post.BUS.post(new TickEvent.ClientTickEvent.Post());
                mc.screenInitEvent = s -> net.minecraftforge.client.event.ScreenEvent.Init.Post.BUS.post(
                        new net.minecraftforge.client.event.ScreenEvent.Init.Post(s));
                net.minecraftforge.client.event.RegisterClientCommandsEvent.BUS.post(
                        new net.minecraftforge.client.event.RegisterClientCommandsEvent(mc.commands));
            }
            case "neoforge" -> {
                for (Class<?> mod : annotated(net.neoforged.fml.common.Mod.class, loader)) {
                    if (Arrays.asList(mod.getAnnotation(net.neoforged.fml.common.Mod.class).dist())
                            .contains(net.neoforged.api.distmarker.Dist.CLIENT)) {
                        // Only a public no-argument constructor is used, where NeoForge can also
                        // pass the mod's event bus, container or side.
                        mod.getConstructor().newInstance();
                    }
                }
                mc.tickEvent = () -> NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
                mc.screenInitEvent = s -> NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ScreenEvent.Init.Post(s));
                NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RegisterClientCommandsEvent(mc.commands));
            }
            default -> throw new IllegalArgumentException("Unknown loader: " + loader);
        }
    }

    /** The classes carrying the annotation in the loader's mod roots (Forge or NeoForge). */
    public static List<Class<?>> annotated(Class<? extends Annotation> annotation, String loader) throws Exception {
        String marker = loader.equals("neoforge") ? "META-INF/neoforge.mods.toml" : "META-INF/mods.toml";
        ClassLoader classLoader = Loaders.class.getClassLoader();
        List<Class<?>> out = new ArrayList<>();
        for (URL url : Collections.list(classLoader.getResources(marker))) {
            String s = url.toString();
            FileSystem jar = s.startsWith("jar:")
                    ? FileSystems.newFileSystem(Path.of(URI.create(s.substring(4, s.indexOf("!/")))), (ClassLoader) null) : null;
            Path root = jar != null ? jar.getPath("/") : Path.of(url.toURI()).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    String name = root.relativize(file).toString().replace('/', '.');
                    if (name.endsWith(".class") && !name.endsWith("module-info.class")) {
                        Class<?> type = Class.forName(name.substring(0, name.length() - 6), false, classLoader);
                        if (type.isAnnotationPresent(annotation)) {
                            out.add(type);
                        }
                    }
                }
            } finally {
                if (jar != null) {
                    jar.close();
                }
            }
        }
        return out;
    }
}
