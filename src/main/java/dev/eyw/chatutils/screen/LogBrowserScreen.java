/*
 * Lets the player browse archived chat logs in three modes: the list of log files, the messages of
 * one opened file, and every archived message from one player. The mode field decides what
 * rowCount, drawing, the heading, the footer and clicks work on. Clicks move forward (a file opens
 * its messages, a sender opens that player's messages), while Back and Escape step back one level.
 * The search text lives in query: applyQuery filters the opened file into visible, the file list
 * is filtered again on each filteredFiles call, and player results are never filtered.
 * scrollOffset is in pixels and is clamped against maxScroll whenever a list changes or the wheel
 * moves.
 */
package dev.eyw.chatutils.screen;

import dev.eyw.chatutils.ChatEntry;
import dev.eyw.chatutils.ChatUtilsClient;
import dev.eyw.chatutils.archive.LogArchive;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class LogBrowserScreen extends Screen {
	private enum Mode { FILES, MESSAGES, PLAYER }

	public static final int ROW_HEIGHT = 12;
	public static final int LIST_TOP = 44;

	private static final int PADDING = 4;
	private static final int MAX_LIST_WIDTH = 400;

	private static final int COLOR_PANEL = 0xB0000000;
	private static final int COLOR_ROW_HOVER = 0x40FFFFFF;
	private static final int COLOR_ROW_SELF = 0x332E6FD9;
	private static final int COLOR_TIME = 0xFF7F7F7F;
	private static final int COLOR_CHAT = 0xFFE8E8E8;
	private static final int COLOR_SYSTEM = 0xFFA8A8A8;
	private static final int COLOR_SELF = 0xFF7FC7FF;
	private static final int COLOR_SOURCE = 0xFFE8D28C;
	private static final int COLOR_SCROLLBAR = 0x80FFFFFF;
	private static final int COLOR_HINT = 0xFFA8A8A8;

	private final Screen parent;
	private Mode mode = Mode.FILES;

	/**
	 * files stays loaded across init calls; entries is the whole opened file and visible is its
	 * filtered subset.
	 */
	private List<LogArchive.LogFile> files = List.of();
	private List<ChatEntry> entries = List.of();
	private List<ChatEntry> visible = List.of();
	private List<LogArchive.ArchivedEntry> playerHits = List.of();

	/**
	 * goBack treats an empty name as no file having been opened.
	 */
	private String openFileName = "";
	private String player = "";
	private String query = "";
	/**
	 * Pixels scrolled from the top of the list, kept between 0 and maxScroll().
	 */
	private double scrollOffset;

	private EditBox searchBox;
	private Button backButton;
	private int listLeft;
	private int listRight;
	private int listBottom;
	private int timeColumnWidth;
	private String ownName = "";

	public LogBrowserScreen(Screen parent) {
		super(Component.translatable("chatutils.logs.title"));
		this.parent = parent;
	}

	@Override
	protected void init() {
		// The list is at most 400 px wide and keeps a 10 px margin each side, e.g. a width of 300
		// gives 280 px from 10 to 290.
		int listWidth = Math.min(MAX_LIST_WIDTH, this.width - 20);
		this.listLeft = (this.width - listWidth) / 2;
		this.listRight = this.listLeft + listWidth;
		// The bottom 46 px hold the footer text and the buttons at height - 26.
		this.listBottom = this.height - 46;
		// The width of one formatted timestamp becomes the fixed time column offset for every
		// message row.
		this.timeColumnWidth = this.font.width(ChatUtilsClient.timeFormatter().format(ZonedDateTime.now()));
		// With no user the name stays empty, and isSelf then never matches.
		this.ownName = this.minecraft.getUser() == null ? "" : this.minecraft.getUser().getName();

		this.searchBox = new EditBox(this.font, this.listLeft, 22, listWidth, 16, Component.translatable("chatutils.logs.search"));
		this.searchBox.setMaxLength(96);
		this.searchBox.setHint(Component.translatable("chatutils.logs.search"));
		// init can run again on the same screen, so the stored query is restored rather than
		// reset.
		this.searchBox.setValue(this.query);
		this.searchBox.setResponder(value -> {
			this.query = value;
			applyQuery();
		});
		this.addRenderableWidget(this.searchBox);

		this.backButton = this.addRenderableWidget(Button.builder(Component.translatable("chatutils.logs.back"), button -> goBack())
				.bounds(this.width / 2 - 104, this.height - 26, 100, 20).build());
		this.addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
				.bounds(this.width / 2 + 4, this.height - 26, 100, 20).build());

		// Loaded only when empty, so a second init keeps the list, but an empty archive is listed
		// again each time.
		if (this.files.isEmpty()) { this.files = LogArchive.list(); }
		applyQuery();
		updateBackButton();
	}

	/**
	 * The file list has no level above it, so Back is disabled there.
	 */
	private void updateBackButton() { this.backButton.active = this.mode != Mode.FILES; }

	private void goBack() {
		// A player view returns to the messages view if a file was opened, otherwise to the file
		// list.
		if (this.mode == Mode.PLAYER) { this.mode = this.openFileName.isEmpty() ? Mode.FILES : Mode.MESSAGES; }
		else if (this.mode == Mode.MESSAGES) { this.mode = Mode.FILES; }
		this.scrollOffset = 0.0;
		applyQuery();
		updateBackButton();
	}

	private void applyQuery() {
		// Case and surrounding spaces are dropped, so "  Hello " becomes "hello" before matching.
		String needle = this.query.toLowerCase(Locale.ROOT).trim();
		if (this.mode == Mode.MESSAGES) {
			if (needle.isEmpty()) {
				this.visible = this.entries;
			} else {
				List<ChatEntry> hits = new ArrayList<>();
				for (ChatEntry entry : this.entries) {
					if (entry.matches(needle)) { hits.add(entry); }
				}
				this.visible = hits;
			}
		}
		// Filtering can shrink the list, so the offset is clamped again; with no overflow
		// maxScroll is 0 and the offset resets to 0.
		this.scrollOffset = Math.clamp(this.scrollOffset, 0.0, maxScroll());
	}

	private int rowCount() {
		return switch (this.mode) {
			case FILES -> filteredFiles().size();
			case MESSAGES -> this.visible.size();
			case PLAYER -> this.playerHits.size();
		};
	}

	/**
	 * Matches the needle as a case-insensitive substring of each label, building a new list on
	 * every call.
	 */
	private List<LogArchive.LogFile> filteredFiles() {
		String needle = this.query.toLowerCase(Locale.ROOT).trim();
		if (needle.isEmpty()) { return this.files; }
		List<LogArchive.LogFile> hits = new ArrayList<>();
		for (LogArchive.LogFile file : this.files) {
			if (file.label().toLowerCase(Locale.ROOT).contains(needle)) { hits.add(file); }
		}
		return hits;
	}

	private double maxScroll() {
		// Content height minus visible height, e.g. 30 rows give 360 px and a screen 240 high
		// gives 150 px, so 210 px can be scrolled.
		return Math.max(0, rowCount() * ROW_HEIGHT - (this.listBottom - LIST_TOP));
	}

	private void openFile(LogArchive.LogFile file) {
		// mode is set before applyQuery so the fresh messages, not the file list, are filtered,
		// and the query is cleared so the old file filter does not carry over.
		this.entries = LogArchive.read(file.path());
		this.openFileName = file.label();
		this.mode = Mode.MESSAGES;
		this.query = "";
		this.searchBox.setValue("");
		this.scrollOffset = 0.0;
		applyQuery();
		updateBackButton();
	}

	private void openPlayer(String name) {
		this.player = name;
		// The query is left as it is, but player results ignore it.
		this.playerHits = LogArchive.findByPlayer(name);
		this.mode = Mode.PLAYER;
		this.scrollOffset = 0.0;
		updateBackButton();
	}

	private boolean isSelf(String sender) {
		// Comparison ignores case; entries with a null sender are never counted as the player's
		// own.
		return sender != null && !this.ownName.isEmpty() && sender.equalsIgnoreCase(this.ownName);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		super.extractRenderState(graphics, mouseX, mouseY, partialTick);
		graphics.centeredText(this.font, heading(), this.width / 2, 8, 0xFFFFFFFF);

		graphics.fill(this.listLeft, LIST_TOP, this.listRight, this.listBottom, COLOR_PANEL);
		if (rowCount() == 0) {
			graphics.centeredText(this.font, Component.translatable(this.mode == Mode.FILES ? "chatutils.logs.empty" : "chatutils.logs.no_messages"),
					this.width / 2, LIST_TOP + (this.listBottom - LIST_TOP) / 2 - 4, COLOR_HINT);
		} else {
			int hovered = rowAt(mouseX, mouseY);
			graphics.enableScissor(this.listLeft, LIST_TOP, this.listRight, this.listBottom);
			// Only rows that can show are drawn; the extra 2 cover partly visible rows, e.g.
			// offset 30 and a 150 px list give rows 2 up to 16.
			int first = Math.max(0, (int) (this.scrollOffset / ROW_HEIGHT));
			int last = Math.min(rowCount(), first + (this.listBottom - LIST_TOP) / ROW_HEIGHT + 2);
			for (int i = first; i < last; i++) {
				// Rows scrolled partly above the list are clipped by the scissor set above.
				int y = LIST_TOP + (int) (i * ROW_HEIGHT - this.scrollOffset);
				if (this.mode == Mode.FILES) {
					renderFileRow(graphics, filteredFiles().get(i), y, i == hovered);
				} else if (this.mode == Mode.MESSAGES) {
					renderMessageRow(graphics, this.visible.get(i), null, y, i == hovered);
				} else {
					LogArchive.ArchivedEntry hit = this.playerHits.get(i);
					renderMessageRow(graphics, hit.entry(), hit.source(), y, i == hovered);
				}
			}
			graphics.disableScissor();
			renderScrollbar(graphics);
		}

		graphics.text(this.font, footer(), this.listLeft, this.listBottom + 4, COLOR_HINT);
	}

	private Component heading() {
		return switch (this.mode) {
			case FILES -> this.title;
			case MESSAGES -> Component.literal(this.openFileName);
			case PLAYER -> Component.translatable("chatutils.logs.player_heading", this.player);
		};
	}

	private Component footer() {
		return switch (this.mode) {
			case FILES -> Component.translatable("chatutils.logs.footer_files", rowCount());
			case MESSAGES -> Component.translatable("chatutils.logs.footer_messages", rowCount());
			case PLAYER -> Component.translatable("chatutils.logs.footer_player", rowCount());
		};
	}

	private void renderFileRow(GuiGraphicsExtractor graphics, LogArchive.LogFile file, int y, boolean hovered) {
		if (hovered) { graphics.fill(this.listLeft, y, this.listRight, y + ROW_HEIGHT, COLOR_ROW_HOVER); }
		// Integer division: 1023 shows as "1023 B" and 2047 as "1 KB".
		String size = file.size() < 1024 ? file.size() + " B" : (file.size() / 1024) + " KB";
		graphics.text(this.font, size, this.listLeft + PADDING, y + 2, COLOR_TIME);
		// Names start after the width of "9999 KB", so sizes up to four digits keep the column
		// aligned.
		int nameX = this.listLeft + PADDING + this.font.width("9999 KB") + 8;
		graphics.text(this.font, fit(file.label(), this.listRight - nameX - PADDING), nameX, y + 2, COLOR_CHAT);
	}

	private void renderMessageRow(GuiGraphicsExtractor graphics, ChatEntry entry, String source, int y, boolean hovered) {
		boolean self = isSelf(entry.sender());
		// The own-message tint is drawn first so the hover fill can stack on top of it.
		if (self) { graphics.fill(this.listLeft, y, this.listRight, y + ROW_HEIGHT, COLOR_ROW_SELF); }
		if (hovered) { graphics.fill(this.listLeft, y, this.listRight, y + ROW_HEIGHT, COLOR_ROW_HOVER); }
		int x = this.listLeft + PADDING;
		String time = ChatUtilsClient.timeFormatter().format(entry.time().atZone(ZoneId.systemDefault()));
		graphics.text(this.font, time, x, y + 2, COLOR_TIME);
		x += this.timeColumnWidth + 6;
		if (source != null) {
			String label = "[" + shortSource(source) + "]";
			graphics.text(this.font, label, x, y + 2, COLOR_SOURCE);
			x += this.font.width(label) + 4;
		}
		if (self) {
			String badge = Component.translatable("chatutils.logs.you").getString();
			graphics.text(this.font, badge, x, y + 2, COLOR_SELF);
			x += this.font.width(badge) + 4;
		}
		// The extra 6 px keep text clear of the scrollbar drawn 1 to 3 px inside listRight.
		int width = this.listRight - x - PADDING - 6;
		// Own messages keep the self colour whatever their kind; other CHAT entries and the rest
		// get different colours.
		graphics.text(this.font, fit(entry.text(), width), x, y + 2, self ? COLOR_SELF : entry.kind() == ChatEntry.Kind.CHAT ? COLOR_CHAT : COLOR_SYSTEM);
	}

	// Shortens a log source name to its date part and the first segment after it.
	private static String shortSource(String source) {
		// For "x-11-22-33.abc.def" this gives "11-22-33 abc"; if the suffix starts with a dot it
		// is kept whole, and without a match the first 20 characters are used.
		Matcher matcher = Pattern.compile("(\\d{2}-\\d{2}-\\d{2})\\.(.+)$").matcher(source);
		if (matcher.find()) {
			String suffix = matcher.group(2);
			int dot = suffix.indexOf('.');
			return matcher.group(1) + " " + (dot > 0 ? suffix.substring(0, dot) : suffix);
		}
		return source.length() > 20 ? source.substring(0, 20) : source;
	}

	private void renderScrollbar(GuiGraphicsExtractor graphics) {
		double max = maxScroll();
		if (max <= 0.0) { return; }
		int trackHeight = this.listBottom - LIST_TOP;
		int contentHeight = rowCount() * ROW_HEIGHT;
		// Thumb height is track squared over content height but at least 16, e.g. 150 * 150 / 360
		// = 62.
		int thumbHeight = Math.max(16, trackHeight * trackHeight / contentHeight);
		// The thumb moves through the free track in proportion to scrollOffset / max.
		int thumbY = LIST_TOP + (int) ((trackHeight - thumbHeight) * (this.scrollOffset / max));
		graphics.fill(this.listRight - 3, thumbY, this.listRight - 1, thumbY + thumbHeight, COLOR_SCROLLBAR);
	}

	private int rowAt(double mouseX, double mouseY) {
		// -1 marks a point outside the list panel.
		if (mouseX < this.listLeft || mouseX >= this.listRight || mouseY < LIST_TOP || mouseY >= this.listBottom) { return -1; }
		// The offset is added back to map screen y to a row, e.g. 5 px into the panel with offset
		// 30 gives (5 + 30) / 12 = row 2.
		int index = (int) ((mouseY - LIST_TOP + this.scrollOffset) / ROW_HEIGHT);
		return index >= 0 && index < rowCount() ? index : -1;
	}

	// Truncates the text with an ellipsis so it fits into the given pixel width.
	private String fit(String value, int maxWidth) {
		// A non-positive width leaves the text untouched rather than cutting it to nothing.
		if (maxWidth <= 0 || this.font.width(value) <= maxWidth) { return value; }
		int ellipsis = this.font.width("...");
		int low = 0;
		int high = value.length();
		while (low < high) {
			// Binary search for the longest prefix that still fits with the ellipsis; rounding mid
			// up makes low = mid always progress, and low can end at 0.
			int mid = (low + high + 1) / 2;
			if (this.font.width(value.substring(0, mid)) + ellipsis <= maxWidth) { low = mid; } else { high = mid - 1; }
		}
		return value.substring(0, low) + "...";
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// Widgets such as the search box and buttons get the click first.
		if (super.mouseClicked(event, doubleClick)) { return true; }
		int index = rowAt(event.x(), event.y());
		// Other buttons and clicks outside rows are reported as unhandled.
		if (index < 0 || event.button() != GLFW.GLFW_MOUSE_BUTTON_LEFT) { return false; }
		if (this.mode == Mode.FILES) {
			openFile(filteredFiles().get(index));
		} else {
			ChatEntry entry = this.mode == Mode.MESSAGES ? this.visible.get(index) : this.playerHits.get(index).entry();
			String sender = entry.sender();
			// In the messages view a sender opens that player's messages; system entries with no
			// sender, and any row in the player view, copy the text instead.
			if (sender != null && this.mode != Mode.PLAYER) { openPlayer(sender); } else { ChatUtilsClient.copyToClipboard(this.minecraft, entry.text()); }
		}
		return true;
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		if (super.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) { return true; }
		// One wheel notch moves three rows (36 px); positive scrollY scrolls up by lowering the
		// offset.
		this.scrollOffset = Math.clamp(this.scrollOffset - scrollY * ROW_HEIGHT * 3.0, 0.0, maxScroll());
		return true;
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		// Escape steps back one level and only closes the screen from the file list.
		if (event.isEscape() && this.mode != Mode.FILES) {
			goBack();
			return true;
		}
		return super.keyPressed(event);
	}

	@Override
	public boolean isPauseScreen() { return false; }

	@Override
	public void onClose() { this.minecraft.setScreenAndShow(this.parent); }
}
