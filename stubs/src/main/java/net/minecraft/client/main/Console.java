// Part of the stand-in game: carries out one typed line on the game thread.
//   show | click LABEL [N] | row N | type TEXT | key CODE | esc | hold CODE | release CODE
//   slide PREFIX FRACTION | /COMMAND | suggest /PARTIAL
//   join [--voice none|on|groups|group:NAME] NAME=UUID ... | leave | friend NAME UUID | unfriend NAME
package net.minecraft.client.main;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import de.maxhenkel.voicechat.voice.client.ClientManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;

public final class Console {
    private Console() {
    }

    public static void run(Minecraft mc, String line) {
        String[] words = line.split(" ");
        String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
        Screen screen = mc.gui.screen();
        if (screen == null && line.matches("(click|row|type|key|esc|slide)\\b.*")) {
            System.out.println("No screen is open");
            return;
        }
        switch (words[0]) {
            case "show" -> show(mc);
            case "click" -> click(screen, rest);
            case "row" -> {
                ContainerObjectSelectionList<?> list = list(screen);
                ContainerObjectSelectionList.Entry<?> row = list.children().get(Integer.parseInt(rest) - 1);
                row.mouseClicked(new MouseButtonEvent(row.getContentX() + 1, row.getContentY() + 1, 0, 0), false);
            }
            case "type" -> {
                if (screen != null && screen.getFocused() instanceof EditBox box) {
                    box.setValue(rest);
                } else {
                    System.out.println("No text box has the focus");
                }
            }
            case "key" -> screen.keyPressed(new KeyEvent(Integer.parseInt(rest), 0, 0));
            case "esc" -> screen.keyPressed(new KeyEvent(41, 0, 0));
            case "hold" -> InputConstants.HELD.add(Integer.parseInt(rest));
            case "release" -> InputConstants.HELD.remove(Integer.parseInt(rest));
            case "slide" -> {
                int space = rest.lastIndexOf(' ');
                String prefix = rest.substring(0, space);
                widgets(screen).stream().filter(w -> w instanceof AbstractSliderButton && label(w).startsWith(prefix))
                        .findFirst().ifPresentOrElse(w -> ((AbstractSliderButton) w).setValue(Double.parseDouble(rest.substring(space + 1))),
                                () -> System.out.println("No slider starts with " + prefix));
            }
            case "suggest" -> {
                try {
                    System.out.println("suggestions: " + String.join(", ", mc.commands.getCompletionSuggestions(rest.substring(1), mc.player)));
                } catch (CommandSyntaxException e) {
                    System.out.println("[chat] " + e.getMessage());
                }
            }
            case "join" -> join(mc, words);
            case "leave" -> {
                mc.level = null;
                mc.player = null;
                mc.setConnection(null);
                ClientManager.serverVoice(null);
                mc.gui.setScreen(null);
            }
            case "friend" -> mc.getPlayerSocialManager().setFriend(words[1], UUID.fromString(words[2]));
            case "unfriend" -> mc.getPlayerSocialManager().setFriend(words[1], null);
            default -> {
                if (!line.startsWith("/")) {
                    System.out.println("Unknown line: " + line);
                } else if (mc.level == null) {
                    System.out.println("Commands work in a world only");
                } else {
                    try {
                        mc.commands.execute(line.substring(1), mc.player);
                    } catch (CommandSyntaxException e) {
                        mc.player.sendSystemMessage(net.minecraft.network.chat.Component.literal(e.getMessage()));
                    }
                }
            }
        }
    }

    private static void join(Minecraft mc, String[] words) {
        String voice = "none";
        List<PlayerInfo> players = new ArrayList<>();
        players.add(new PlayerInfo(new GameProfile(mc.getUser().getProfileId(), mc.getUser().getName())));
        for (int i = 1; i < words.length; i++) {
            if (words[i].equals("--voice")) {
                voice = words[++i];
            } else {
                String[] player = words[i].split("=");
                players.add(new PlayerInfo(new GameProfile(UUID.fromString(player[1]), player[0])));
            }
        }
        mc.level = new ClientLevel();
        mc.player = new LocalPlayer();
        mc.setConnection(new ClientPacketListener(players));
        ClientManager.serverVoice(voice);
        mc.gui.setScreen(null);
        System.out.println("Joined a world with " + players.size() + " players, voice: " + voice);
    }

    private static ContainerObjectSelectionList<?> list(Screen screen) {
        for (GuiEventListener child : screen.children()) {
            if (child instanceof ContainerObjectSelectionList<?> list) {
                return list;
            }
        }
        return null;
    }

    /** The screen's widgets, then those of each list row. */
    public static List<AbstractWidget> widgets(Screen screen) {
        List<AbstractWidget> out = new ArrayList<>(screen.renderables());
        ContainerObjectSelectionList<?> list = list(screen);
        if (list != null) {
            list.children().forEach(row -> row.children().forEach(w -> out.add((AbstractWidget) w)));
        }
        return out;
    }

    /** A widget's label: the first line of its message. */
    public static String label(AbstractWidget w) {
        return w.getMessage().getString().split("\n")[0];
    }

    private static void click(Screen screen, String rest) {
        String[] words = rest.split(" ");
        int n = 1;
        String label = rest;
        if (words.length > 1 && words[words.length - 1].matches("\\d+")) {
            n = Integer.parseInt(words[words.length - 1]);
            label = rest.substring(0, rest.lastIndexOf(' '));
        }
        String wanted = label;
        List<AbstractWidget> matches = widgets(screen).stream().filter(w -> label(w).equals(wanted)).toList();
        if (matches.size() < n) {
            System.out.println("No widget labelled " + label);
            return;
        }
        AbstractWidget w = matches.get(n - 1);
        if (w instanceof EditBox) {
            screen.setFocused(w);
        } else if (!w.mouseClicked(new MouseButtonEvent(w.getX(), w.getY(), 0, 0), false)) {
            System.out.println(label + " is inactive");
        }
    }

    private static String describe(AbstractWidget w) {
        String text = w instanceof EditBox box ? "box \"" + label(w) + "\" = \"" + box.getValue() + "\"" : "\"" + label(w) + "\"";
        if (!w.active) {
            text += " [off]";
        }
        if (w.getTooltip() != null && !w.getTooltip().message().getString().equals(label(w))) {
            text += " (tooltip: " + w.getTooltip().message().getString().replace("\n", " / ") + ")";
        }
        return text;
    }

    private static void show(Minecraft mc) {
        Screen screen = mc.gui.screen();
        if (screen == null) {
            System.out.println("screen: none (in a world)");
            return;
        }
        System.out.println("screen: " + screen.getClass().getName() + " \"" + screen.getTitle().getString() + "\"");
        screen.renderables().forEach(w -> System.out.println("  " + describe(w)));
        ContainerObjectSelectionList<?> list = list(screen);
        if (list != null) {
            for (int i = 0; i < list.children().size(); i++) {
                List<String> row = new ArrayList<>();
                list.children().get(i).children().forEach(w -> row.add(describe((AbstractWidget) w)));
                System.out.println("  row " + (i + 1) + ": " + String.join(" ", row));
            }
        }
        mc.render();
        GuiGraphicsExtractor frame = mc.frame;
        System.out.println("  texts: " + String.join(" | ", frame.texts));
        System.out.println("  sprites: " + String.join(" ", frame.sprites));
        System.out.println("  fills: " + String.join(", ", frame.fills));
    }
}
