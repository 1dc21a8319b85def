// Stand-in for Minecraft's text component: plain text, with formatting codes removed by getString.
package net.minecraft.network.chat;

public interface Component {
    /** The text without its section-sign formatting codes. */
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    static MutableComponent empty() {
        return new MutableComponent("");
    }

    static String strip(String text) {
        return text.replaceAll("\u00a7.", "");
    }
}
