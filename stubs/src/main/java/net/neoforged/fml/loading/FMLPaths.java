// Stand-in for NeoForge's paths: the config directory in the game directory.
package net.neoforged.fml.loading;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;

public enum FMLPaths {
    CONFIGDIR;

    public Path get() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("config");
    }
}
