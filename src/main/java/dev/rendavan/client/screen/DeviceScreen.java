/*
 * Lists the audio devices of one kind, microphone or speaker as chosen at construction, after a
 * first "System Default" row whose device value is the empty string. The device list is taken once
 * in the constructor, so devices that appear later show up only after the screen is reopened. Each
 * row reads the current choice from LobbyConfig to draw its highlight and check icon. Clicking a
 * row writes its device string into the matching config field and saves. VoiceEngine's loops
 * notice the change on their next pass by comparing the config value against the device they
 * opened.
 */
package dev.rendavan.client.screen;

import dev.rendavan.client.AudioDevices;
import dev.rendavan.client.LobbyConfig;
import dev.rendavan.client.SvcBridge;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** Picker for a microphone or speaker. */
public class DeviceScreen extends PanelScreen {
    private static final Identifier DEVICES_TEXTURE =
            Identifier.fromNamespaceAndPath("voicechat", "textures/gui/gui_audio_devices.png");
    private static final Identifier SELECTED = IconButton.icon("device_selected");
    private static final int BG_SELECTED = 0xFF2A2A2A;

    private final boolean microphone;
    private final List<String> devices;

    public DeviceScreen(Screen parent, boolean microphone) {
        super(Component.literal(microphone ? "Select Microphone" : "Select Speaker"), parent);
        this.microphone = microphone;
        this.devices = microphone ? AudioDevices.microphones() : AudioDevices.speakers();
    }

    @Override protected Identifier texture() { return DEVICES_TEXTURE; }

    @Override
    protected List<PanelEntry> entries() {
        List<PanelEntry> entries = new ArrayList<>();
        // The empty string is what gets stored for this row, and selected() compares against it,
        // so this row is highlighted whenever the config holds an empty name.
        entries.add(new DeviceEntry("", "System Default"));
        for (String device : devices) {
            // The raw name goes into the config and is compared for selection; only the label is
            // cleaned for display.
            entries.add(new DeviceEntry(device, SvcBridge.cleanDeviceName(device)));
        }
        return entries;
    }

    @Override protected Component emptyText() {
        return Component.literal("No devices found").withStyle(ChatFormatting.GRAY);
    }

    @Override
    protected void initFooter(int y) {
        addRenderableWidget(Button.builder(Component.literal("Back"), b -> onClose())
                .bounds(this.left + 7, y, 222, 20).build());
    }

    @Override
    protected void drawTitle(GuiGraphicsExtractor g, Component text) {
        // Centres the title on x = left + 118 by shifting it left by half its width.
        g.text(this.font, text, this.left + PANEL_WIDTH / 2 - this.font.width(text) / 2, this.top + 5, TITLE_COLOR, false);
    }

    private String selected() {
        LobbyConfig config = LobbyConfig.get();
        return microphone ? config.microphone : config.speaker;
    }

    private class DeviceEntry extends PanelEntry {
        private final String device;
        private final String name;

        DeviceEntry(String device, String name) {
            this.device = device;
            this.name = name;
        }

        @Override
        public void extractContent(GuiGraphicsExtractor g, int mouseX, int mouseY, boolean hovered, float partialTick) {
            // Exact string match: a stored device that is no longer listed leaves no row
            // highlighted.
            boolean isSelected = selected().equals(device);
            g.fill(getContentX(), getContentY(), getContentRight(), getContentBottom(),
                    isSelected ? BG_SELECTED : hovered ? BG_HOVER : BG);

            int iconY = getContentY() + getContentHeight() / 2 - 8;
            g.blitSprite(RenderPipelines.GUI_TEXTURED,
                    IconButton.icon(microphone ? "microphone" : "speaker"),
                    getContentX() + 4, iconY, 16, 16);
            if (isSelected) {
                g.blitSprite(RenderPipelines.GUI_TEXTURED, SELECTED, getContentX() + 4, iconY, 16, 16);
            }

            // Long device names are scaled down to fit the row.
            int textX = getContentX() + 8 + 16;
            float space = getContentRight() - 4 - textX;
            // Example: 180 px of space and a name 240 px wide give a scale of 0.75; names that fit
            // keep scale 1 and are never enlarged.
            float scale = Math.min(1f, space / minecraft.font.width(name));
            g.pose().pushMatrix();
            // The vertical offset uses the scaled line height, so shrunken text stays centred in
            // the row.
            g.pose().translate(textX, getContentY() + getContentHeight() / 2f - minecraft.font.lineHeight * scale / 2f);
            g.pose().scale(scale, scale);
            g.text(minecraft.font, name, 0, 0, WHITE, false);
            g.pose().popMatrix();
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            LobbyConfig config = LobbyConfig.get();
            if (microphone) {
                config.microphone = device;
            } else {
                config.speaker = device;
            }
            // Any mouse button selects the row; returning true marks the click as handled.
            config.save();
            return true;
        }
    }
}
