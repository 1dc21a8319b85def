// Stand-in for Minecraft's narration output: collects the texts a widget would have read out.
package net.minecraft.client.gui.narration;

import java.util.ArrayList;
import java.util.List;

public class NarrationElementOutput {
    public final List<String> texts = new ArrayList<>();

    public void add(String text) {
        texts.add(text);
    }
}
