/*
 * Tests how the mod's LobbyConfig and Simple Voice Chat's client config are kept in step, along
 * with the tabs the mod adds to Simple Voice Chat screens and the reasons openServerGroups gives.
 * One game is booted once for the whole class, and every test works on the config objects that
 * game holds, so values set in one test stay for the next. pullFromSvc copies Simple Voice Chat's
 * values into LobbyConfig and converts their units on the way, while save writes them back. The
 * tabs helper opens a screen at a chosen height and collects the widgets the mod's after-init hook
 * adds.
 */
package dev.rendavan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;

import de.maxhenkel.voicechat.VoicechatClient;
import de.maxhenkel.voicechat.gui.VoiceChatScreen;
import de.maxhenkel.voicechat.gui.group.GroupScreen;
import de.maxhenkel.voicechat.gui.group.JoinGroupScreen;

import dev.rendavan.client.LobbyConfig;
import dev.rendavan.client.RendaVanClient;
import dev.rendavan.client.SvcBridge;
import dev.rendavan.client.screen.LobbyScreen;
import dev.rendavan.client.screen.VoiceChatHubScreen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.components.AbstractWidget;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Settings, screens and tabs shared with Simple Voice Chat. */
class SvcBridgeTest {
    /**
     * Simple Voice Chat's client config, read once after the game has booted and shared by every
     * test.
     */
    private static VoicechatClient.ClientConfig svc;

    @BeforeAll
    static void start() throws Exception {
        TestGame.boot();
        svc = VoicechatClient.CLIENT_CONFIG;
    }

    @Test
    void pullFromSvcConvertsSvcsUnits() {
        svc.microphoneActivationType.set(VoicechatClient.MicrophoneActivationType.VOICE);
        svc.voiceActivationThreshold.set(-40.6);
        svc.voiceChatVolume.set(0.75);
        svc.microphoneGain.set(5.4);
        svc.microphone.set("OpenAL Soft on Stand-in Microphone B");
        svc.muted.set(true);
        svc.disabled.set(true);
        // Mouse button 0 is a mouse key, so pullFromSvc must reject it as a push-to-talk key.
        KeyMapping.get("key.push_to_talk").setKey(InputConstants.Type.MOUSE.getOrCreate(0));
        LobbyConfig config = LobbyConfig.get();
        config.pullFromSvc();

        assertEquals(LobbyConfig.VoiceMode.VOICE_ACTIVATION, config.voiceMode);
        // -40.6 is rounded to the nearest whole number, giving -41; cutting off the fraction would
        // give -40.
        assertEquals(-41, config.activationThreshold);
        // Simple Voice Chat stores volume as a fraction, and LobbyConfig stores it as a
        // percentage: 0.75 becomes 75.
        assertEquals(75, config.outputVolume);
        assertEquals(5, config.micGainDb);
        assertEquals("OpenAL Soft on Stand-in Microphone B", config.microphone);
        assertTrue(config.muted);
        // Simple Voice Chat's disabled flag is read as deafened.
        assertTrue(config.deafened);
        assertEquals(-1, config.pushToTalkKey, "a mouse button is no usable key");

        // written back: an unusable key leaves the mapping alone
        config.outputVolume = 150;
        config.voiceMode = LobbyConfig.VoiceMode.PUSH_TO_TALK;
        config.deafened = false;
        config.save();
        // On the way back, 150 percent becomes the fraction 1.5.
        assertEquals(1.5, svc.voiceChatVolume.get());
        assertEquals(VoicechatClient.MicrophoneActivationType.PTT, svc.microphoneActivationType.get());
        assertFalse(svc.disabled.get());
        // The mapping still holds the mouse button set above, because -1 is never written back.
        assertEquals("key.mouse.left", KeyMapping.get("key.push_to_talk").saveString());

        // Code 30 is the key for the digit 1; codes 30 to 39 cover 1 through 9 and then 0.
        config.pushToTalkKey = 30;
        config.save();
        assertEquals("key.keyboard.1", KeyMapping.get("key.push_to_talk").saveString());
    }

    @Test
    void anUnchangedSnapshotWritesNothing() throws Exception {
        LobbyConfig config = LobbyConfig.get();
        // This first save writes whatever differs from Simple Voice Chat. After the file is
        // deleted, neither the second save nor the pull has anything new to write, so neither may
        // create the file again.
        config.save();
        Path file = TestGame.dir.resolve("config/voicechat/voicechat-client.properties");
        Files.deleteIfExists(file);
        config.save();
        config.pullFromSvc();
        assertFalse(Files.exists(file));
    }

    /**
     * Opens the screen 427 wide at the given height, then runs the mod's post-init hook. The
     * hook's added widgets are collected in the order it adds them, so index 0 is the Lobby Voice
     * tab and index 1 is the server tab.
     */
    private static List<AbstractWidget> tabs(net.minecraft.client.gui.screens.Screen screen, int height) {
        screen.init(TestGame.mc, 427, height);
        List<AbstractWidget> added = new ArrayList<>();
        RendaVanClient.afterScreenInit(screen, added::add);
        return added;
    }

    @Test
    void svcPanelsGetTheTabPairWhereThereIsRoom() {
        List<AbstractWidget> tabs = tabs(new VoiceChatScreen(), 240);
        assertEquals(2, tabs.size());
        // a 195 wide panel at (116, 82): two 96 wide tabs 22 px above it, at its two ends
        assertEquals(List.of(116, 60, 96), List.of(tabs.get(0).getX(), tabs.get(0).getY(), tabs.get(0).getWidth()));
        // The second tab is right-aligned: 116 + 195 - 96 = 215.
        assertEquals(116 + 195 - 96, tabs.get(1).getX());
        assertEquals("Server Voice", tabs.get(1).getMessage().getString());
        assertFalse(tabs.get(1).active);
        // On the group-joining screen, the second tab is labelled for groups instead of voice.
        assertEquals("Server Groups", tabs(new JoinGroupScreen(), 240).get(1).getMessage().getString());
        // 21 px from the top is too near; 22 is enough
        assertTrue(tabs(new VoiceChatScreen(), 118).isEmpty());
        // Heights 118 and 120 fall on either side of that limit.
        assertEquals(2, tabs(new VoiceChatScreen(), 120).size());

        // the Lobby Voice tab opens the hub, or the lobby from a group screen
        tabs(new VoiceChatScreen(), 240).get(0).mouseClicked(new net.minecraft.client.input.MouseButtonEvent(117, 61, 0, 0), false);
        assertInstanceOf(VoiceChatHubScreen.class, TestGame.screen());
        tabs(new JoinGroupScreen(), 240).get(0).mouseClicked(new net.minecraft.client.input.MouseButtonEvent(117, 38, 0, 0), false);
        assertInstanceOf(LobbyScreen.class, TestGame.screen());
    }

    @Test
    void openServerGroupsSaysWhyNot() {
        TestGame.line("leave");
        assertEquals("Join a server with Simple Voice Chat to see its groups", SvcBridge.openServerGroups());
        TestGame.line("join --voice none");
        assertEquals("Simple Voice Chat isn't connected on this server", SvcBridge.openServerGroups());
        TestGame.line("join --voice on");
        assertEquals("This server has groups turned off", SvcBridge.openServerGroups());
        TestGame.line("join --voice groups");
        assertNull(SvcBridge.openServerGroups());
        assertInstanceOf(JoinGroupScreen.class, TestGame.screen());
        TestGame.line("join --voice group:Team");
        assertNull(SvcBridge.openServerGroups());
        assertInstanceOf(GroupScreen.class, TestGame.screen());
        assertEquals("Group Team", TestGame.screen().getTitle().getString());
    }
}
