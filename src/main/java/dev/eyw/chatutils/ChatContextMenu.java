/*
 * Builds a right-click popup of chat actions and keeps its items and bounds in static fields.
 * open() fills these fields and close() empties them, and an empty item list means the menu is
 * closed. contains(), click() and render() all read the geometry that open() computes. click()
 * finds the item under the cursor, closes the menu, then runs that item's action.
 */
package dev.eyw.chatutils;

import dev.eyw.chatutils.screen.ChatHistoryScreen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Small popup menu offering actions for the chat: copy the selected lines, open the history,
 * download the chat and clear the selection.
 */
public final class ChatContextMenu {

    private static final int ITEM_HEIGHT = 12;
    private static final int COLOR_BG = 0xF01A1A1A;
    private static final int COLOR_BORDER = 0xFF5A5A5A;
    private static final int COLOR_HOVER = 0x40FFFFFF;
    private static final int COLOR_TEXT = 0xFFE8E8E8;

    /**
     * Pairs a translated label with the action that click() runs when its row is chosen.
     */
    private record Item(Component label, Runnable action) {}

    private static List<Item> items = List.of();
    private static int x;
    private static int y;
    private static int width;
    private static int height;

    private ChatContextMenu() {}

    public static boolean isOpen() {
        return !items.isEmpty();
    }

    public static void close() {
        items = List.of();
    }

    /** Opens the menu at the cursor, clamped so it always fits on screen. */
    public static void open(Minecraft client, Font font, int screenWidth, int screenHeight, int cursorX, int cursorY) {
        int count = ChatLineSelection.size();
        List<Item> built = new ArrayList<>();
        // The selection count is passed into the label, so it shows how many lines will be copied.
        built.add(new Item(Component.translatable("chatutils.menu.copy", count), () -> ChatLineSelection.copy(client)));
        built.add(new Item(Component.translatable("chatutils.chat.menu.history"), () -> {
            ChatLineSelection.clear();
            client.setScreenAndShow(new ChatHistoryScreen());
        }));
        built.add(new Item(Component.translatable("chatutils.chat.menu.download"), () -> {
            ChatLineSelection.clear();
            ChatDownloadButton.download(ChatUtilsClient.currentContext());
        }));
        built.add(new Item(Component.translatable("chatutils.menu.clear_selection"), ChatLineSelection::clear));
        items = built;

        int widest = 0;
        for (Item item : items) {
            widest = Math.max(widest, font.width(item.label()));
        }
        // Adds 6 px of padding on each side of the widest label, which matches the text drawn at x
        // + 6.
        width = widest + 12;
        // Adds 2 px of padding above and below the rows, and the rows start at y + 2.
        height = items.size() * ITEM_HEIGHT + 4;
        // Keep the menu fully visible, even when right-clicking near a corner.
        x = Math.clamp(cursorX, 1, Math.max(1, screenWidth - width - 1));
        // Subtracting the height opens the menu above the cursor. Math.max(1, ...) keeps the upper
        // bound at 1 or more, because Math.clamp throws when its minimum exceeds its maximum. For
        // example, with four items (height 52) and cursorY 30, y is raised from -22 to 1.
        y = Math.clamp(cursorY - height, 1, Math.max(1, screenHeight - height - 1));
    }

    public static boolean contains(double mouseX, double mouseY) {
        return isOpen() && mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private static int itemAt(double mouseX, double mouseY) {
        if (!contains(mouseX, mouseY)) {
            return -1;
        }
        // With y = 50 and mouseY = 65, (65 - 50 - 2) / 12 truncates to 1, the second item. The top
        // pad truncates to 0. The bottom pad gives items.size(), which is rejected.
        int index = (int) ((mouseY - y - 2) / ITEM_HEIGHT);
        return index >= 0 && index < items.size() ? index : -1;
    }

    /** Handles a mouse click; closes the menu and runs the chosen action. Returns {@code true}. */
    public static boolean click(double mouseX, double mouseY) {
        int index = itemAt(mouseX, mouseY);
        Runnable action = index < 0 ? null : items.get(index).action();
        close();
        if (action != null) {
            action.run();
        }
        // Returns true even when no item was hit, so any click closes the menu and is consumed.
        return true;
    }

    public static void render(
            GuiGraphicsExtractor graphics,
            Font font,
            int mouseX,
            int mouseY) {
        if (!isOpen()) {
            return;
        }
        graphics.nextStratum();
        graphics.fill(x, y, x + width, y + height, COLOR_BG);
        graphics.outline(x, y, width, height, COLOR_BORDER);

        // Uses the same mapping as click(), so the highlighted row is the one a click would run.
        int hovered = itemAt(mouseX, mouseY);
        for (int i = 0; i < items.size(); i++) {
            int top = y + 2 + i * ITEM_HEIGHT;
            if (i == hovered) {
                graphics.fill(x + 1, top, x + width - 1, top + ITEM_HEIGHT, COLOR_HOVER);
            }
            graphics.text(font, items.get(i).label(), x + 6, top + 2, COLOR_TEXT);
        }
    }
}
