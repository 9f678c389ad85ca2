package dev.eyw.chatutils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

/**
 * One small download button at the right edge of the chat. It exports the chat history of the
 * current server/world only.
 */
public final class ChatDownloadButton {

    public static final int SIZE = 12;
    private static final int COLOR_IDLE = 0x90000000;
    private static final int COLOR_HOVER = 0xC02E6FD9;
    private static final int COLOR_BORDER = 0x60FFFFFF;
    private static final int COLOR_GLYPH = 0xFFE8E8E8;

    private ChatDownloadButton() {}

    private static int chatWidth(Minecraft client) {
        return ChatComponent.getWidth(client.options.chatWidth().get());
    }

    public static int left(int screenWidth) {
        Minecraft client = Minecraft.getInstance();
        // Anchored to the chat box's right edge, then nudged by the drag offset.
        int right = 2 + chatWidth(client) + ChatUtilsConfig.get().chatOffsetX;
        // The bounds need screenWidth of at least 16, or Math.clamp throws.
        return Math.clamp(right - SIZE, 2, screenWidth - SIZE - 2);
    }

    public static int top(int screenHeight) {
        // Sits just above the chat input field.
        int aboveInput = screenHeight - 14 - SIZE - 3 + ChatUtilsConfig.get().chatOffsetY;
        // The bounds need screenHeight of at least 16, or Math.clamp throws.
        return Math.clamp(aboveInput, 2, screenHeight - SIZE - 2);
    }

    public static boolean contains(int screenWidth, int screenHeight, double x, double y) {
        int left = left(screenWidth);
        int top = top(screenHeight);
        return x >= left && x < left + SIZE && y >= top && y < top + SIZE;
    }

    public static void render(
            GuiGraphicsExtractor graphics,
            Font font,
            int screenWidth,
            int screenHeight,
            int mouseX,
            int mouseY) {
        int left = left(screenWidth);
        int top = top(screenHeight);
        // This uses the same bounds as click handling, so the hover highlight matches what a click
        // hits.
        boolean hovered = contains(screenWidth, screenHeight, mouseX, mouseY);

        graphics.fill(left, top, left + SIZE, top + SIZE, hovered ? COLOR_HOVER : COLOR_IDLE);
        graphics.outline(left, top, SIZE, SIZE, COLOR_BORDER);
        drawArrow(graphics, left, top);

        if (hovered) {
            graphics.setTooltipForNextFrame(
                    Component.translatable("chatutils.download.tooltip", ChatUtilsClient.currentContext()),
                    mouseX,
                    mouseY);
        }
    }

    /** A simple downward arrow drawn from filled pixel runs (no texture needed). */
    private static void drawArrow(GuiGraphicsExtractor graphics, int left, int top) {
        // cx is 6 pixels from the left. The stem is 2 pixels wide over rows 2 to 5. The head
        // narrows 6, 4, 2 over rows 6 to 8. The tray fills row 10.
        int cx = left + SIZE / 2;
        graphics.fill(cx - 1, top + 2, cx + 1, top + 6, COLOR_GLYPH); // stem
        graphics.fill(cx - 3, top + 6, cx + 3, top + 7, COLOR_GLYPH); // head
        graphics.fill(cx - 2, top + 7, cx + 2, top + 8, COLOR_GLYPH);
        graphics.fill(cx - 1, top + 8, cx + 1, top + 9, COLOR_GLYPH);
        graphics.fill(left + 2, top + 10, left + SIZE - 2, top + 11, COLOR_GLYPH); // tray
    }

    /**
     * Exports the given server's chat history to a TXT file and copies its path to the
     * clipboard. Reports the result as feedback: empty history, success or failure.
     */
    public static void download(String server) {
        Minecraft client = Minecraft.getInstance();
        // An empty query with every kind returns all entries for this server. A null server drops
        // the server filter in search().
        List<ChatEntry> entries = ChatHistory.search("", EnumSet.allOf(ChatEntry.Kind.class), server);
        if (entries.isEmpty()) {
            ChatUtilsClient.feedback(client, Component.translatable("chatutils.download.empty"));
            return;
        }
        try {
            Path file = ChatExporter.export(entries, ChatExporter.Format.TXT, server);
            // The absolute path goes to the clipboard so it can be pasted anywhere.
            ChatUtilsClient.copyToClipboard(client, file.toAbsolutePath().toString());
            ChatUtilsClient.feedback(
                    client,
                    Component.translatable("chatutils.download.done", entries.size(), server, file.getFileName().toString()));
        } catch (IOException e) {
            ChatUtilsClient.LOGGER.error("Chat download failed", e);
            ChatUtilsClient.feedback(client, Component.translatable("chatutils.download.failed"));
        }
    }
}
