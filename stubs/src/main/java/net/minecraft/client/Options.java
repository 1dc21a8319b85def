// Stand-in for Minecraft's options: the key bindings, kept in options.txt in the game directory.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class Options {
    private final Path file;

    public Options(Path gameDir) {
        this.file = gameDir.resolve("options.txt");
    }

    /** Reads the saved bindings of the registered key mappings. */
    public void load() {
        try {
            if (Files.exists(file)) {
                for (String line : Files.readAllLines(file)) {
                    String[] parts = line.split(":", 2);
                    KeyMapping mapping = parts.length == 2 ? KeyMapping.get(parts[0].substring(4)) : null;
                    if (mapping != null) {
                        mapping.setKey(InputConstants.getKey(parts[1]));
                    }
                }
            }
        } catch (IOException e) {
            System.out.println("Could not read " + file + ": " + e);
        }
    }

    public void save() {
        List<String> lines = new ArrayList<>();
        // Only key bindings are written and the file is replaced whole, whereas Minecraft's
        // options.txt also keeps every other game option.
        KeyMapping.ALL.values().forEach(m -> lines.add("key_" + m.getName() + ":" + m.saveString()));
        try {
            Files.write(file, lines);
        } catch (IOException e) {
            System.out.println("Could not save " + file + ": " + e);
        }
    }
}
