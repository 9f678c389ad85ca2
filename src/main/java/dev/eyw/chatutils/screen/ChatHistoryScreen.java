/*
 * Shows the chat entries held by ChatHistory as a scrollable, filterable list in a client screen,
 * with mouse and keyboard selection, a right-click menu, clipboard copy and file export. The
 * search box and the kind filter button feed refresh(), which re-runs the search into visible and
 * adjusts the scroll; tick also calls refresh so new entries appear while the screen is open.
 * Rendering reads visible, selected and scrollOffset, while the input handlers change the
 * selection by row index and store the chosen entries by identity. Each action resolves its
 * entries through targetEntries, then copies or exports them and reports the result through
 * setStatus, which replaces the footer hint for four seconds. The layout fields set in init are
 * used by every render and hit-test method.
 */
package dev.eyw.chatutils.screen;

import dev.eyw.chatutils.ChatEntry;
import dev.eyw.chatutils.ChatExporter;
import dev.eyw.chatutils.ChatHistory;
import dev.eyw.chatutils.ChatUtilsClient;
import dev.eyw.chatutils.ChatUtilsConfig;
import dev.eyw.chatutils.export.HistoryExport;

import java.io.IOException;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * The chat searcher: a full-featured viewer over {@link ChatHistory}.
 * <p>
 * Conventions: click a line to select it (shift = range anchored at the last clicked line, ctrl = toggle, drag = range),
 * double-click to copy a line, right-click for the context menu. All copy/export actions act on the selection, or
 * every currently filtered line when nothing is selected.
 */
public class ChatHistoryScreen extends Screen {
    /**
     * Fixed pixel height of every list row; scroll limits, row hit-testing, the visible-row window
     * and the scrollbar all multiply or divide by it, so changing it shifts all of them together.
     */
    public static final int ROW_HEIGHT = 12;

    /**
     * Top edge of the list panel, below the title at y=8 and the search row that spans y=22 to 38.
     */
    public static final int LIST_TOP = 44;
    private static final int PADDING = 4;
    private static final int MAX_LIST_WIDTH = 400;
    private static final int MENU_ITEM_HEIGHT = 12;
    private static final int MENU_SEPARATOR_HEIGHT = 5;

    /**
     * All colours are ARGB, with alpha in the high byte, so 0xB0 makes the panel mostly opaque and
     * 0x40 gives a faint hover tint.
     */
    private static final int COLOR_PANEL = 0xB0000000;
    private static final int COLOR_ROW_HOVER = 0x40FFFFFF;
    private static final int COLOR_ROW_SELECTED = 0x662E6FD9;
    private static final int COLOR_TIME = 0xFF7F7F7F;
    private static final int COLOR_CHAT = 0xFFE8E8E8;
    private static final int COLOR_SYSTEM = 0xFFA8A8A8;
    private static final int COLOR_SELF = 0xFF7FC7FF;
    private static final int COLOR_SCROLLBAR = 0x80FFFFFF;
    private static final int COLOR_STATUS = 0xFF8CE68C;
    private static final int COLOR_ERROR = 0xFFE68C8C;

    private static final int COLOR_MENU_BG = 0xF01A1A1A;
    private static final int COLOR_MENU_BORDER = 0xFF5A5A5A;
    private static final int COLOR_MENU_SEPARATOR = 0x40FFFFFF;

    /**
     * These three sets are compared by reference in nextKinds and kindLabel, so kinds should only
     * ever hold one of these instances; any other set, even an equal one, is labelled as "all" and
     * cycles to ALL.
     */
    private static final Set<ChatEntry.Kind> ALL = EnumSet.allOf(ChatEntry.Kind.class);
    private static final Set<ChatEntry.Kind> CHAT_ONLY = EnumSet.of(ChatEntry.Kind.CHAT);
    private static final Set<ChatEntry.Kind> SYSTEM_ONLY = EnumSet.of(ChatEntry.Kind.SYSTEM);

    private EditBox searchBox;

    /**
     * Current search result in display order; hovered, selectionAnchor and every rowAt result are
     * positions in this list, so they refer to different entries once refresh replaces it.
     */
    private List<ChatEntry> visible = List.of();
    private Set<ChatEntry.Kind> kinds = ALL;
    private String query = "";
    /**
     * Pixels scrolled from the top of the content, kept between 0 and maxScroll().
     */
    private double scrollOffset;
    /**
     * While true, every refresh snaps to the end so newly arrived lines stay in view; scrolling or
     * dragging away from the end clears it.
     */
    private boolean stickToBottom = true;

    // identity set, so identical-looking lines are selected independently
    private final Set<ChatEntry> selected = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Index in visible of the last single-select or toggle click, or -1; it is the fixed end of
     * shift-click and drag ranges and selectRange leaves it unchanged, so repeated shift-clicks
     * pivot around the same line.
     */
    private int selectionAnchor = -1;
    /**
     * Set by a plain or shift left click on a row and cleared by any button release; only while it
     * is set does mouseDragged extend the selection.
     */
    private boolean dragSelecting;

    /**
     * An empty list means the menu is closed; entries with a null label are separators. The
     * geometry below is computed in openMenu.
     */
    private List<MenuItem> menuItems = List.of();
    private int menuX, menuY, menuWidth, menuHeight;

    private Component status = Component.empty();
    private int statusColor = COLOR_STATUS;
    /**
     * Epoch milliseconds until which the status message replaces the footer hint.
     */
    private long statusExpiresAt;

    private int listLeft, listRight, listBottom;
    private int timeColumnWidth;
    /**
     * Local player's name, or empty when there is no user; matched case-insensitively against
     * entry senders to mark the player's own lines.
     */
    private String ownName = "";

    public ChatHistoryScreen() {
        super(Component.translatable("chatutils.screen.title"));
    }

    @Override
    protected void init() {
        // The list is at most 400 px wide and keeps 10 px clear on each side; for a 300 px window
        // listWidth is 280, listLeft 10 and listRight 290. listBottom leaves 46 px for the footer
        // text and the button row.
        int listWidth = Math.min(MAX_LIST_WIDTH, this.width - 20);
        this.listLeft = (this.width - listWidth) / 2;
        this.listRight = this.listLeft + listWidth;
        this.listBottom = this.height - 46;

        // The time column width is measured on the current time, on the assumption that any
        // formatted timestamp is about as wide.
        this.timeColumnWidth = this.font.width(ChatUtilsClient.timeFormatter().format(ZonedDateTime.now()));
        this.ownName = this.minecraft.getUser() == null ? "" : this.minecraft.getUser().getName();

        // The search box takes the row to the left of the 70 px filter button, with PADDING
        // between them.
        int searchWidth = listWidth - 70 - PADDING;
        this.searchBox = new EditBox(this.font, this.listLeft, 22, searchWidth, 16, Component.translatable("chatutils.search.label"));
        this.searchBox.setMaxLength(128);
        this.searchBox.setHint(Component.translatable("chatutils.search.hint"));
        // Restoring from query keeps the search text whenever init runs again on this same
        // instance.
        this.searchBox.setValue(this.query);
        // Every edit re-runs the search and jumps to the bottom.
        this.searchBox.setResponder(value -> {
            this.query = value;
            refresh(true);
        });
        addRenderableWidget(this.searchBox);

        // The filter button cycles through all, chat and system; its label is recomputed after
        // kinds changes.
        addRenderableWidget(Button.builder(kindLabel(), button -> {
                    this.kinds = nextKinds();
                    button.setMessage(kindLabel());
                    refresh(true);
                })
                .bounds(this.listLeft + searchWidth + PADDING, 22, 70, 16)
                .build());

        // Three bottom buttons, each at most 110 px wide, sized so that three of them plus two
        // gaps fit the list width; with listWidth 280 each is 272/3 = 90, the total 278, centred
        // on the screen.
        int buttonWidth = Math.min(110, (listWidth - 8) / 3);
        int gap = PADDING;
        int totalWidth = buttonWidth * 3 + gap * 2;
        int buttonX = (this.width - totalWidth) / 2;
        int buttonY = this.height - 26;
        // The logs and settings screens receive this instance when opened.
        addRenderableWidget(Button.builder(Component.translatable("chatutils.button.logs"),
                        b -> this.minecraft.setScreenAndShow(new LogBrowserScreen(this)))
                .bounds(buttonX, buttonY, buttonWidth, 20)
                .build());
        buttonX += buttonWidth + gap;
        addRenderableWidget(Button.builder(Component.translatable("chatutils.button.settings"),
                        b -> this.minecraft.setScreenAndShow(new ChatUtilsSettingsScreen(this)))
                .bounds(buttonX, buttonY, buttonWidth, 20)
                .build());
        buttonX += buttonWidth + gap;
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(buttonX, buttonY, buttonWidth, 20)
                .build());

        setInitialFocus(this.searchBox);
        // The first search jumps to the bottom so the screen opens on the latest lines.
        refresh(true);
    }

    /**
     * Re-runs the search on every call, which includes every tick. jumpToBottom or sticking snaps
     * to the end; otherwise the offset is only clamped, because the new list may be shorter than
     * the old one.
     */
    private void refresh(boolean jumpToBottom) {
        this.visible = ChatHistory.search(this.query, this.kinds);
        if (jumpToBottom || this.stickToBottom) {
            this.scrollOffset = maxScroll();
            this.stickToBottom = true;
        } else {
            this.scrollOffset = Math.clamp(this.scrollOffset, 0.0D, maxScroll());
        }
    }

    /**
     * The slice an action applies to, in display order: the selection, or every visible line when nothing is selected.
     */
    private List<ChatEntry> targetEntries() {
        // Selected entries that the current filter hides are skipped, and the result follows
        // display order rather than click order.
        if (!this.selected.isEmpty()) {
            List<ChatEntry> picked = new ArrayList<>();
            for (ChatEntry entry : this.visible) {
                if (this.selected.contains(entry)) {
                    picked.add(entry);
                }
            }
            // When every selected entry is hidden, the action falls back to the whole visible list
            // instead of acting on nothing.
            if (!picked.isEmpty()) {
                return picked;
            }
        }
        // Returns the visible list itself, not a copy.
        return this.visible;
    }

    /**
     * Content height minus view height, never negative; 50 rows (600 px) in a 200 px view allow
     * 400 px of scroll, and a list that fits gives 0.
     */
    private double maxScroll() {
        return Math.max(0, this.visible.size() * ROW_HEIGHT - viewHeight());
    }

    private int viewHeight() {
        return this.listBottom - LIST_TOP;
    }

    private Set<ChatEntry.Kind> nextKinds() {
        if (this.kinds == ALL) {
            return CHAT_ONLY;
        }
        return this.kinds == CHAT_ONLY ? SYSTEM_ONLY : ALL;
    }

    private Component kindLabel() {
        if (this.kinds == CHAT_ONLY) {
            return Component.translatable("chatutils.filter.chat");
        }
        return this.kinds == SYSTEM_ONLY ? Component.translatable("chatutils.filter.system") : Component.translatable("chatutils.filter.all");
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        graphics.centeredText(this.font, this.title, this.width / 2, 8, 0xFFFFFFFF);
        graphics.fill(this.listLeft, LIST_TOP, this.listRight, this.listBottom, COLOR_PANEL);

        if (this.visible.isEmpty()) {
            graphics.centeredText(this.font, Component.translatable("chatutils.empty"), this.width / 2, LIST_TOP + viewHeight() / 2 - 4, COLOR_SYSTEM);
        } else {
            renderRows(graphics, mouseX, mouseY);
            renderScrollbar(graphics);
        }

        renderFooter(graphics);

        // The menu is drawn last, after nextStratum, so it sits over the rows and the footer.
        if (isMenuOpen()) {
            graphics.nextStratum();
            renderMenu(graphics, mouseX, mouseY);
        }
    }

    private void renderRows(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Row hover is suppressed while the menu is open.
        int hovered = isMenuOpen() ? -1 : rowAt(mouseX, mouseY);
        int pingColor = ChatUtilsConfig.get().pingColorArgb();
        // Keeps the RGB of the configured ping colour and replaces its alpha with 0x33 for a faint
        // tint; 0xFFFF5555 becomes 0x33FF5555.
        int pingBackground = (pingColor & 0x00FFFFFF) | 0x33000000;
        int markerWidth = this.font.width("» ");
        // Body text starts after padding, the time column, padding again and 2 extra pixels.
        int textX = this.listLeft + PADDING + this.timeColumnWidth + PADDING + 2;
        // The scissor clips the partly visible rows at the top and bottom edges.
        graphics.enableScissor(this.listLeft, LIST_TOP, this.listRight, this.listBottom);

        // Only rows that meet the viewport are drawn; with offset 30 and a 200 px view, first is 2
        // and last is min(size, 2 + 16 + 2 = 20), the +2 covering the partial rows at both edges.
        int first = Math.max(0, (int) (this.scrollOffset / ROW_HEIGHT));
        int last = Math.min(this.visible.size(), first + viewHeight() / ROW_HEIGHT + 2);
        for (int i = first; i < last; i++) {
            ChatEntry entry = this.visible.get(i);
            // The first row can start above LIST_TOP; the scissor hides the part that overflows.
            int y = LIST_TOP + (int) (i * ROW_HEIGHT - this.scrollOffset);

            // ping highlight sits under everything else; selection and hover tint over it
            if (entry.ping()) {
                graphics.fill(this.listLeft, y, this.listRight, y + ROW_HEIGHT, pingBackground);
            }
            if (this.selected.contains(entry)) {
                graphics.fill(this.listLeft, y, this.listRight, y + ROW_HEIGHT, COLOR_ROW_SELECTED);
            }
            if (i == hovered) {
                graphics.fill(this.listLeft, y, this.listRight, y + ROW_HEIGHT, COLOR_ROW_HOVER);
            }

            String time = ChatUtilsClient.timeFormatter().format(entry.time().atZone(ZoneId.systemDefault()));
            graphics.text(this.font, time, this.listLeft + PADDING, y + 2, COLOR_TIME);

            // The non-empty check keeps an unknown player from matching senders, and the null
            // check skips entries with no sender.
            boolean self = entry.sender() != null && !this.ownName.isEmpty() && entry.sender().equalsIgnoreCase(this.ownName);
            int bodyX = textX;
            if (entry.ping()) {
                graphics.text(this.font, "» ", bodyX, y + 2, pingColor);
                bodyX += markerWidth;
            }
            if (self) {
                String badge = Component.translatable("chatutils.logs.you").getString();
                graphics.text(this.font, badge, bodyX, y + 2, COLOR_SELF);
                bodyX += this.font.width(badge) + PADDING;
            }
            // Reserves PADDING plus 6 px on the right so text stays clear of the scrollbar drawn
            // at listRight-3 to listRight-1.
            int bodyWidth = this.listRight - bodyX - PADDING - 6;
            graphics.text(this.font, fit(entry.text(), bodyWidth), bodyX, y + 2, self ? COLOR_SELF : entry.kind() == ChatEntry.Kind.CHAT ? COLOR_CHAT : COLOR_SYSTEM);
        }

        graphics.disableScissor();
    }

    private void renderScrollbar(GuiGraphicsExtractor graphics) {
        // No scrollbar when all rows fit.
        double max = maxScroll();
        if (max <= 0) {
            return;
        }
        int trackHeight = viewHeight();
        int contentHeight = this.visible.size() * ROW_HEIGHT;
        // Thumb length is proportional to view/content with a 16 px minimum; a 200 px track over
        // 600 px content gives 200*200/600 = 66 px, and the offset/max ratio places it within the
        // remaining 134 px.
        int thumbHeight = Math.max(16, trackHeight * trackHeight / contentHeight);
        int thumbY = LIST_TOP + (int) ((trackHeight - thumbHeight) * (this.scrollOffset / max));
        graphics.fill(this.listRight - 3, thumbY, this.listRight - 1, thumbY + thumbHeight, COLOR_SCROLLBAR);
    }

    private void renderFooter(GuiGraphicsExtractor graphics) {
        // A status message owns the footer until it expires. After that the footer shows the count
        // of visible selected lines if there are any, or else the visible count against the total
        // history size.
        if (System.currentTimeMillis() < this.statusExpiresAt) {
            graphics.text(this.font, this.status, this.listLeft, this.listBottom + PADDING, this.statusColor);
            return;
        }
        int selectedCount = countSelectedVisible();
        Component hint = selectedCount > 0
                ? Component.translatable("chatutils.hint.selected", selectedCount)
                : Component.translatable("chatutils.hint", this.visible.size(), ChatHistory.size());
        graphics.text(this.font, hint, this.listLeft, this.listBottom + PADDING, COLOR_SYSTEM);
    }

    private void renderMenu(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.fill(this.menuX, this.menuY, this.menuX + this.menuWidth, this.menuY + this.menuHeight, COLOR_MENU_BG);
        graphics.outline(this.menuX, this.menuY, this.menuWidth, this.menuHeight, COLOR_MENU_BORDER);
        int hovered = menuItemAt(mouseX, mouseY);
        // Items are laid out from 2 px below the menu top; menuItemAt and the height sum in
        // openMenu must use the same steps, or clicks and highlights will fall on the wrong item.
        int y = this.menuY + 2;
        for (int i = 0; i < this.menuItems.size(); i++) {
            MenuItem item = this.menuItems.get(i);
            if (item.label() == null) {
                // A separator is a 1 px line across the middle of its 5 px slot.
                graphics.fill(this.menuX + 3, y + MENU_SEPARATOR_HEIGHT / 2, this.menuX + this.menuWidth - 3, y + MENU_SEPARATOR_HEIGHT / 2 + 1, COLOR_MENU_SEPARATOR);
                y += MENU_SEPARATOR_HEIGHT;
                continue;
            }
            if (i == hovered) {
                graphics.fill(this.menuX + 1, y, this.menuX + this.menuWidth - 1, y + MENU_ITEM_HEIGHT, COLOR_ROW_HOVER);
            }
            graphics.text(this.font, item.label(), this.menuX + 6, y + 2, COLOR_CHAT);
            y += MENU_ITEM_HEIGHT;
        }
    }

    /**
     * Returns an index into visible, or -1 outside the panel or below the last row; with offset 30
     * and mouseY = LIST_TOP + 25 the index is 55/12 = 4.
     */
    private int rowAt(double mouseX, double mouseY) {
        if (mouseX < this.listLeft || mouseX >= this.listRight || mouseY < LIST_TOP || mouseY >= this.listBottom) {
            return -1;
        }
        int index = (int) ((mouseY - LIST_TOP + this.scrollOffset) / ROW_HEIGHT);
        return index < 0 || index >= this.visible.size() ? -1 : index;
    }

    /**
     * Returns the text unchanged if it fits or no width is available; otherwise a binary search
     * finds the longest prefix that still fits together with "...".
     */
    private String fit(String value, int maxWidth) {
        if (maxWidth <= 0 || this.font.width(value) <= maxWidth) {
            return value;
        }
        int ellipsis = this.font.width("...");
        int lo = 0;
        int hi = value.length();
        while (lo < hi) {
            // Rounding mid up makes lo = mid always progress; with lo 3 and hi 4, mid is 4. If no
            // character fits, the result is "..." alone.
            int mid = (lo + hi + 1) / 2;
            if (this.font.width(value.substring(0, mid)) + ellipsis <= maxWidth) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        return value.substring(0, lo) + "...";
    }

    // -- selection ------------------------------------------------------------------------------

    private int countSelectedVisible() {
        // Counts only the selected entries that are currently visible, which is the set
        // targetEntries would act on.
        int count = 0;
        for (ChatEntry entry : this.visible) {
            if (this.selected.contains(entry)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Replaces the whole selection and moves the anchor to the clicked row.
     */
    private void selectSingle(int index) {
        this.selected.clear();
        this.selected.add(this.visible.get(index));
        this.selectionAnchor = index;
    }

    private void toggle(int index) {
        ChatEntry entry = this.visible.get(index);
        // remove returns false when the entry was absent, so one call both tests and unselects;
        // the anchor moves to this row either way.
        if (!this.selected.remove(entry)) {
            this.selected.add(entry);
        }
        this.selectionAnchor = index;
    }

    private void selectRange(int index) {
        // An anchor that is unset or past the end of a shrunken list degrades to a single
        // selection.
        if (this.selectionAnchor < 0 || this.selectionAnchor >= this.visible.size()) {
            selectSingle(index);
            return;
        }
        // Replaces the selection with the inclusive range between anchor and index; anchor 5 and
        // index 2 select rows 2 to 5.
        this.selected.clear();
        int from = Math.min(this.selectionAnchor, index);
        int to = Math.max(this.selectionAnchor, index);
        for (int i = from; i <= to; i++) {
            this.selected.add(this.visible.get(i));
        }
    }

    private void selectAll() {
        // Adds to the existing selection, so hidden entries that were already selected stay
        // selected.
        this.selected.addAll(this.visible);
        this.selectionAnchor = this.visible.isEmpty() ? -1 : 0;
        setStatus(Component.translatable("chatutils.status.selected", this.visible.size()), COLOR_STATUS);
    }

    private void clearSelection() {
        this.selected.clear();
        this.selectionAnchor = -1;
    }

    // -- actions --------------------------------------------------------------------------------

    private void copySelection(boolean withTimestamp) {
        List<ChatEntry> entries = targetEntries();
        if (entries.isEmpty()) {
            setStatus(Component.translatable("chatutils.status.nothing_to_copy"), COLOR_ERROR);
            return;
        }
        // The config flag can force timestamps on but can never suppress them when they are
        // requested.
        boolean stamp = withTimestamp || ChatUtilsConfig.get().alwaysCopyTimestamp;
        StringBuilder sb = new StringBuilder();
        for (ChatEntry entry : entries) {
            // Lines are joined with '\n' and no trailing newline.
            if (!sb.isEmpty()) {
                sb.append('\n');
            }
            sb.append(stamp ? entry.format(ChatUtilsClient.timeFormatter()) : entry.text());
        }
        ChatUtilsClient.copyToClipboard(this.minecraft, sb.toString());
        setStatus(Component.translatable("chatutils.status.copied_n", entries.size()), COLOR_STATUS);
    }

    private void export(ChatExporter.Format format) {
        List<ChatEntry> entries = targetEntries();
        if (entries.isEmpty()) {
            setStatus(Component.translatable("chatutils.status.nothing_to_export"), COLOR_ERROR);
            return;
        }
        try {
            // The written file's absolute path is put on the clipboard. An IOException is logged
            // and shown as an error status, and the clipboard is left untouched.
            Path file = ChatExporter.export(entries, format, ChatUtilsClient.currentContext());
            ChatUtilsClient.copyToClipboard(this.minecraft, file.toAbsolutePath().toString());
            setStatus(Component.translatable("chatutils.status.exported", entries.size(), file.getFileName().toString()), COLOR_STATUS);
        } catch (IOException e) {
            ChatUtilsClient.LOGGER.error("Chat export failed", e);
            setStatus(Component.translatable("chatutils.status.export_failed"), COLOR_ERROR);
        }
    }

    // -- context menu ---------------------------------------------------------------------------

    private boolean isMenuOpen() {
        // Whether the menu is open is derived only from menuItems being non-empty.
        return !this.menuItems.isEmpty();
    }

    private void closeMenu() {
        this.menuItems = List.of();
    }

    private void openMenu(int x, int y) {
        // The counts in the copy labels are visible selected lines; when this is 0 the copy
        // actions fall back to every visible line.
        int count = countSelectedVisible();
        List<MenuItem> items = new ArrayList<>();
        items.add(new MenuItem(Component.translatable("chatutils.menu.copy", count), () -> copySelection(false)));
        items.add(new MenuItem(Component.translatable("chatutils.menu.copy_timestamps", count), () -> copySelection(true)));
        items.add(new MenuItem(null, null));
        items.add(new MenuItem(Component.translatable("chatutils.menu.export_txt"), () -> export(ChatExporter.Format.TXT)));
        items.add(new MenuItem(Component.translatable("chatutils.menu.export_json"), () -> export(ChatExporter.Format.JSON)));
        items.add(new MenuItem(Component.translatable("chatutils.menu.export_csv"), () -> export(ChatExporter.Format.CSV)));
        items.add(new MenuItem(null, null));
        items.add(new MenuItem(Component.translatable("chatutils.menu.export_evidence"), this::exportEvidence));
        items.add(new MenuItem(null, null));
        items.add(new MenuItem(Component.translatable("chatutils.menu.select_all"), this::selectAll));
        items.add(new MenuItem(Component.translatable("chatutils.menu.clear_selection"), this::clearSelection));
        this.menuItems = items;

        // Height starts at 4 for 2 px above and below the items; the current 8 labelled items and
        // 3 separators give 4 + 96 + 15 = 115 px. Width is the widest label plus 6 px on each
        // side.
        int width = 0;
        int height = 4;
        for (MenuItem item : items) {
            if (item.label() == null) {
                height += MENU_SEPARATOR_HEIGHT;
            } else {
                width = Math.max(width, this.font.width(item.label()));
                height += MENU_ITEM_HEIGHT;
            }
        }
        this.menuWidth = width + 12;
        this.menuHeight = height;
        // Shifts the menu left or up so that it ends 1 px inside the screen edge.
        this.menuX = Math.min(x, this.width - this.menuWidth - 1);
        this.menuY = Math.min(y, this.height - this.menuHeight - 1);
    }

    private int menuItemAt(double mouseX, double mouseY) {
        // Walks the same layout as renderMenu; a hit on a separator returns -1, so that click only
        // closes the menu.
        if (!isMenuOpen() || mouseX < this.menuX || mouseX >= this.menuX + this.menuWidth || mouseY < this.menuY || mouseY >= this.menuY + this.menuHeight) {
            return -1;
        }
        int y = this.menuY + 2;
        for (int i = 0; i < this.menuItems.size(); i++) {
            int itemHeight = this.menuItems.get(i).label() == null ? MENU_SEPARATOR_HEIGHT : MENU_ITEM_HEIGHT;
            if (mouseY >= y && mouseY < y + itemHeight) {
                return this.menuItems.get(i).label() == null ? -1 : i;
            }
            y += itemHeight;
        }
        return -1;
    }

    // -- input ----------------------------------------------------------------------------------

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // While the menu is open every click is consumed: it is closed first, then the chosen
        // action, if any, runs, and clicks outside it never reach the widgets or the list.
        if (isMenuOpen()) {
            int item = menuItemAt(event.x(), event.y());
            Runnable action = item < 0 ? null : this.menuItems.get(item).action();
            closeMenu();
            if (action != null) {
                action.run();
            }
            return true;
        }
        // Widgets such as the search box and buttons get the click before the list does.
        if (super.mouseClicked(event, doubleClick)) {
            return true;
        }

        int index = rowAt(event.x(), event.y());
        if (event.button() == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
            // Right-clicking an unselected row makes it the only selection, while right-clicking
            // an already selected row keeps a multi-line selection; outside the rows the selection
            // is kept and the menu still opens.
            if (index >= 0 && !this.selected.contains(this.visible.get(index))) {
                selectSingle(index);
            }
            openMenu((int) event.x(), (int) event.y());
            return true;
        }
        if (event.button() != GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            return false;
        }
        // A left click on empty space clears the selection and returns false so the event stays
        // unhandled.
        if (index < 0) {
            clearSelection();
            return false;
        }

        // Taking focus off the search box lets Ctrl+A and Ctrl+C in keyPressed act on the list
        // instead of the text.
        this.searchBox.setFocused(false);
        setFocused(null);

        if (doubleClick) {
            // double-click copies just this line
            selectSingle(index);
            // Shift+double-click copies the line with its timestamp.
            copySelection(event.hasShiftDown());
            return true;
        }
        // Shift extends from the anchor and ctrl toggles without starting a drag; a plain click
        // selects one line and starts a drag.
        if (event.hasShiftDown()) {
            selectRange(index);
            this.dragSelecting = true;
        } else if (event.hasControlDown()) {
            toggle(index);
        } else {
            selectSingle(index);
            this.dragSelecting = true;
        }
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (!this.dragSelecting) {
            return super.mouseDragged(event, dragX, dragY);
        }
        // dragging past the list edge auto-scrolls
        if (event.y() < LIST_TOP) {
            // Scrolls one row for each drag event past an edge, so the speed follows the event
            // rate.
            this.scrollOffset = Math.max(0, this.scrollOffset - ROW_HEIGHT);
        } else if (event.y() >= this.listBottom) {
            this.scrollOffset = Math.min(maxScroll(), this.scrollOffset + ROW_HEIGHT);
        }
        // Any drag selection stops bottom-sticking so arriving lines do not move the view during
        // the drag.
        this.stickToBottom = false;
        // The clamped lookup makes a drag above or below the panel reach the first or last row
        // instead of selecting nothing.
        int index = rowAtClamped(event.y());
        if (index >= 0) {
            selectRange(index);
        }
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Any button release ends a drag selection.
        this.dragSelecting = false;
        return super.mouseReleased(event);
    }

    private int rowAtClamped(double mouseY) {
        // Unlike rowAt it ignores x and clamps y into the panel and the index into 0..size-1; it
        // returns -1 only for an empty list.
        if (this.visible.isEmpty()) {
            return -1;
        }
        double clampedY = Math.clamp(mouseY, LIST_TOP, this.listBottom - 1.0D);
        int index = (int) ((clampedY - LIST_TOP + this.scrollOffset) / ROW_HEIGHT);
        return Math.clamp(index, 0, this.visible.size() - 1);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling is swallowed while the menu is open so the list under it stays still.
        if (isMenuOpen()) {
            return true;
        }
        if (super.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) {
            return true;
        }
        // Each wheel notch moves three rows, and a positive scrollY moves toward the top; sticking
        // resumes within half a pixel of the end.
        this.scrollOffset = Math.clamp(this.scrollOffset - scrollY * ROW_HEIGHT * 3, 0.0D, maxScroll());
        this.stickToBottom = this.scrollOffset >= maxScroll() - 0.5D;
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Escape closes only the menu here; otherwise it falls through to the default handling.
        if (isMenuOpen() && event.isEscape()) {
            closeMenu();
            return true;
        }
        if (event.hasControlDown() && event.key() == GLFW.GLFW_KEY_F) {
            setFocused(this.searchBox);
            this.searchBox.setFocused(true);
            return true;
        }
        // Ctrl+A and Ctrl+C act on the list only when the search box is unfocused, so they still
        // edit the text inside it; Shift adds timestamps to the copy.
        if (!this.searchBox.isFocused()) {
            if (event.isSelectAll()) {
                selectAll();
                return true;
            }
            if (event.isCopy()) {
                copySelection(event.hasShiftDown());
                return true;
            }
        }
        // Page Up and Page Down move one view height and work even while the search box is
        // focused.
        if (event.key() == GLFW.GLFW_KEY_PAGE_UP || event.key() == GLFW.GLFW_KEY_PAGE_DOWN) {
            int direction = event.key() == GLFW.GLFW_KEY_PAGE_UP ? -1 : 1;
            this.scrollOffset = Math.clamp(this.scrollOffset + direction * viewHeight(), 0.0D, maxScroll());
            this.stickToBottom = this.scrollOffset >= maxScroll() - 0.5D;
            return true;
        }
        return super.keyPressed(event);
    }

    // -- evidence export ------------------------------------------------------------------------

    private void exportEvidence() {
        List<ChatEntry> entries = targetEntries();
        // Works like export but writes through HistoryExport with no format choice.
        if (entries.isEmpty()) {
            setStatus(Component.translatable("chatutils.status.nothing_to_export"), COLOR_ERROR);
            return;
        }
        try {
            Path file = HistoryExport.export(entries, ChatUtilsClient.currentContext());
            ChatUtilsClient.copyToClipboard(this.minecraft, file.toAbsolutePath().toString());
            setStatus(Component.translatable("chatutils.status.exported", entries.size(), file.getFileName().toString()), COLOR_STATUS);
        } catch (IOException e) {
            ChatUtilsClient.LOGGER.error("Evidence export failed", e);
            setStatus(Component.translatable("chatutils.status.export_failed"), COLOR_ERROR);
        }
    }

    // -- misc -----------------------------------------------------------------------------------

    private void setStatus(Component message, int color) {
        this.status = message;
        this.statusColor = color;
        // A new status replaces the previous one and restarts the 4-second timer.
        this.statusExpiresAt = System.currentTimeMillis() + 4000L;
    }

    @Override
    public void tick() {
        super.tick();
        // pick up messages that arrived while the screen was open
        refresh(false);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a singleplayer game running while this screen is open.
        return false;
    }

    @Override
    public void onClose() {
        // Closing goes straight back to the game rather than to any earlier screen.
        this.minecraft.setScreenAndShow(null);
    }

    /**
     * A null label marks a separator, which also carries a null action.
     */
    private record MenuItem(Component label, Runnable action) {
    }
}
