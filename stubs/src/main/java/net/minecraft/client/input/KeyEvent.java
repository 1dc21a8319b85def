// Stand-in for Minecraft's key event; key is a USB HID usage id (see InputConstants).
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) implements InputWithModifiers {
}
