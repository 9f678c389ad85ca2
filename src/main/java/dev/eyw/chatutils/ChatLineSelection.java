package dev.eyw.chatutils;

import dev.eyw.chatutils.mixin.ChatComponentAccessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.network.chat.Component;

/**
 * Lets the player click chat lines to select them, drag to select a range, and copy the selected
 * rows to the clipboard. Selection is tracked by index into the chat's currently held
 * displayed lines; vanilla's scroll position resolves a click into one of those indices.
 */
public final class ChatLineSelection {

    private static final int LINE_HEIGHT = 9;
    private static final int BOTTOM_MARGIN = 40;
    private static final int COLOR_SELECTED = 0x662E6FD9;

    /**
     * Indices into the trimmed lines, where 0 is the bottom row with no scroll. The set holds no
     * duplicates.
     */
    private static final Set<Integer> selected = new LinkedHashSet<>();
    private static boolean dragging;
    /**
     * -1 means no press has set an anchor.
     */
    private static int anchor = -1;

    private ChatLineSelection() {
    }

    private static ChatComponent chat(Minecraft client) {
        return client.gui.hud.getChat();
    }

    private static List<GuiMessage.Line> lines(Minecraft client) {
        return ((ChatComponentAccessor) chat(client)).chatutils$trimmedMessages();
    }

    private static int scrollPos(Minecraft client) {
        return ((ChatComponentAccessor) chat(client)).chatutils$scrollPos();
    }

    private static double scale(Minecraft client) {
        return client.options.chatScale().get();
    }

    /** Maps a mouse position to a trimmed-message index, or -1 when it is outside the chat box. */
    public static int lineAt(Minecraft client, int screenHeight, double mouseX, double mouseY) {
        double s = scale(client);
        // Guards the division by the scaled line height below.
        if (s <= 0) return -1;
        int width = ChatComponent.getWidth(client.options.chatWidth().get());
        double left = 2 + ChatUtilsConfig.get().chatOffsetX;
        double bottom = screenHeight - BOTTOM_MARGIN + ChatUtilsConfig.get().chatOffsetY;
        // Only the width is scaled. The left edge stays at 2 plus the drag offset.
        if (mouseX < left || mouseX > left + width * s) {
            return -1;
        }
        // Rows count upward from the bottom edge. Example: scale 1, screenHeight 240, offset 0
        // gives bottom 200. mouseY 182 gives 18 / 9, which is row 2.
        double fromBottom = (bottom - mouseY) / (LINE_HEIGHT * s);
        if (fromBottom < 0) {
            return -1;
        }
        int row = (int) fromBottom;
        if (row >= chat(client).getLinesPerPage()) {
            return -1;
        }
        // Example: row 2 with scroll 5 resolves to index 7.
        int index = row + scrollPos(client);
        return index >= 0 && index < lines(client).size() ? index : -1;
    }

    /** Starts a selection at the line under the cursor. Empty space clears the selection. */
    public static void press(Minecraft client, int screenHeight, double mouseX, double mouseY, boolean additive) {
        int index = lineAt(client, screenHeight, mouseX, mouseY);
        if (index < 0) {
            clear();
            return;
        }
        // A non-additive press replaces the selection. An additive press keeps earlier picks.
        if (!additive) {
            selected.clear();
        }
        selected.add(index);
        anchor = index;
        dragging = true;
    }

    /** Extends the selection to a contiguous range from the press anchor to the current line. */
    public static void drag(Minecraft client, int screenHeight, double mouseX, double mouseY) {
        if (!dragging || anchor < 0) return;
        int index = lineAt(client, screenHeight, mouseX, mouseY);
        // Dragging outside the chat keeps the last range rather than clearing it.
        if (index < 0) return;
        // A drag replaces the whole selection with the range, dropping any additive picks.
        selected.clear();
        int from = Math.min(anchor, index);
        int to = Math.max(anchor, index);
        for (int i = from; i <= to; i++) {
            selected.add(i);
        }
    }

    public static void release() {
        dragging = false;
    }

    /** Whether a line drag is in progress. */
    public static boolean isDragging() {
        return dragging;
    }

    public static boolean hasSelection() {
        return !selected.isEmpty();
    }

    /** Number of selected lines. */
    public static int size() {
        return selected.size();
    }

    public static void clear() {
        selected.clear();
        anchor = -1;
        dragging = false;
    }

    /**
     * Resolves the selection to the distinct source messages (a wrapped message yields a single
     * copy), in chat order.
     */
    public static List<String> selectedText(Minecraft client) {
        List<GuiMessage.Line> all = lines(client);
        List<Integer> indices = new ArrayList<>(selected);
        Collections.sort(indices);
        List<String> out = new ArrayList<>();
        GuiMessage previous = null;
        // Higher indices sit further up the chat. Walking from the highest index therefore yields
        // the oldest message first.
        for (int i = indices.size() - 1; i >= 0; i--) {
            int index = indices.get(i);
            // Skips indices left over after the line list shrank.
            if (index < 0 || index >= all.size()) continue;
            GuiMessage parent = all.get(index).parent();
            // Wrapped lines of one message are adjacent and share a parent. Comparing each parent
            // by identity with the previous one yields one copy per message.
            if (parent != previous) {
                out.add(parent.content().getString());
                previous = parent;
            }
        }
        return out;
    }

    /** Copies the selected lines to the clipboard and shows a confirmation in chat. */
    public static void copy(Minecraft client) {
        List<String> text = selectedText(client);
        // If no selected index still resolves, nothing is copied and the selection is kept.
        if (text.isEmpty()) return;
        ChatUtilsClient.copyToClipboard(client, String.join("\n", text));
        ChatUtilsClient.feedback(client, Component.translatable("chatutils.chat.copied", text.size()));
        clear();
    }

    /** Draws a highlight over each selected message row. */
    public static void render( GuiGraphicsExtractor graphics, Minecraft client, int screenHeight) {
        if (selected.isEmpty()) return;
        double s = scale(client);
        int width = ChatComponent.getWidth(client.options.chatWidth().get());
        int left = 2 + ChatUtilsConfig.get().chatOffsetX;
        double bottom = screenHeight - BOTTOM_MARGIN + ChatUtilsConfig.get().chatOffsetY;
        int scroll = scrollPos(client);
        int perPage = chat(client).getLinesPerPage();
        for (int index : selected) {
            int row = index - scroll;
            if (row < 0 || row >= perPage) continue;
            // Example: bottom 200, row 0, scale 1 gives top 191.
            int top = (int) (bottom - (row + 1) * LINE_HEIGHT * s);
            // Rounded up so rows at fractional scales do not leave gaps between them.
            int height = (int) Math.ceil(LINE_HEIGHT * s);
            graphics.fill(left, top, left + (int) (width * s), top + height, COLOR_SELECTED);
        }
    }
}
