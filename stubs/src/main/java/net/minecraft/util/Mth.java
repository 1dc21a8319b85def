// Stand-in for Minecraft's math helpers: the one the mod calls.
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    public static int ceil(float value) {
        return (int) Math.ceil(value);
    }
}
