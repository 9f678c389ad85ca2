/*
 * Builds a settings page of checkboxes, a volume slider and buttons that open sub-screens, all
 * reading and writing the shared config object. Widgets are laid out top-down from a computed
 * start row: two columns of checkboxes, then the slider row, then two rows of three buttons. The
 * keybinds and done buttons are pinned to the bottom. Every checkbox and slider change writes its
 * field and saves at once. The counts and the sound name shown in button labels are read from the
 * config when init builds the widgets, and each sub-screen receives this screen as its parent.
 */
package dev.eyw.chatutils.screen;

import dev.eyw.chatutils.ChatUtilsClient;
import dev.eyw.chatutils.ChatUtilsConfig;
import dev.eyw.chatutils.PingDetector;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.controls.KeyBindsScreen;
import net.minecraft.network.chat.Component;

public class ChatUtilsSettingsScreen extends Screen {
    /**
     * ROW spaces the checkbox rows, and WIDTH is the content width. CONTENT_HEIGHT matches the
     * laid-out block: 4 rows of 18, a gap of 24, 26, 24, then a 20-high last row gives 166.
     */
    private static final int ROW = 18;
    private static final int WIDTH = 300;
    private static final int CONTENT_HEIGHT = 166;

    private final Screen parent;

    public ChatUtilsSettingsScreen(Screen parent) {
        super(Component.translatable("chatutils.settings.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        ChatUtilsConfig config = ChatUtilsConfig.get();
        int left = (this.width - WIDTH) / 2;
        // Centres the content block in the height above the 34-pixel bottom strip, adds 14, and
        // never starts above 28, which keeps it below the title at 12; for example, height 300
        // gives (300-34-166)/2+14 = 64.
        int startY = Math.max(28, (this.height - 34 - CONTENT_HEIGHT) / 2 + 14);
        // The second checkbox column starts 154 pixels in, which is col plus an 8-pixel gap.
        int col = 146;
        int y = startY;

        addRenderableWidget(checkbox(left, y, "chatutils.settings.ping_enabled",
                config.pingEnabled, v -> config.pingEnabled = v));
        addRenderableWidget(checkbox(left + col + 8, y, "chatutils.settings.ping_own_name",
                config.pingOnOwnName, v -> { config.pingOnOwnName = v; PingDetector.invalidate(); }));
        y += ROW;
        addRenderableWidget(checkbox(left, y, "chatutils.settings.ping_ignore_self",
                config.pingIgnoreOwnMessages, v -> config.pingIgnoreOwnMessages = v));
        addRenderableWidget(checkbox(left + col + 8, y, "chatutils.settings.ping_highlight",
                config.pingHighlight, v -> config.pingHighlight = v));
        y += ROW;
        addRenderableWidget(checkbox(left, y, "chatutils.settings.chat_timestamps",
                config.chatTimestamps, v -> config.chatTimestamps = v));
        addRenderableWidget(checkbox(left + col + 8, y, "chatutils.settings.log_to_file",
                config.logToFile, v -> config.logToFile = v));
        y += ROW;
        addRenderableWidget(checkbox(left, y, "chatutils.settings.chat_animation",
                config.chatInputAnimation, v -> config.chatInputAnimation = v));
        addRenderableWidget(checkbox(left + col + 8, y, "chatutils.settings.download_button",
                config.chatDownloadButton, v -> config.chatDownloadButton = v));
        y += ROW;
        addRenderableWidget(checkbox(left, y, "chatutils.settings.drag_select",
                config.chatDragSelect, v -> config.chatDragSelect = v));
        // A larger 24-pixel gap separates the checkboxes from the slider row.
        y += 24;

        // The slider takes WIDTH minus 74 so the 70-wide test button and a 4-pixel gap fill the
        // rest of the 300-pixel row.
        addRenderableWidget(new VolumeSlider(left, y, WIDTH - 74));
        addRenderableWidget(Button.builder(Component.translatable("chatutils.settings.test"),
                b -> PingDetector.alertNow(minecraft)).bounds(left + WIDTH - 70, y, 70, 20).build());
        y += 26;

        // Three 97-wide buttons with 4-pixel gaps total 299 and fit the 300 width, at x offsets 0,
        // 101 and 202.
        int third = 97;
        addRenderableWidget(Button.builder(Component.translatable("chatutils.settings.sound", soundLabel()),
                b -> minecraft.setScreenAndShow(new SoundPickerScreen(this))).bounds(left, y, third, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("chatutils.settings.keywords", config.pingKeywords.size()),
                b -> minecraft.setScreenAndShow(new PingKeywordScreen(this))).bounds(left + third + 4, y, third, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("chatutils.settings.quick_messages", config.quickMessages.size()),
                b -> minecraft.setScreenAndShow(new QuickMessageScreen(this))).bounds(left + (third + 4) * 2, y, third, 20).build());
        y += 24;

        addRenderableWidget(Button.builder(Component.translatable("chatutils.settings.ignored", config.ignoredPlayers.size()),
                b -> minecraft.setScreenAndShow(new IgnoredPlayerScreen(this))).bounds(left, y, third, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("chatutils.settings.verify"),
                b -> minecraft.setScreenAndShow(new VerifyHistoryScreen(this))).bounds(left + third + 4, y, third, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("chatutils.settings.move_chat"),
                b -> minecraft.setScreenAndShow(new ChatPositionScreen(this))).bounds(left + (third + 4) * 2, y, third, 20).build());

        addRenderableWidget(Button.builder(Component.translatable("chatutils.settings.keybinds"),
                b -> minecraft.setScreenAndShow(new KeyBindsScreen(this, minecraft.options)))
                .bounds(this.width / 2 - 104, this.height - 28, 100, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(this.width / 2 + 4, this.height - 28, 100, 20).build());
    }

    /**
     * Each checkbox saves the whole config right after its setter runs, so toggles persist without
     * pressing done.
     */
    private Checkbox checkbox(int x, int y, String key, boolean initial, Consumer<Boolean> setter) {
        return Checkbox.builder(Component.translatable(key), font).pos(x, y).selected(initial)
                .onValueChange((box, value) -> {
                    setter.accept(value);
                    ChatUtilsConfig.save();
                }).build();
    }

    private String soundLabel() {
        String sound = ChatUtilsConfig.get().pingSound;
        // A null or whitespace-only sound name is shown as "none".
        return sound == null || sound.isBlank() ? "none" : sound;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, this.title, this.width / 2, 12, 0xFFFFFFFF);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        // The save runs before the parent is shown. The time formatter is refreshed only on this
        // close path, not when the timestamps checkbox changes.
        ChatUtilsConfig.save();
        ChatUtilsClient.refreshTimeFormatter();
        minecraft.setScreenAndShow(parent);
    }

    /**
     * Maps the slider's 0 to 1 value onto a stored volume of 0 to 2, labelled as 0 to 200; for
     * example, stored 1.5 gives slider 0.75 and the label 150.
     */
    private static class VolumeSlider extends AbstractSliderButton {
        VolumeSlider(int x, int y, int width) {
            // Clamping makes any stored volume outside 0 to 2 start the slider at the nearer end.
            super(x, y, width, 20, Component.empty(), Math.clamp(ChatUtilsConfig.get().pingVolume / 2.0, 0, 1));
            // The label is built here because the constructor passes an empty message.
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.translatable("chatutils.settings.volume", Math.round(value * 200)));
        }

        @Override
        protected void applyValue() {
            // Writes and saves on each applied value change, which can happen many times during
            // one slider drag.
            ChatUtilsConfig.get().pingVolume = (float) (value * 2);
            ChatUtilsConfig.save();
        }
    }
}
