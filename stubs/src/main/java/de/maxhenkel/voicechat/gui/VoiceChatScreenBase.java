// Stand-in for Simple Voice Chat's panel screen base: a panel of xSize by ySize, centred.
package de.maxhenkel.voicechat.gui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class VoiceChatScreenBase extends Screen {
    protected int xSize;
    protected int ySize;
    protected int guiLeft;
    protected int guiTop;

    protected VoiceChatScreenBase(Component title, int xSize, int ySize) {
        super(title);
        this.xSize = xSize;
        this.ySize = ySize;
    }

    @Override
    protected void init() {
        // This is set only in init, so width and height must already be known; for example, width
        // 320 and xSize 195 give guiLeft 62.
        guiLeft = (width - xSize) / 2;
        guiTop = (height - ySize) / 2;
    }

    public int getGuiLeft() {
        return guiLeft;
    }

    public int getGuiTop() {
        return guiTop;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        g.text(font, title, guiLeft + 6, guiTop + 6, 0xFF404040, false);
    }
}
