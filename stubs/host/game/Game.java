// The stand-in game: creates Minecraft, runs the mod's client entrypoints, then takes a player's actions one command
// a line, each followed by one client tick and one rendered frame (see the README for the commands).
package host.game;

import com.mojang.authlib.GameProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;

/**
 * Replays a script one line at a time: each command sends input to the open screen or the chat
 * listener, and one client tick and one recorded frame follow it. Blank lines and lines starting
 * with # are skipped. The client-stopping event fires on quit or at the end of input.
 */
public final class Game {
    private static final Map<String, Integer> KEYS = Map.of(
            "ENTER", 257, "ESCAPE", 256, "BACKSPACE", 259, "PAGE_UP", 266, "PAGE_DOWN", 267);

    private final Minecraft minecraft;
    private GuiGraphicsExtractor frame;
    private int mouseX;
    private int mouseY;

    private Game(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public static void run(String user, List<String> entrypoints, BufferedReader input) throws Exception {
        Game game = new Game(new Minecraft(new User(user)));
        for (String entrypoint : entrypoints) {
            ((ClientModInitializer) Class.forName(entrypoint, true, Game.class.getClassLoader()).getConstructor().newInstance()).onInitializeClient();
        }
        game.render();
        for (String line; (line = input.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            if (line.equals("quit")) {
                break;
            }
            game.command(line);
            game.tick();
            game.render();
        }
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(game.minecraft);
    }

    private void command(String line) throws IOException, InterruptedException {
        String[] words = line.split(" +");
        String rest = line.substring(words[0].length()).strip();
        Screen screen = minecraft.screen;
        switch (words[0]) {
            case "join" -> minecraft.join(rest.equals("singleplayer") ? null : new ServerData(rest, rest));
            case "leave" -> minecraft.leave();
            case "chat" -> minecraft.gui.chatListener().handlePlayerChatMessage(
                    new GameProfile(UUID.nameUUIDFromBytes(words[1].getBytes(StandardCharsets.UTF_8)), words[1]),
                    rest.substring(words[1].length()).strip());
            case "system" -> minecraft.gui.chatListener().handleSystemMessage(Component.literal(rest), false);
            case "actionbar" -> minecraft.gui.chatListener().handleSystemMessage(Component.literal(rest), true);
            case "key" -> key(words);
            case "type" -> rest.chars().forEach(c -> {
                if (minecraft.screen != null) {
                    minecraft.screen.charTyped((char) c);
                }
            });
            case "click", "drag", "release", "scroll" -> {
                int oldX = mouseX;
                int oldY = mouseY;
                mouseX = Integer.parseInt(words[1]);
                mouseY = Integer.parseInt(words[2]);
                MouseButtonEvent event = new MouseButtonEvent(mouseX, mouseY, has(words, "right") ? 1 : 0, modifiers(words));
                if (screen == null) {
                    return;
                }
                switch (words[0]) {
                    case "click" -> screen.mouseClicked(event, has(words, "double"));
                    case "drag" -> screen.mouseDragged(event, mouseX - oldX, mouseY - oldY);
                    case "release" -> screen.mouseReleased(event);
                    default -> screen.mouseScrolled(mouseX, mouseY, 0, Double.parseDouble(words[3]));
                }
            }
            case "tick" -> {
                // Runs N-1 ticks here, 50 ms apart as at the game's 20 ticks a second, because run
                // adds one more after each command: "tick 3" loops for i = 1 and 2, and run's tick
                // makes three.
                for (int i = 1; i < (words.length > 1 ? Integer.parseInt(words[1]) : 1); i++) {
                    tick();
                    Thread.sleep(50);
                }
            }
            case "screen" -> printFrame();
            case "shot" -> Painter.paint(frame, Path.of(words[1]));
            case "clipboard" -> System.out.println("[clipboard] " + minecraft.keyboardHandler.getClipboard());
            default -> System.out.println("unknown command: " + words[0]);
        }
    }

    private static boolean has(String[] words, String flag) {
        return Arrays.asList(words).contains(flag);
    }

    private static int modifiers(String[] words) {
        return (has(words, "shift") ? 1 : 0) | (has(words, "ctrl") ? 2 : 0);
    }

    /** A key by its GLFW name: one letter or digit is its own code. */
    private void key(String[] words) {
        String name = words[1].toUpperCase();
        // One character is its own code, since GLFW numbers letters and digits by their ASCII
        // values: "t" becomes 'T', 84, which is KEY_T.
        int code = name.length() == 1 ? name.charAt(0) : KEYS.getOrDefault(name, -1);
        if (code < 0) {
            System.out.println("unknown key: " + words[1]);
        } else if (minecraft.screen != null) {
            minecraft.screen.keyPressed(new KeyEvent(code, 0, modifiers(words)));
        } else {
            minecraft.options.keyMappings.stream().filter(m -> m.getKey().getValue() == code).forEach(KeyMapping::click);
        }
    }

    private void tick() {
        minecraft.runTasks();
        minecraft.gui.tick();
        while (minecraft.options.keyChat.consumeClick()) {
            if (minecraft.screen == null) {
                minecraft.setScreenAndShow(new ChatScreen(""));
            }
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft);
        if (minecraft.screen != null) {
            minecraft.screen.tick();
        }
    }

    private void render() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        minecraft.gui.hud.getChat().extractRenderState(graphics, minecraft.font, minecraft.gui.getGuiTicks(), mouseX, mouseY,
                ChatComponent.DisplayMode.FOREGROUND, minecraft.screen instanceof ChatScreen);
        if (minecraft.screen != null) {
            minecraft.screen.extractRenderState(graphics, mouseX, mouseY, 0.5f);
        }
        frame = graphics;
    }

    /** The open screen's title, then every text of the frame, top to bottom, with its position. */
    private void printFrame() {
        System.out.println("[screen] " + (minecraft.screen == null ? "none" : minecraft.screen.getTitle().getString()));
        frame.ops().stream()
                .filter(op -> op.text() != null && !op.text().isBlank())
                .sorted(Comparator.comparingInt(GuiGraphicsExtractor.Op::y1).thenComparingInt(GuiGraphicsExtractor.Op::x1))
                .forEach(op -> System.out.println("  " + op.x1() + "," + op.y1() + " " + op.text()));
    }
}
