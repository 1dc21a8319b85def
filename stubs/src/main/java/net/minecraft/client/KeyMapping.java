// Stand-in for Minecraft's key bindings: a registry by name, each with its bound key.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class KeyMapping {
    static final Map<String, KeyMapping> ALL = new ConcurrentHashMap<>();
    private final String name;
    private InputConstants.Key key;

    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
        this.key = InputConstants.Type.KEYBOARD.getOrCreate(keyCode);
        ALL.put(name, this);
    }

    public static KeyMapping get(String name) {
        return ALL.get(name);
    }

    /** Rebuilds the key lookup; this stand-in looks keys up by name, so there is nothing to do. */
    public static void resetMapping() {
    }

    public String getName() {
        return name;
    }

    public String saveString() {
        return key.getName();
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }
}
