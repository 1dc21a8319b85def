// The stand-in game, in place of Minecraft's launcher. Options: --loader fabric|forge|neoforge,
// --username NAME, --uuid UUID, --gameDir DIR (config in DIR/config), --offline. It starts the mod
// as the loader would, lets Simple Voice Chat's stand-in find its plugin, fires the command
// registration, shows the title screen and runs 20 ticks a second on one game thread, taking one
// typed line from standard input at a time (see Console). "quit" or the end of input exits.
package net.minecraft.client.main;

import de.maxhenkel.voicechat.VoicechatClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.screens.TitleScreen;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        Minecraft mc = boot(args);
        Thread game = new Thread(() -> {
            while (true) {
                long next = System.nanoTime() + 50_000_000L;
                mc.tick();
                long wait = next - System.nanoTime();
                if (wait > 0) {
                    try {
                        Thread.sleep(wait / 1_000_000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "Game");
        game.setDaemon(true);
        game.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String typed = line.trim().startsWith("suggest ") ? line.stripLeading() : line.trim();
            if (typed.equals("quit")) {
                break;
            } else if (typed.startsWith("wait ")) {
                Thread.sleep((long) (Double.parseDouble(typed.substring(5)) * 1000));
            } else if (!typed.isEmpty() && !typed.startsWith("#")) {
                mc.input.add(() -> Console.run(mc, typed));
            }
        }
        CountDownLatch done = new CountDownLatch(1);
        mc.input.add(done::countDown);
        done.await(60, TimeUnit.SECONDS);
        System.exit(0);
    }

    /** Makes the client, starts the mod on its loader and shows the title screen. */
    public static Minecraft boot(String... args) throws Exception {
        String loader = "fabric";
        String name = "Player";
        String uuid = null;
        Path gameDir = Path.of(".");
        boolean offline = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--loader" -> loader = args[++i];
                case "--username" -> name = args[++i];
                case "--uuid" -> uuid = args[++i];
                case "--gameDir" -> gameDir = Path.of(args[++i]);
                case "--offline" -> offline = true;
                default -> throw new IllegalArgumentException("Unknown option: " + args[i]);
            }
        }
        Files.createDirectories(gameDir.resolve("config"));
        UUID id = uuid != null ? UUID.fromString(uuid)
                : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Minecraft mc = new Minecraft(gameDir.toFile(), new User(name, id), offline);
        Loaders.load(loader, mc);
        VoicechatClient.start(gameDir.resolve("config"), loader);
        mc.options.load();
        mc.gui.setScreen(new TitleScreen());
        System.out.println("Started " + name + " (" + id + ") on " + loader);
        return mc;
    }
}
