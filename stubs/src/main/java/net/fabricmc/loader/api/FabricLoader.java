// Stand-in for Fabric Loader: the config directory and the entrypoints named in the
// fabric.mod.json files on the classpath.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("config");
    }

    /** Creates each class listed under the entrypoint key. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> out = new ArrayList<>();
        try {
            ClassLoader loader = FabricLoader.class.getClassLoader();
            for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
                JsonObject mod;
                try (InputStreamReader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    mod = JsonParser.parseReader(in).getAsJsonObject();
                }
                JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
                if (entrypoints != null && entrypoints.has(key)) {
                    // Each entry must be a plain class-name string; Fabric also accepts objects
                    // with an adapter and value and Class::member references, and reports failures
                    // as EntrypointException rather than IllegalStateException.
                    for (JsonElement name : entrypoints.getAsJsonArray(key)) {
                        out.add(type.cast(Class.forName(name.getAsString(), true, loader).getConstructor().newInstance()));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not load the " + key + " entrypoints", e);
        }
        return out;
    }
}
