// Stand-in for the Minecraft client: the account, the world and server the player is in, the
// open screen, and the tick that runs queued tasks, the screen, the loader's tick event and a
// recorded frame. The stand-in game (net.minecraft.client.main.Main) makes and drives it.
package net.minecraft.client;

import com.mojang.brigadier.CommandDispatcher;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.social.PlayerSocialManager;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ProfileKeyPairManager;
import net.minecraft.client.player.LocalPlayer;

public class Minecraft {
    private static Minecraft instance;
    public final File gameDirectory;
    public final Gui gui = new Gui(this);
    public final Font font = new Font();
    public final Options options;
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public ClientLevel level;
    public LocalPlayer player;
    /** The client command tree the loader's registration event fills. */
    public final CommandDispatcher<Object> commands = new CommandDispatcher<>();
    /** The loader's end-of-tick and screen-init events, set when the loader starts the mod. */
    public Runnable tickEvent = () -> {
    };
    public Consumer<Screen> screenInitEvent = screen -> {
    };
    /** What the last frame drew. */
    public volatile GuiGraphicsExtractor frame = new GuiGraphicsExtractor();
    private final User user;
    private final ProfileKeyPairManager keyPairManager;
    private final PlayerSocialManager socialManager;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    /** Typed lines waiting; one runs each tick, after the tasks. */
    public final Queue<Runnable> input = new ConcurrentLinkedQueue<>();
    private ClientPacketListener connection;

    public Minecraft(File gameDirectory, User user, boolean offline) {
        this.gameDirectory = gameDirectory;
        this.user = user;
        this.options = new Options(gameDirectory.toPath());
        this.keyPairManager = new ProfileKeyPairManager(offline);
        this.socialManager = new PlayerSocialManager(offline);
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public User getUser() {
        return user;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    public ProfileKeyPairManager getProfileKeyPairManager() {
        return keyPairManager;
    }

    public PlayerSocialManager getPlayerSocialManager() {
        return socialManager;
    }

    /** Queues a task for the next tick on the game thread. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** One game tick: tasks, a typed line, the screen's tick, the loader's tick event, then a frame. */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            run(task);
        }
        Runnable line = input.poll();
        if (line != null) {
            run(line);
        }
        if (gui.screen() != null) {
            gui.screen().tick();
        }
        tickEvent.run();
        render();
    }

    private static void run(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            e.printStackTrace(System.out);
        }
    }

    /** Records a frame of the open screen. */
    public void render() {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor();
        if (gui.screen() != null) {
            gui.screen().extractRenderState(g, -1, -1, 0);
        }
        frame = g;
    }
}
