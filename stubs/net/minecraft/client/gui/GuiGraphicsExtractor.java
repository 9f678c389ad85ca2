// Stand-in for the renderer's GUI state extractor: records what is drawn, with the pose's translation applied.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphicsExtractor {
    /** One drawn thing: kind is fill, outline, text or tooltip; text is null for shapes. */
    public record Op(String kind, int x1, int y1, int x2, int y2, int color, String text) {
    }

    private final int width;
    private final int height;
    private final List<Op> ops = new ArrayList<>();
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<int[]> scissors = new ArrayDeque<>();

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public List<Op> ops() {
        return ops;
    }

    private void add(String kind, int x1, int y1, int x2, int y2, int color, String text) {
        Vector2f from = pose.transformPosition(new Vector2f(x1, y1));
        Vector2f to = pose.transformPosition(new Vector2f(x2, y2));
        int[] clip = scissors.peek();
        // Only the vertical bounds of the newest scissor are checked, and an op that overlaps them
        // is kept whole; Minecraft's scissor clips drawing to the rectangle.
        if (clip != null && (to.y <= clip[1] || from.y >= clip[3])) {
            return;
        }
        ops.add(new Op(kind, (int) from.x, (int) from.y, (int) to.x, (int) to.y, color, text));
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        add("fill", Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2), color, null);
    }

    public void outline(int x, int y, int width, int height, int color) {
        add("outline", x, y, x + width, y + height, color, null);
    }

    public void text(Font font, String text, int x, int y, int color) {
        add("text", x, y, x + font.width(text), y + font.lineHeight, color, text);
    }

    public void text(Font font, Component text, int x, int y, int color) {
        text(font, text.getString(), x, y, color);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color);
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        scissors.push(new int[] {x1, y1, x2, y2});
    }

    public void disableScissor() {
        scissors.pop();
    }

    /**
     * Does nothing here; in Minecraft it starts a new layer drawn over everything before it.
     */
    public void nextStratum() {
    }

    public void setTooltipForNextFrame(Component text, int x, int y) {
        add("tooltip", x, y, x, y, 0xFFFFFFFF, text.getString());
    }
}
