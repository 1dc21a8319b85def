// Stand-in for Minecraft's ChatFormatting: the colour codes the mod styles text with.
package net.minecraft;

public enum ChatFormatting {
    DARK_GRAY('8'), GRAY('7'), GREEN('a'), RED('c'), YELLOW('e');

    private final char code;

    ChatFormatting(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
