/*
 * Lets the player move the chat by dragging a translucent rectangle. The rectangle is sized from
 * the chat width and focused-height options and placed at the default chat corner, shifted by the
 * configured offsets. A left press inside it starts a drag and records the grab point relative to
 * the offset. Each drag event rewrites the offsets in the shared config, so the next frame draws
 * the rectangle there. Releasing the drag or closing the screen saves the config, and the reset
 * button zeroes both offsets and saves.
 */
package dev.eyw.chatutils.screen;

import dev.eyw.chatutils.ChatUtilsConfig;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/** Drag the chat-position ghost; drop it wherever the chat offset should land. */
public class ChatPositionScreen extends Screen {
    /**
     * These are ARGB colours; the 0x66 alpha leaves the ghost fill partly see-through.
     */
    private static final int COLOR_GHOST = 0x66FFFFFF;
    private static final int COLOR_BORDER = 0xFF7FC7FF;
    private static final int COLOR_HINT = 0xFFA8A8A8;

    private final Screen parent;
    /**
     * Only a press inside the ghost sets this flag, and releasing the mouse clears it.
     */
    private boolean dragging;
    /**
     * Holds the cursor position minus the offset at press time, so cursor minus grab keeps the
     * same point of the ghost under the cursor.
     */
    private double grabX;
    private double grabY;

    public ChatPositionScreen(Screen parent) {
        super(Component.translatable("chatutils.position.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.translatable("chatutils.position.reset"), b -> {
            ChatUtilsConfig.get().chatOffsetX = 0;
            ChatUtilsConfig.get().chatOffsetY = 0;
            ChatUtilsConfig.save();
        }).bounds(width / 2 - 104, height - 26, 100, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(width / 2 + 4, height - 26, 100, 20).build());
    }

    private int ghostWidth() {
        return ChatComponent.getWidth(minecraft.options.chatWidth().get());
    }

    private int ghostHeight() {
        return ChatComponent.getHeight(minecraft.options.chatHeightFocused().get());
    }

    /**
     * The left edge sits 2 pixels in from the screen edge, then the stored offset is added; a
     * negative offset moves it left.
     */
    private int ghostLeft() {
        return 2 + ChatUtilsConfig.get().chatOffsetX;
    }

    /**
     * The ghost's bottom sits 48 pixels above the screen bottom before the vertical offset is
     * added; for example, height 240, ghost height 90 and offset 0 give top 102.
     */
    private int ghostTop() {
        return this.height - 48 - ghostHeight() + ChatUtilsConfig.get().chatOffsetY;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Drawing after super places the ghost and labels on top of what the base screen draws.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        int left = ghostLeft();
        int top = ghostTop();
        int right = left + ghostWidth();
        int bottom = top + ghostHeight();
        graphics.fill(left, top, right, bottom, COLOR_GHOST);
        graphics.outline(left, top, ghostWidth(), ghostHeight(), COLOR_BORDER);
        // Shifted up 4 pixels so the single text line sits roughly centred in the ghost.
        graphics.centeredText(font, Component.translatable("chatutils.position.ghost"),
                (left + right) / 2, (top + bottom) / 2 - 4, 0xFFFFFFFF);
        graphics.centeredText(font, this.title, this.width / 2, 12, 0xFFFFFFFF);
        graphics.centeredText(font, Component.translatable("chatutils.position.hint",
                ChatUtilsConfig.get().chatOffsetX, ChatUtilsConfig.get().chatOffsetY), this.width / 2, 26, COLOR_HINT);
    }

    /**
     * The bounds are half-open: the left and top edges count as inside, the right and bottom edges
     * do not.
     */
    private boolean inGhost(double x, double y) {
        return x >= ghostLeft() && x < ghostLeft() + ghostWidth()
                && y >= ghostTop() && y < ghostTop() + ghostHeight();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Widgets get the click first, so pressing a button that overlaps the ghost does not start
        // a drag.
        if (super.mouseClicked(event, doubleClick)) {
            return true;
        }
        if (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT && inGhost(event.x(), event.y())) {
            dragging = true;
            // For example, offset 10 and a press at x 50 give grabX 40; moving to x 70 then sets
            // the offset to 30.
            grabX = event.x() - ChatUtilsConfig.get().chatOffsetX;
            grabY = event.y() - ChatUtilsConfig.get().chatOffsetY;
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (!dragging) {
            return super.mouseDragged(event, dragX, dragY);
        }
        ChatUtilsConfig config = ChatUtilsConfig.get();
        // Offsets change on every drag event without being saved; rounding turns fractional mouse
        // coordinates into whole pixels.
        config.chatOffsetX = (int) Math.round(event.x() - grabX);
        config.chatOffsetY = (int) Math.round(event.y() - grabY);
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (dragging) {
            dragging = false;
            // Saving happens once per drag rather than on each movement.
            ChatUtilsConfig.save();
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while this screen is open.
        return false;
    }

    @Override
    public void onClose() {
        // Saves again so offsets changed by a drag that never got its release are still persisted.
        ChatUtilsConfig.save();
        minecraft.setScreenAndShow(parent);
    }
}
