// Stand-in for a checkbox: a click flips it and reports the new value.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Toggled only by a left click, not by Enter or Space as Minecraft's checkbox is, and drawn as an
 * outline with a bracketed mark instead of sprites.
 */
public class Checkbox extends AbstractWidget {
    private boolean selected;
    private final OnValueChange onValueChange;

    private Checkbox(int x, int y, int width, Component message, boolean selected, OnValueChange onValueChange) {
        super(x, y, width, 17, message);
        this.selected = selected;
        this.onValueChange = onValueChange;
    }

    public static Builder builder(Component message, Font font) {
        return new Builder(message, font);
    }

    public boolean selected() {
        return selected;
    }

    @Override
    protected void onClick(MouseButtonEvent event, boolean doubleClick) {
        selected = !selected;
        if (onValueChange != null) {
            onValueChange.onValueChange(this, selected);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        Font font = Minecraft.getInstance().font;
        graphics.outline(x, y, 17, 17, 0xFFA0A0A0);
        graphics.text(font, selected ? "[x]" : "[ ]", x + 1, y + 4, 0xFFFFFFFF);
        graphics.text(font, message, x + 21, y + 4, 0xFFE0E0E0);
    }

    @FunctionalInterface
    public interface OnValueChange {
        void onValueChange(Checkbox checkbox, boolean value);
    }

    public static final class Builder {
        private final Component message;
        private final Font font;
        private int x;
        private int y;
        private boolean selected;
        private OnValueChange onValueChange;

        private Builder(Component message, Font font) {
            this.message = message;
            this.font = font;
        }

        public Builder pos(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public Builder selected(boolean selected) {
            this.selected = selected;
            return this;
        }

        public Builder onValueChange(OnValueChange onValueChange) {
            this.onValueChange = onValueChange;
            return this;
        }

        public Checkbox build() {
            return new Checkbox(x, y, 21 + font.width(message), message, selected, onValueChange);
        }
    }
}
