// Stand-in for the game font: fixed width, 6 px a character and 9 px a line.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        return text.length() * 6;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    /** Wraps {@code text} into lines at most {@code maxWidth} wide, breaking at spaces where it can. */
    public List<String> split(String text, int maxWidth) {
        int perLine = Math.max(1, maxWidth / 6);
        List<String> lines = new ArrayList<>();
        while (text.length() > perLine) {
            int cut = text.lastIndexOf(' ', perLine);
            cut = cut > 0 ? cut : perLine;
            lines.add(text.substring(0, cut));
            text = text.substring(cut).stripLeading();
        }
        lines.add(text);
        return lines;
    }
}
