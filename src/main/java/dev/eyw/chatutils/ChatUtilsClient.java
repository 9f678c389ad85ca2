/*
 * Wires the chat utilities into the client: startup loads the config, compiles the hide filter,
 * picks the timestamp format and registers three key mappings. Each incoming chat or system line
 * is recorded to history and the log, checked for pings, and hidden from the GUI when the filter
 * says so. A tick handler turns key presses into screen openings or a copy of the last line. The
 * config must be loaded before anything reads it, and the static time formatter is shared by
 * logging and copying.
 */
package dev.eyw.chatutils;

import com.mojang.blaze3d.platform.InputConstants;

import dev.eyw.chatutils.screen.ChatHistoryScreen;
import dev.eyw.chatutils.screen.QuickMessageScreen;

import java.time.Instant;
import java.time.format.DateTimeFormatter;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatUtilsClient implements ClientModInitializer {
    public static final String MOD_ID = "chatutils";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /** The vanilla "Multiplayer" keybind category. */
    private static final String KEY_CATEGORY = "key.categories.multiplayer";

    public static KeyMapping openHistoryKey;
    public static KeyMapping copyLastKey;
    public static KeyMapping quickMessagesKey;

    /**
     * Fallback pattern, used until refreshTimeFormatter replaces it from the config.
     */
    private static DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss");

    @Override
    public void onInitializeClient() {
        // Must run first: rebuild reads hidePatterns and refreshTimeFormatter reads timeFormat
        // from the loaded config.
        ChatUtilsConfig.load();
        MessageFilter.rebuild();
        refreshTimeFormatter();

        openHistoryKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.chatutils.open_history", InputConstants.Type.KEYSYM,
                InputConstants.KEY_H, KeyMapping.Category.MULTIPLAYER));
        // Bound to no key by default, so copying only works once the user assigns a key.
        copyLastKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.chatutils.copy_last", InputConstants.Type.KEYSYM,
                InputConstants.UNKNOWN.getValue(), KeyMapping.Category.MULTIPLAYER));
        quickMessagesKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.chatutils.quick_messages", InputConstants.Type.KEYSYM,
                InputConstants.KEY_Z, KeyMapping.Category.MULTIPLAYER));

        // Intercept chat before it reaches the GUI: record it, then veto display if filtered.
        ClientReceiveMessageEvents.ALLOW_CHAT.register((message, signedMessage, sender, params, receptionTimestamp) -> {
            // Returning false vetoes display only; the entry is recorded either way, so filtered
            // lines stay in history and the log.
            String text = message.getString();
            // A null sender makes MessageFilter fall back to guessing the author from the text
            // alone.
            String name = sender == null ? null : sender.name();
            boolean hidden = MessageFilter.shouldHide(text, name);
            // A missing reception time is replaced with the current time, so every entry has one.
            ChatEntry entry = new ChatEntry(
                    receptionTimestamp == null ? Instant.now() : receptionTimestamp,
                    ChatEntry.Kind.CHAT, name, text, alertIfPing(text, name, hidden), currentContext());
            record(entry);
            return !hidden;
        });

        ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> {
            // True means an action bar message.
            if (overlay) {
                // Action bar messages are neither recorded nor filtered.
                return true;
            }
            String text = message.getString();
            boolean hidden = MessageFilter.shouldHide(text, null);
            // System lines never carry a sender, so ignored players can only be matched from the
            // text prefix.
            ChatEntry entry = new ChatEntry(Instant.now(), ChatEntry.Kind.SYSTEM, null, text, alertIfPing(text, null, hidden), currentContext());
            record(entry);
            return !hidden;
        });

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // consumeClick is drained in a loop so every press queued since the last tick is
            // handled, not just one.
            while (openHistoryKey.consumeClick()) {
                client.setScreenAndShow(new ChatHistoryScreen());
            }
            while (copyLastKey.consumeClick()) {
                copyLastMessage(client);
            }
            while (quickMessagesKey.consumeClick()) {
                client.setScreenAndShow(new QuickMessageScreen());
            }
        });

        // Lets the log writer finish its output when the client shuts down.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> ChatLogWriter.close());

        LOGGER.info("ChatUtils ready ({} hide rule(s) active)", MessageFilter.activeRuleCount());
    }

    /**
     * Evaluate a message for the ping detector, returning whether it is one.
     *
     * <p>The alert sound only plays if the message is not hidden by the filter.
     */
    private static boolean alertIfPing(String text, String sender, boolean hidden) {
        // A ping that is hidden still returns true, so its entry is flagged even though no sound
        // plays.
        if (!PingDetector.isPing(text, sender)) {
            return false;
        }
        if (!hidden) {
            PingDetector.alert(Minecraft.getInstance());
        }
        return true;
    }

    private static void record(ChatEntry entry) {
        ChatHistory.add(entry);
        // The context is looked up again here rather than read from the entry.
        ChatLogWriter.write(entry, timeFormatter, currentContext());
    }

    /** Server address, "singleplayer" for local worlds, "unknown" otherwise. */
    public static String currentContext() {
        Minecraft client = Minecraft.getInstance();
        ServerData server = client.getCurrentServer();
        // A blank ip counts as no server, so it falls through to the local or unknown check.
        if (server != null && server.ip != null && !server.ip.isBlank()) {
            return server.ip;
        }
        return client.isLocalServer() ? "singleplayer" : "unknown";
    }

    public static DateTimeFormatter timeFormatter() {
        return timeFormatter;
    }

    public static void refreshTimeFormatter() {
        // The pattern comes from user config, so a malformed one such as an unclosed quote throws
        // and falls back to HH:mm:ss.
        try {
            timeFormatter = DateTimeFormatter.ofPattern(ChatUtilsConfig.get().timeFormat);
        } catch (IllegalArgumentException e) {
            LOGGER.warn("Invalid timeFormat '{}', using HH:mm:ss", ChatUtilsConfig.get().timeFormat);
            timeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss");
        }
    }

    public static void copyToClipboard(Minecraft client, String value) {
        client.keyboardHandler.setClipboard(value);
    }

    public static void feedback(Minecraft client, Component message) {
        // Route through the normal chat listener as a system message.
        client.gui.chatListener().handleSystemMessage(message, false);
    }

    /**
     * Send a quick message as if it had been typed into the chat box:
     * a leading {@code /} makes it a command, anything else a chat message.
     */
    public static void sendQuickMessage(Minecraft client, String message) {
        // Trimming first means "  /spawn " sends the command "spawn", and input that is only
        // whitespace sends nothing.
        String text = message.trim();
        if (text.isEmpty()) {
            return;
        }
        if (client.player == null) {
            // Without a player there is no connection to send through.
            feedback(client, Component.translatable("chatutils.feedback.not_in_world"));
            return;
        }
        if (text.startsWith("/")) {
            // The slash is removed because sendCommand takes the command without it.
            client.player.connection.sendCommand(text.substring(1));
        } else {
            client.player.connection.sendChat(text);
        }
    }

    private static void copyLastMessage(Minecraft client) {
        ChatEntry last = ChatHistory.last();
        // Null means nothing has been recorded yet, so the user gets feedback instead of an empty
        // clipboard.
        if (last == null) {
            feedback(client, Component.translatable("chatutils.feedback.empty"));
            return;
        }
        // With alwaysCopyTimestamp set, the whole line formatted with the current formatter is
        // copied; otherwise only the plain text is.
        String value = ChatUtilsConfig.get().alwaysCopyTimestamp ? last.format(timeFormatter) : last.text();
        copyToClipboard(client, value);
        feedback(client, Component.translatable("chatutils.feedback.copied_last"));
    }
}
