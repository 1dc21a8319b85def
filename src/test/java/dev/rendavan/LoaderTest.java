/*
 * Checks that each supported mod loader starts the mod, and that a dedicated server registers
 * nothing. The first test sets the Forge distribution to a dedicated server and posts the client
 * command event by hand. The parameterized test then boots a game through each loader in turn. It
 * checks the title-screen button, the /rendavan command, the tick that opens the hub, and the
 * voice chat plugin's Opus codec.
 */
package dev.rendavan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.opus.OpusEncoderMode;

import dev.rendavan.client.RendaVanClient;
import dev.rendavan.client.RendaVanPlugin;
import dev.rendavan.client.screen.IconButton;
import dev.rendavan.client.screen.VoiceChatHubScreen;
import dev.rendavan.forge.RendaVanForge;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Order matters: the dedicated-server check must run before any game is booted in this class.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LoaderTest {

    @Test
    @Order(1)
    void forgeOnADedicatedServerRegistersNothing() {
        // With the distribution set to a dedicated server, constructing the Forge entry point must
        // leave no relay connection.
        FMLEnvironment.dist = net.minecraftforge.api.distmarker.Dist.DEDICATED_SERVER;
        new RendaVanForge();
        CommandDispatcher<Object> dispatcher = new CommandDispatcher<>();
        RegisterClientCommandsEvent.BUS.post(new RegisterClientCommandsEvent(dispatcher));
        assertNull(RendaVanClient.relay());
        // "rendavan" was never registered on this dispatcher, so Brigadier rejects it as unknown.
        assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("rendavan", null));
    }

    @ParameterizedTest
    @Order(2)
    @ValueSource(strings = {"fabric", "forge", "neoforge"})
    void eachLoaderStartsTheMod(String loader) throws Exception {
        Field api = RendaVanPlugin.class.getDeclaredField("api");
        api.setAccessible(true);
        api.set(null, null);
        // Auto-connect is off, so booting does not open a relay connection.
        Minecraft mc = TestGame.boot(loader, "{\"autoConnect\": false}");

        // the screen-init event gave the title screen the mod's button
        assertTrue(mc.gui.screen().renderables().stream().anyMatch(w -> w instanceof IconButton));
        // the command registration and the tick reach the mod: /rendavan opens the hub on the next tick
        mc.level = new net.minecraft.client.multiplayer.ClientLevel();
        // The command only queues the hub screen; it opens after the following tick.
        mc.commands.execute("rendavan", null);
        mc.tick();
        assertInstanceOf(VoiceChatHubScreen.class, mc.gui.screen());

        // Simple Voice Chat initialised the plugin; its Opus codec round-trips a frame
        VoicechatApi voicechat = RendaVanPlugin.api();
        assertNotNull(voicechat);
        // 960 silent samples are encoded to Opus and decoded again, and the decoder must return
        // the same 960 samples.
        byte[] packet = voicechat.createEncoder(OpusEncoderMode.VOIP).encode(new short[960]);
        assertEquals(960, voicechat.createDecoder().decode(packet).length);
    }
}
