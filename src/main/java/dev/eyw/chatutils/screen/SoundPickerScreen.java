/*
 * Shows a searchable, scrollable list of sound identifiers and, when a row is left-clicked, stores
 * it in the config as the ping sound and plays it as a preview. init lays out the list bounds,
 * gathers every sound into allSounds, and filters them into visible through refresh, which the
 * search box also calls on each edit. tick compares the sound manager's available-sound count with
 * knownSoundCount and rebuilds both lists when they differ, keeping the current query. Rendering,
 * hit-testing and scrolling all read the bounds set in init and the shared scrollOffset. After the
 * custom-folder button, a status message replaces the footer for eight seconds.
 */
package dev.eyw.chatutils.screen;

import dev.eyw.chatutils.ChatUtilsClient;
import dev.eyw.chatutils.ChatUtilsConfig;
import dev.eyw.chatutils.PingDetector;
import dev.eyw.chatutils.sound.CustomSoundPlayer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import org.lwjgl.glfw.GLFW;

/**
 * Browse the sounds available on the instance plus whatever was dropped into the custom sound
 * folder, and pick the ping sound. Clicking a row selects and previews it. Whenever the count of
 * available sounds changes, the list is rebuilt from the tick loop, keeping the search text the
 * player had typed.
 */
public class SoundPickerScreen extends Screen
{
    private static final int ROW_HEIGHT = 12;
    private static final int PADDING = 4;
    private static final int LIST_TOP = 44;
    private static final int MAX_LIST_WIDTH = 400;

    private static final int COLOR_PANEL = 0xB0000000;
    private static final int COLOR_ROW_HOVER = 0x40FFFFFF;
    private static final int COLOR_SELECTED = 0x662E6FD9;
    private static final int COLOR_TEXT = 0xFFE8E8E8;
    private static final int COLOR_BUNDLED = 0xFFE8D28C;
    private static final int COLOR_HINT = 0xFFA8A8A8;

    private final Screen parent;
    private EditBox searchBox;

    private List<String> allSounds = List.of();
    private List<String> visible = List.of();
    private double scrollOffset;
    /**
     * Starts at -1, which no list size can equal; collectSounds overwrites it with the catalogue
     * size it just read, so tick can detect later changes.
     */
    private int knownSoundCount = -1;
    private Component status = Component.empty();
    /**
     * Wall-clock time in milliseconds; while it is 0 or already past, the footer shows the visible
     * count instead of the status.
     */
    private long statusExpiresAt;

    /**
     * Set in init and read by rendering, rowAt and maxScroll, so none of them give sensible
     * results before init has run.
     */
    private int listLeft;
    private int listRight;
    private int listBottom;

    public SoundPickerScreen(Screen parent)
    {
        super(Component.translatable("chatutils.sounds.title"));
        this.parent = parent;
    }

    @Override
    protected void init()
    {
        // The list is capped at 400 px and otherwise keeps a 10 px margin on each side. For
        // example, a width of 300 gives listWidth 280, listLeft 10 and listRight 290, and a width
        // of 600 gives 400, 100 and 500.
        int listWidth = Math.min(MAX_LIST_WIDTH, this.width - 20);
        this.listLeft = (this.width - listWidth) / 2;
        this.listRight = this.listLeft + listWidth;
        // Leaves 46 px under the list for the footer text at listBottom + 4 and the button row at
        // height - 26.
        this.listBottom = this.height - 46;

        // Must come before refresh, because refresh filters allSounds.
        this.collectSounds();

        this.searchBox = new EditBox(
                this.font,
                this.listLeft,
                22,
                listWidth,
                16,
                Component.translatable("chatutils.sounds.search")
        );
        this.searchBox.setMaxLength(96);
        this.searchBox.setHint(Component.translatable("chatutils.sounds.search"));
        this.searchBox.setResponder(this::refresh);
        this.addRenderableWidget(this.searchBox);

        // Three buttons with PADDING between them are centred on the screen. For listWidth 280
        // each is (280 - 8) / 3 = 90 px wide, 278 in total. For listWidth 400 each is min(120,
        // 130) = 120 px, 368 in total.
        int buttonWidth = Math.min(120, (listWidth - 2 * PADDING) / 3);
        int totalWidth = 3 * buttonWidth + 2 * PADDING;
        int buttonX = (this.width - totalWidth) / 2;

        this.addRenderableWidget(Button.builder(Component.translatable("chatutils.sounds.custom"), b -> this.importCustomSounds())
                .bounds(buttonX, this.height - 26, buttonWidth, 20).build());
        this.addRenderableWidget(Button.builder(Component.translatable("chatutils.sounds.none"), b -> {
                    // "none" is the value currentSelection treats as no selection, so no row is
                    // highlighted after this.
                    ChatUtilsConfig.get().pingSound = "none";
                    ChatUtilsConfig.save();
                    this.onClose();
                })
                .bounds(buttonX + buttonWidth + PADDING, this.height - 26, buttonWidth, 20).build());
        this.addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> this.onClose())
                .bounds(buttonX + 2 * (buttonWidth + PADDING), this.height - 26, buttonWidth, 20).build());

        this.setInitialFocus(this.searchBox);
        // Fills visible with every sound and clamps the scroll offset to the new list, matching
        // the empty search box created above.
        this.refresh("");
    }

    private void collectSounds()
    {
        List<String> sounds = new ArrayList<>();

        // The bundled pack sounds first, then the custom sounds the user dropped into the folder,
        // then the rest of the installed catalogue after them.
        for (String name : PingDetector.SOUNDS)
        {
            // Bundled names are listed under the "chatutils:" namespace, and mouseClicked strips
            // that namespace again before saving.
            sounds.add("chatutils:" + name);
        }

        for (String file : CustomSoundPlayer.list())
        {
            sounds.add(CustomSoundPlayer.PREFIX + file);
        }

        // The count and the identifiers come from the same snapshot, so tick compares against
        // exactly what was listed.
        List<Identifier> available = new ArrayList<>(this.minecraft.getSoundManager().getAvailableSounds());
        this.knownSoundCount = available.size();
        // Identifiers in the chatutils namespace are dropped here, so the only "chatutils:" rows
        // are the ones built from PingDetector.SOUNDS above. The rest are added in sorted order.
        available.stream()
                .map(Identifier::toString)
                .filter(id -> !id.startsWith("chatutils:"))
                .sorted()
                .forEach(sounds::add);
        // Immutable, so when refresh assigns it directly to visible, neither list can be changed
        // through the other.
        this.allSounds = List.copyOf(sounds);
    }

    private void importCustomSounds()
    {
        // Creates the folder if needed, rescans, and copies the folder's absolute path to the
        // clipboard. A failure to create the folder is only logged, and the rescan still runs.
        Path folder = CustomSoundPlayer.folder();
        try
        {
            Files.createDirectories(folder);
        }
        catch (IOException e)
        {
            ChatUtilsClient.LOGGER.warn("Could not create the custom sound folder", e);
        }

        CustomSoundPlayer.clearCache();
        this.collectSounds();
        // Re-applies the typed query, so the filter survives the rescan. The null check covers a
        // call before init has built the search box.
        this.refresh(this.searchBox == null ? "" : this.searchBox.getValue());

        // The status reports the empty-folder message with the path when no custom files are
        // listed, and the loaded count otherwise.
        int count = CustomSoundPlayer.list().size();
        ChatUtilsClient.copyToClipboard(this.minecraft, folder.toAbsolutePath().toString());
        this.setStatus(count == 0
                ? Component.translatable("chatutils.sounds.custom_empty", folder.toAbsolutePath().toString())
                : Component.translatable("chatutils.sounds.custom_loaded", count));
    }

    private void setStatus(Component message)
    {
        this.status = message;
        this.statusExpiresAt = System.currentTimeMillis() + 8000L;
    }

    @Override
    public void tick()
    {
        super.tick();
        // Only the size is compared, so a change that keeps the count the same does not trigger a
        // rebuild.
        int now = this.minecraft.getSoundManager().getAvailableSounds().size();
        if (now != this.knownSoundCount)
        {
            this.collectSounds();
            this.refresh(this.searchBox == null ? "" : this.searchBox.getValue());
        }
    }

    private void refresh(String query)
    {
        // The match is a case-insensitive substring test on the trimmed query. For example, "
        // ChatUtils " becomes "chatutils" and matches every bundled row.
        String needle = query.toLowerCase(Locale.ROOT).trim();
        if (needle.isEmpty())
        {
            this.visible = this.allSounds;
        }
        else
        {
            List<String> hits = new ArrayList<>();
            for (String sound : this.allSounds)
            {
                if (sound.toLowerCase(Locale.ROOT).contains(needle))
                {
                    hits.add(sound);
                }
            }
            this.visible = hits;
        }
        // Re-clamps the offset so that a shorter filtered list is not left scrolled past its end.
        this.scrollOffset = Math.clamp(this.scrollOffset, 0, this.maxScroll());
    }

    private double maxScroll()
    {
        // The result is total row height minus visible height, never below 0. For example, at
        // screen height 240 the view is 194 - 44 = 150 px, so 50 sounds give 600 - 150 = 450.
        return Math.max(0, this.visible.size() * ROW_HEIGHT - (this.listBottom - LIST_TOP));
    }

    /**
     * Converts the stored config value into the form the rows use. Null, blank or "none" gives "",
     * custom values stay unchanged, and a bare name such as "ding" becomes "chatutils:ding". A
     * value that already has a namespace, such as "minecraft:x", is kept as is.
     */
    private String currentSelection()
    {
        String configured = ChatUtilsConfig.get().pingSound;
        if (configured == null || configured.isBlank() || "none".equals(configured))
        {
            return "";
        }
        if (CustomSoundPlayer.isCustom(configured))
        {
            return configured;
        }
        return configured.contains(":") ? configured : "chatutils:" + configured;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick)
    {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(this.font, this.title, this.width / 2, 8, 0xFFFFFFFF);

        graphics.fill(this.listLeft, LIST_TOP, this.listRight, this.listBottom, COLOR_PANEL);

        String selection = this.currentSelection();
        int hovered = this.rowAt(mouseX, mouseY);
        String bundledPrefix = "chatutils:";

        // The scissor clips rows that are only partly inside the panel at its top and bottom
        // edges.
        graphics.enableScissor(this.listLeft, LIST_TOP, this.listRight, this.listBottom);
        // Only rows that can be in view are drawn. With offset 30, first is 30 / 12 = 2. With a
        // 150 px view, last is min(size, 2 + 12 + 2), where the extra 2 covers partly visible
        // rows.
        int first = Math.max(0, (int) (this.scrollOffset / ROW_HEIGHT));
        int last = Math.min(this.visible.size(), first + (this.listBottom - LIST_TOP) / ROW_HEIGHT + 2);

        for (int i = first; i < last; i++)
        {
            String sound = this.visible.get(i);
            // Continuing the example, row 2 sits at 44 + 24 - 30 = 38, partly above LIST_TOP, so
            // the scissor cuts it off.
            int y = LIST_TOP + (int) (i * ROW_HEIGHT - this.scrollOffset);

            // The selection fill is drawn before the hover fill, and both are translucent, so a
            // hovered selected row shows them blended.
            if (sound.equals(selection))
            {
                graphics.fill(this.listLeft, y, this.listRight, y + ROW_HEIGHT, COLOR_SELECTED);
            }
            if (i == hovered)
            {
                graphics.fill(this.listLeft, y, this.listRight, y + ROW_HEIGHT, COLOR_ROW_HOVER);
            }

            // Bundled and custom sounds share the accent colour; catalogue sounds use the plain
            // text colour.
            boolean bundled = sound.startsWith(bundledPrefix)
                    || CustomSoundPlayer.isCustom(sound);
            graphics.text(this.font, sound, this.listLeft + PADDING, y + 2, bundled ? COLOR_BUNDLED : COLOR_TEXT);
        }
        graphics.disableScissor();

        Component footer = System.currentTimeMillis() < this.statusExpiresAt
                ? this.status
                : Component.translatable("chatutils.sounds.footer", this.visible.size());
        // The footer, whether status or count, is cut with an ellipsis to the list width.
        graphics.text(this.font, this.fit(footer.getString(), this.listRight - this.listLeft), this.listLeft, this.listBottom + 4, COLOR_HINT);
    }

    /**
     * Uses a binary search for the longest prefix whose width plus "..." fits. Because mid rounds
     * up, low = mid always moves forward, and the loop ends with low == high. If even "..." alone
     * is too wide, the result is just "...". A maxWidth of 0 or less returns the value unchanged.
     */
    private String fit(String value, int maxWidth)
    {
        if (maxWidth <= 0 || this.font.width(value) <= maxWidth)
        {
            return value;
        }
        int ellipsis = this.font.width("...");
        int low = 0;
        int high = value.length();
        while (low < high)
        {
            int mid = (low + high + 1) / 2;
            if (this.font.width(value.substring(0, mid)) + ellipsis <= maxWidth)
            {
                low = mid;
            }
            else
            {
                high = mid - 1;
            }
        }
        return value.substring(0, low) + "...";
    }

    /**
     * Returns -1 outside the panel or below the last row. For example, mouseY 80 with offset 30
     * gives (36 + 30) / 12 = row 5.
     */
    private int rowAt(double mouseX, double mouseY)
    {
        if (mouseX < this.listLeft || mouseX >= this.listRight || mouseY < LIST_TOP || mouseY >= this.listBottom)
        {
            return -1;
        }
        int index = (int) ((mouseY - LIST_TOP + this.scrollOffset) / ROW_HEIGHT);
        return index >= 0 && index < this.visible.size() ? index : -1;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick)
    {
        // Buttons and the search box get the click first, so clicks on them never select a row.
        if (super.mouseClicked(event, doubleClick))
        {
            return true;
        }
        int index = this.rowAt(event.x(), event.y());
        if (index >= 0 && event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT)
        {
            String sound = this.visible.get(index);
            String bundledPrefix = "chatutils:";
            // Bundled sounds are saved without their namespace, which currentSelection adds back.
            // Custom and other namespaced sounds are saved whole.
            String value = sound.startsWith(bundledPrefix)
                    ? sound.substring(bundledPrefix.length())
                    : sound;
            ChatUtilsConfig.get().pingSound = value;
            ChatUtilsConfig.save();
            this.preview(sound);
            return true;
        }
        return false;
    }

    private void preview(String sound)
    {
        // Custom sounds go to CustomSoundPlayer. Everything else is played as a UI sound at pitch
        // 1.0. Both paths clamp volume to the range 0 to 2.
        if (CustomSoundPlayer.isCustom(sound))
        {
            CustomSoundPlayer.play(sound, Math.clamp(ChatUtilsConfig.get().pingVolume, 0F, 2F));
            return;
        }

        // For an identifier that does not parse there is no preview, but the config was already
        // saved by mouseClicked.
        Identifier id = Identifier.tryParse(sound);
        if (id == null)
        {
            return;
        }
        this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(
                SoundEvent.createVariableRangeEvent(id),
                1.0F,
                Math.clamp(ChatUtilsConfig.get().pingVolume, 0F, 2F)
        ));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY)
    {
        if (super.mouseScrolled(mouseX, mouseY, scrollX, scrollY))
        {
            return true;
        }
        // Each scroll notch moves three rows (36 px). A positive scrollY, scrolling up, lowers the
        // offset.
        this.scrollOffset = Math.clamp(this.scrollOffset - scrollY * ROW_HEIGHT * 3, 0, this.maxScroll());
        return true;
    }

    @Override
    public boolean isPauseScreen()
    {
        // Keeps the game running behind the screen in single-player.
        return false;
    }

    @Override
    public void onClose()
    {
        // Returns to the screen that opened this one, rather than closing all screens.
        this.minecraft.setScreenAndShow(this.parent);
    }
}
