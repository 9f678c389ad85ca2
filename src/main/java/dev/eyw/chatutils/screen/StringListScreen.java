package dev.eyw.chatutils.screen;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * A scrollable list of strings with an input field for adding new entries and right-click to remove
 * one. Behavior (where entries are stored, what they mean, how they're shown) is left to subclasses.
 *
 * <p>Scrolling, layout, hover, right-click removal, and rendering are all here.
 */
public abstract class StringListScreen extends Screen
{
    /** Row height in pixels. */
    protected static final int ROW_HEIGHT = 14;

    /** Side padding inside the list area, and the left inset for the row index badge. */
    protected static final int PADDING = 4;

    /** Y of the top edge of the entry list, below the input row. */
    protected static final int LIST_TOP = 44;

    /** Preferred max width; on narrow viewports the list clamps to leave a 10px margin each side. */
    private static final int MAX_LIST_WIDTH = 400;

    private static final int COLOR_PANEL = 0xB0000000;
    private static final int COLOR_ROW_HOVER = 0x40FFFFFF;
    private static final int COLOR_INDEX = 0xFF7F7F7F;

    /** Default row foreground. Subclasses ({@link #colorFor}) can override. */
    protected static final int COLOR_TEXT = 0xFFE8E8E8;

    /** Accent foreground for subclasses. */
    protected static final int COLOR_ACCENT = 0xFFE8D28C;

    private static final int COLOR_HINT = 0xFFA8A8A8;

    private final Screen parent;
    private EditBox input;
    private double scrollOffset;
    protected int listLeft;
    protected int listRight;
    protected int listBottom;
    private int indexColumnWidth;

    protected StringListScreen(Component title, Screen parent)
    {
        super(title);
        this.parent = parent;
    }

    /** The live, editable list backing this screen. The {@link #addCurrent} button appends here. */
    protected abstract List<String> entries();

    /** Fired when the list mutates (add or remove). */
    protected abstract void onChanged();

    /** Placeholder text shown when the input is empty. */
    protected abstract Component inputHint();

    /** Shown centered when the list is empty. */
    protected abstract Component emptyText();

    /** Single footer line shown below the list. */
    protected abstract Component footerText();

    /** Called when an entry is left-clicked or picked with its number key. */
    protected void onActivate(String value) {}

    /** Optional: subclasses return true to enable "press 1-9 to activate the Nth entry". */
    protected boolean numberKeysActivate()
    {
        return false;
    }

    /** Per-row text color. Subclasses may override. */
    protected int colorFor(String value)
    {
        return COLOR_TEXT;
    }

    @Override
    protected void init()
    {
        int listWidth = Math.min(MAX_LIST_WIDTH, this.width - 20);
        this.listLeft = (this.width - listWidth) / 2;
        this.listRight = this.listLeft + listWidth;
        this.listBottom = this.height - 46;
        // "9." is the widest index badge, since badges only go up to 9.
        this.indexColumnWidth = this.font.width("9.");

        int addButtonWidth = 50;
        // The field leaves room on its right for the 50 px Add button plus the padding gap.
        this.input = new EditBox(
                this.font,
                this.listLeft,
                22,
                listWidth - addButtonWidth - PADDING,
                16,
                inputHint()
        );
        this.input.setMaxLength(256);
        this.input.setHint(inputHint());
        this.addRenderableWidget(this.input);

        this.addRenderableWidget(Button.builder(Component.translatable("chatutils.quick.add"), b -> this.addCurrent())
                .bounds(this.listRight - addButtonWidth, 22, addButtonWidth, 16).build());

        this.addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> this.onClose())
                .bounds(this.width / 2 - 50, this.height - 26, 100, 20).build());

        this.setInitialFocus(this.input);
    }

    private void addCurrent()
    {
        // Input is trimmed and blank input is ignored. Duplicate entries are not checked.
        String value = this.input.getValue().trim();
        if (value.isEmpty())
        {
            return;
        }
        this.entries().add(value);
        this.onChanged();
        this.input.setValue("");
        // Focus goes back to the field so several entries can be typed one after another.
        this.setFocused(this.input);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick)
    {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(this.font, this.title, this.width / 2, 8, 0xFFFFFFFF);

        graphics.fill(this.listLeft, LIST_TOP, this.listRight, this.listBottom, COLOR_PANEL);

        List<String> values = this.entries();
        if (values.isEmpty())
        {
            graphics.centeredText(
                    this.font,
                    this.emptyText(),
                    this.width / 2,
                    LIST_TOP + (this.listBottom - LIST_TOP) / 2 - 4,
                    COLOR_HINT
            );
        }
        else
        {
            int hovered = this.rowAt(mouseX, mouseY);
            // The text column always starts after the index column plus a 6 px gap, even when no
            // badges are drawn.
            int textX = this.listLeft + PADDING + this.indexColumnWidth + 6;
            int textWidth = this.listRight - textX - PADDING;

            graphics.enableScissor(this.listLeft, LIST_TOP, this.listRight, this.listBottom);
            for (int i = 0; i < values.size(); i++)
            {
                int y = LIST_TOP + (int) (i * ROW_HEIGHT - this.scrollOffset);
                // Rows entirely above or below the viewport are skipped. The scissor clips rows
                // that are only partly visible.
                if (y + ROW_HEIGHT < LIST_TOP || y >= this.listBottom)
                {
                    continue;
                }
                if (i == hovered)
                {
                    graphics.fill(this.listLeft, y, this.listRight, y + ROW_HEIGHT, COLOR_ROW_HOVER);
                }
                // Badges appear only on the first nine rows, matching keys 1–9.
                if (i < 9 && this.numberKeysActivate())
                {
                    graphics.text(this.font, (i + 1) + ".", this.listLeft + PADDING, y + 3, COLOR_INDEX);
                }
                String value = values.get(i);
                graphics.text(this.font, this.fit(value, textWidth), textX, y + 3, this.colorFor(value));
            }
            graphics.disableScissor();
        }

        graphics.text(this.font, this.footerText(), this.listLeft, this.listBottom + 4, COLOR_HINT);
    }

    private double maxScroll()
    {
        // This is content height minus viewport height, floored at 0. For example, 20 rows (280
        // px) in a 200 px viewport gives 80.
        return Math.max(0, this.entries().size() * ROW_HEIGHT - (this.listBottom - LIST_TOP));
    }

    private int rowAt(double mouseX, double mouseY)
    {
        if (mouseX < this.listLeft || mouseX >= this.listRight || mouseY < LIST_TOP || mouseY >= this.listBottom)
        {
            return -1;
        }
        // The scroll offset is added so the index refers to the whole list.
        int index = (int) ((mouseY - LIST_TOP + this.scrollOffset) / ROW_HEIGHT);
        return index >= 0 && index < this.entries().size() ? index : -1;
    }

    /** Trims {@code value} with an ellipsis so it fits {@code maxWidth}. Visible to subclasses. */
    protected String fit(String value, int maxWidth)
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

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick)
    {
        // Clicks on the field or buttons are handled there and never reach the rows.
        if (super.mouseClicked(event, doubleClick))
        {
            return true;
        }
        int index = this.rowAt(event.x(), event.y());
        if (index < 0)
        {
            return false;
        }
        // The right button removes the row and the left button activates it. Any other button is
        // reported as unhandled.
        if (event.button() == GLFW.GLFW_MOUSE_BUTTON_RIGHT)
        {
            // The index came from rowAt, so it is within the list's bounds.
            this.entries().remove(index);
            this.onChanged();
            // A shorter list may end above the view, so the offset is clamped again.
            this.scrollOffset = Math.min(this.scrollOffset, this.maxScroll());
            return true;
        }
        if (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT)
        {
            this.onActivate(this.entries().get(index));
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY)
    {
        if (super.mouseScrolled(mouseX, mouseY, scrollX, scrollY))
        {
            return true;
        }
        // One wheel notch scrolls a single row here.
        this.scrollOffset = Math.clamp(this.scrollOffset - scrollY * ROW_HEIGHT, 0, this.maxScroll());
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event)
    {
        // Pressing Enter in the field adds the entry, the same as the Add button.
        if (this.input.isFocused() && event.key() == GLFW.GLFW_KEY_ENTER)
        {
            this.addCurrent();
            return true;
        }
        // Number shortcuts work only while the field is unfocused, so digits can still be typed
        // into it.
        if (this.numberKeysActivate() && !this.input.isFocused())
        {
            // Keys 1–9 map to digits 0–8. Any other key falls outside the range and goes to super.
            int digit = event.key() - GLFW.GLFW_KEY_1;
            // A number beyond the last entry does nothing and falls through to super.
            if (digit >= 0 && digit < 9 && digit < this.entries().size())
            {
                this.onActivate(this.entries().get(digit));
                return true;
            }
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean isPauseScreen()
    {
        return false;
    }

    @Override
    public void onClose()
    {
        this.minecraft.setScreenAndShow(this.parent);
    }
}
