// Part of the stand-in renderer: paints a recorded frame into a PNG with Java2D.
package host.game;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import net.minecraft.client.gui.GuiGraphicsExtractor;

final class Painter {
    private Painter() {
    }

    /**
     * Draws only fills, outlines and text over a fixed background, using Java2D's monospaced font
     * instead of the game's font.
     */
    static void paint(GuiGraphicsExtractor frame, Path file) throws IOException {
        BufferedImage image = new BufferedImage(frame.guiWidth(), frame.guiHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x4A6A8A));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        for (GuiGraphicsExtractor.Op op : frame.ops()) {
            g.setColor(new Color(op.color(), true));
            switch (op.kind()) {
                case "fill" -> g.fillRect(op.x1(), op.y1(), op.x2() - op.x1(), op.y2() - op.y1());
                case "outline" -> g.drawRect(op.x1(), op.y1(), op.x2() - op.x1() - 1, op.y2() - op.y1() - 1);
                default -> text(g, op);
            }
        }
        g.dispose();
        ImageIO.write(image, "png", file.toFile());
    }

    private static void text(Graphics2D g, GuiGraphicsExtractor.Op op) {
        try {
            g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 9));
            g.drawString(op.text(), op.x1(), op.y1() + 8);
        } catch (Throwable noFonts) {
            // Without system fonts each character becomes a small block.
            for (int i = 0; i < op.text().length(); i++) {
                if (op.text().charAt(i) != ' ') {
                    g.fillRect(op.x1() + i * 6, op.y1() + 1, 5, 7);
                }
            }
        }
    }
}
