package dev.rendavan;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.Console;
import net.minecraft.client.main.Main;

/** Starts the stand-in game in this JVM and drives it the way typed lines do. */
public final class TestGame {
    public static Minecraft mc;
    public static Path dir;

    private TestGame() {
    }

    /** A game with the mod on the loader, after its first tick; the settings file starts with the given JSON. */
    public static Minecraft boot(String loader, String settings, String... options) throws Exception {
        dir = Files.createTempDirectory("rendavan");
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/rendavan.json"), settings);
        List<String> args = new ArrayList<>(List.of("--loader", loader, "--gameDir", dir.toString()));
        args.addAll(List.of(options));
        mc = Main.boot(args.toArray(String[]::new));
        mc.tick();
        return mc;
    }

    public static Minecraft boot() throws Exception {
        return boot("fabric", "{\"autoConnect\": false}", "--username", "Alex");
    }

    /** Runs a typed line, then a tick. */
    public static void line(String line) {
        Console.run(mc, line);
        mc.tick();
    }

    public static Screen screen() {
        return mc.gui.screen();
    }

    /** What a frame of the open screen draws, texts joined by "|". */
    public static String texts() {
        mc.render();
        return String.join("|", mc.frame.texts);
    }

    public static AbstractWidget widget(String label) {
        return Console.widgets(screen()).stream().filter(w -> Console.label(w).equals(label)).findFirst()
                .orElseThrow(() -> new AssertionError("No widget " + label + " on " + screen().getClass().getSimpleName()));
    }

    /** Ticks the game until the condition holds, for at most 10 seconds, then once more. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            mc.tick();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean(), "timed out");
        mc.tick();
    }

    /** What the game prints while the action runs. */
    public static String output(Runnable action) {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            action.run();
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }

    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
