// Stand-in for Minecraft's narratable element; there is no narrator here.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}
