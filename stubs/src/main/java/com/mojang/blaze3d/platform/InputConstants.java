// Stand-in for the game's key constants. Codes are USB HID keyboard usage ids (4-29 A-Z, 30-39
// 1-0, 40 Enter, 41 Escape, 42 Backspace, 43 Tab, 44 Space, 57 Caps Lock, 88 keypad Enter);
// isKeyDown reports the keys the stand-in game's "hold" lines hold.
package com.mojang.blaze3d.platform;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;

public final class InputConstants {
    /** The keys held down now. */
    public static final Set<Integer> HELD = ConcurrentHashMap.newKeySet();
    private static final Map<Integer, String> NAMES = Map.of(40, "enter", 41, "escape", 42, "backspace",
            43, "tab", 44, "space", 57, "caps.lock", 88, "keypad.enter");
    private static final String[] MOUSE = {"left", "right", "middle"};

    private InputConstants() {
    }

    public static boolean isKeyDown(int key) {
        return HELD.contains(key);
    }

    /** The key a saved name such as "key.keyboard.v" stands for; an unknown name gives code -1. */
    public static Key getKey(String name) {
        for (Type type : Type.values()) {
            for (int code = 0; code < 232; code++) {
                if (type.getOrCreate(code).getName().equals(name)) {
                    return type.getOrCreate(code);
                }
            }
        }
        return Type.KEYBOARD.getOrCreate(-1);
    }

    public enum Type {
        KEYBOARD, MOUSE;

        public Key getOrCreate(int code) {
            return new Key(this, code);
        }
    }

    public record Key(Type type, int value) {
        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        private String suffix() {
            if (type == Type.MOUSE) {
                return value >= 0 && value < MOUSE.length ? MOUSE[value] : "button" + value;
            }
            if (value >= 4 && value <= 29) {
                return String.valueOf((char) ('a' + value - 4));
            }
            if (value >= 30 && value <= 39) {
                return String.valueOf((value - 29) % 10);
            }
            return value < 0 ? "unknown" : NAMES.getOrDefault(value, String.valueOf(value));
        }

        public String getName() {
            return "key." + type.name().toLowerCase() + "." + suffix();
        }

        /** "V", "Enter", "Caps Lock", "Left Button". */
        public Component getDisplayName() {
            StringBuilder out = new StringBuilder();
            for (String word : suffix().split("\\.")) {
                out.append(out.length() > 0 ? " " : "").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
            return Component.literal(type == Type.MOUSE ? out + " Button" : out.toString());
        }
    }
}
