/*
 * Builds a settings sheet in init() whose widgets write straight into the shared LobbyConfig and
 * save it on every change. Several toggles call rebuildWidgets() so their labels, and the row that
 * depends on the activation method, are built again from the config. waitingForKey and the address
 * box live on the instance, so they survive those rebuilds. Push to talk capture works by setting
 * waitingForKey and letting keyPressed take the next key. When the screen is removed it stops the
 * microphone test and reconnects the relay if the address differs from the one in use when the
 * screen opened.
 */
package dev.rendavan.client.screen;

import com.mojang.blaze3d.platform.InputConstants;

import dev.rendavan.client.LobbyConfig;
import dev.rendavan.client.RendaVanClient;
import dev.rendavan.client.MicTester;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * The lobby's settings: speaker volume, microphone gain, the microphone test, the
 * activation method with its push to talk key or threshold, and the relay options.
 */
public class LobbySettingsScreen extends Screen {
    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("voicechat", "textures/gui/gui_voicechat_settings.png");
    private static final int X_SIZE = 248;
    private static final int TEXTURE_HEIGHT = 219;
    private static final int ROWS = 8;
    /**
     * The texture is 219 tall but only 198 is shown: the body is cut at 194 and the texture's last
     * 4 rows are drawn as the bottom edge.
     */
    private static final int Y_SIZE = 198;
    private static final int EDGE = 4;                    // the sheet's bottom edge height
    private static final Component TITLE = Component.literal("Voice Chat Settings");
    /**
     * Vertical step between rows: a 20-pixel widget plus a 1-pixel gap.
     */
    private static final int ROW = 21;

    private final Screen parent;
    private final LobbyConfig config = LobbyConfig.get();
    /**
     * The address the relay is taken to be using; save() compares against it to decide whether to
     * reconnect.
     */
    private String connectedAddress = config.relayAddress;
    private EditBox address;
    private boolean waitingForKey;
    private int left;
    private int top;

    public LobbySettingsScreen(Screen parent) {
        super(TITLE);
        this.parent = parent;
    }

    /**
     * Display name of a key code, or "Not bound" when no key is set.
     */
    public static String keyName(int key) {
        // Zero and negative codes both mean no binding.
        if (key <= 0) return "Not bound";
        return InputConstants.Type.KEYBOARD.getOrCreate(key).getDisplayName().getString();
    }

    @Override
    protected void init() {
        left = (width - X_SIZE) / 2;
        top = (height - Y_SIZE) / 2;
        int x = left + 10;
        int w = X_SIZE - 20;
        // Eight rows from top + 20 at 21 pixels each put the last one at top + 167, ending at top
        // + 187, inside the 198-tall sheet.
        int y = top + 20;  // below the title

        // Volume runs from 0 to 200 percent, and every slider change is saved at once.
        addRenderableWidget(new ValueSlider(x, y, w, 0, 200, config.outputVolume,
                v -> "Voice Chat Volume: " + v + "%", v -> {
            config.outputVolume = v;
            config.save();
        }));
        y += ROW;
        addRenderableWidget(new ValueSlider(x, y, w, -10, 20, config.micGainDb,
                v -> "Microphone Gain: " + (v > 0 ? "+" : "") + v + " dB", v -> {
            config.micGainDb = v;
            config.save();
        }));
        y += ROW;
        // The test icon takes the left 20 pixels of this row, which is why the activation button
        // is shifted 21 pixels and made 21 narrower.
        addRenderableWidget(new IconButton(x, y, IconButton.icon("microphone_button"),
                () -> !MicTester.isRunning(), Component.literal("Test microphone (you'll hear yourself)"), MicTester::toggle));
        // ptt is a snapshot taken at build time; the toggle flips from it and then rebuilds, so
        // the label and the next row follow the new mode.
        boolean ptt = config.voiceMode == LobbyConfig.VoiceMode.PUSH_TO_TALK;
        addRenderableWidget(Button.builder(Component.literal("Activation Method: " + (ptt ? "Push to Talk" : "Voice")), b -> {
            config.voiceMode = ptt ? LobbyConfig.VoiceMode.VOICE_ACTIVATION : LobbyConfig.VoiceMode.PUSH_TO_TALK;
            config.save();
            rebuildWidgets();
        }).bounds(x + 21, y, w - 21, 20)
                .tooltip(Tooltip.create(Component.literal("Shared with Simple Voice Chat: changing it here changes it there too")))
                .build());
        y += ROW;
        if (ptt) {
            // While waiting, the label asks for a key instead of showing the current binding.
            String key = waitingForKey ? "> press a key <" : keyName(config.pushToTalkKey);
            addRenderableWidget(Button.builder(Component.literal("Push to Talk: " + key), b -> {
                waitingForKey = true;
                rebuildWidgets();
            }).bounds(x, y, w, 20)
                    .tooltip(Tooltip.create(Component.literal("Click, then press the key you want to hold while talking. This is Simple Voice Chat's push to talk key too.")))
                    .build());
        } else {
            // While the microphone test runs, the slider shows the live level.
            addRenderableWidget(new ActivationSlider(x, y, w));
        }
        y += ROW;
        // Each toggle flips the flag, saves it and rebuilds, since the label text is fixed when
        // the button is built.
        addRenderableWidget(Button.builder(Component.literal("Keep Talking In Worlds: " + (config.activeInWorlds ? "ON" : "OFF")), b -> {
            config.activeInWorlds = !config.activeInWorlds;
            config.save();
            rebuildWidgets();
        }).bounds(x, y, w, 20)
                .tooltip(Tooltip.create(Component.literal("Keep lobby voice running while you're in a world or on a server")))
                .build());
        y += ROW;
        // A rebuild keeps the box's raw text, including any spaces that were trimmed away before
        // saving, instead of reloading the config.
        String typed = address != null ? address.getValue() : config.relayAddress;
        address = new EditBox(font, x + 1, y + 1, w - 2, 18, Component.literal("Relay address"));
        address.setMaxLength(128);
        address.setValue(typed);
        address.setHint(Component.literal("Relay address"));
        address.setTooltip(Tooltip.create(Component.literal("WebSocket address of the relay. Leave the default unless you run your own.")));
        address.setResponder(value -> {
            // Saved trimmed on every edit, but the reconnect waits for save() when the screen is
            // removed, so typing never reconnects per character.
            config.relayAddress = value.trim();
            config.save();
        });
        addRenderableWidget(address);
        y += ROW;
        addRenderableWidget(Button.builder(Component.literal("Auto Connect: " + (config.autoConnect ? "ON" : "OFF")), b -> {
            config.autoConnect = !config.autoConnect;
            config.save();
            rebuildWidgets();
        }).bounds(x, y, w / 2 - 1, 20)
                .tooltip(Tooltip.create(Component.literal("Connect to the relay when the game starts"))).build());
        // Goes through the box, so at the latest save() stores this value when the screen is
        // removed.
        addRenderableWidget(Button.builder(Component.literal("Default Relay"), b -> address.setValue(LobbyConfig.DEFAULT_RELAY))
                .bounds(x + w / 2 + 1, y, w / 2 - 1, 20)
                .tooltip(Tooltip.create(Component.literal("Go back to the public Lobby Voice relay"))).build());
        y += ROW;
        // Passes this screen so the device picker can return here; the flag is true from Select
        // Microphone and false from Select Speaker.
        addRenderableWidget(Button.builder(Component.literal("Select Microphone"), b -> minecraft.gui.setScreen(new DeviceScreen(this, true)))
                .bounds(x, y, w / 2 - 1, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Select Speaker"), b -> minecraft.gui.setScreen(new DeviceScreen(this, false)))
                .bounds(x + w / 2 + 1, y, w / 2 - 1, 20).build());
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // While waiting, the next key press is taken whatever it is and never reaches
        // super.keyPressed.
        if (waitingForKey) {
            waitingForKey = false;
            // Key code 41 ends the wait without changing the stored binding; any other code
            // becomes the push to talk key.
            if (event.key() != 41) {
                config.pushToTalkKey = event.key();
                config.save();
            }
            rebuildWidgets();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // The sheet's body, then its bottom edge.
        g.blit(RenderPipelines.GUI_TEXTURED, TEXTURE, left, top, 0, 0, X_SIZE, Y_SIZE - EDGE, 256, 256);
        // Source y 219 - 4 = 215 takes the texture's last 4 rows and draws them at top + 194,
        // closing the sheet at its shortened height.
        g.blit(RenderPipelines.GUI_TEXTURED, TEXTURE, left, top + Y_SIZE - EDGE, 0, TEXTURE_HEIGHT - EDGE, X_SIZE, EDGE, 256, 256);
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        g.text(font, TITLE, left + (X_SIZE - font.width(TITLE)) / 2, top + 7, 0xFF404040, false);
    }

    private void save() {
        config.relayAddress = address.getValue().trim();
        config.save();
        // connectedAddress is updated before the reconnect, so a later save with the same address
        // does nothing.
        if (!config.relayAddress.equals(connectedAddress)) {
            connectedAddress = config.relayAddress;
            RendaVanClient.relay().reconnect();
        }
    }

    @Override
    public void removed() {
        // removed() runs whenever another screen replaces this one, including the device pickers,
        // so the test stops and the address is applied then too.
        MicTester.stop();
        save();
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    /** Voice activation threshold: the mic test's level drawn under the knob. */
    private class ActivationSlider extends ValueSlider {
        ActivationSlider(int x, int y, int width) {
            // The range of -60 to 0 dB is the same span the level bar below is drawn over.
            super(x, y, width, -60, 0, config.activationThreshold,
                    v -> "Voice Activation: " + v + " dB",
                    v -> {
                        config.activationThreshold = v;
                        config.save();
                    });
            setTooltip(Tooltip.create(Component.literal("Turn on the microphone test to see your level")));
        }

        @Override
        public void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
            super.extractWidgetRenderState(g, mouseX, mouseY, partialTick);
            if (MicTester.isRunning()) {
                // The level is clamped into the slider's range; for example, -30 dB on a 100-wide
                // slider fills (30 / 60) * 98 = 49 pixels.
                double level = Math.max(-60.0, Math.min(0.0, MicTester.level()));
                int fill = (int) ((level + 60.0) / 60.0 * (getWidth() - 2));
                // The colour shows whether the current level is at or above the threshold, and so
                // would count as speech.
                int color = level >= config.activationThreshold ? 0x8055FF55 : 0x80FFAA00;
                // A 3-pixel strip along the bottom, inset 1 pixel from each side of the slider.
                g.fill(getX() + 1, getY() + getHeight() - 4, getX() + 1 + fill, getY() + getHeight() - 1, color);
            }
        }
    }
}
