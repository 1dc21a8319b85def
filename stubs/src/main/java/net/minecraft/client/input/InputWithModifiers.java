// Stand-in for Minecraft's input event with modifier keys.
package net.minecraft.client.input;

public interface InputWithModifiers {
    int modifiers();
}
