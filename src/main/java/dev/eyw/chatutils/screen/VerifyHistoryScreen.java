/*
 * Scans the export directory for files ending in ".signed.json", verifies each with
 * HistoryVerifier, and lists them in reverse file-name order, each with a pass or fail badge. scan
 * runs in init and from the Rescan button, and each run replaces rows and clears the detail line.
 * Left-clicking a row fills the detail line with that file's account, server, count and verifier
 * message, coloured by the verdict, and copies the file's absolute path to the clipboard.
 * Rendering, hit-testing and scrolling share the list bounds set in init and scrollOffset.
 */
package dev.eyw.chatutils.screen;

import dev.eyw.chatutils.ChatUtilsClient;
import dev.eyw.chatutils.export.HistoryExport;
import dev.eyw.chatutils.export.HistoryVerifier;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * Lists the signed history exports in the export directory together with each file's verification
 * verdict. Clicking a row shows its details below the list and puts the file path on the clipboard.
 */
public class VerifyHistoryScreen extends Screen
{
    private static final int ROW_HEIGHT = 12;
    private static final int PADDING = 4;
    private static final int LIST_TOP = 44;
    private static final int MAX_LIST_WIDTH = 400;

    private static final int COLOR_PANEL = 0xB0000000;
    private static final int COLOR_ROW_HOVER = 0x40FFFFFF;
    private static final int COLOR_TEXT = 0xFFE8E8E8;
    private static final int COLOR_PASS = 0xFF8CE68C;
    private static final int COLOR_FAIL = 0xFFE68C8C;
    private static final int COLOR_HINT = 0xFFA8A8A8;

    /**
     * Holds each file's verdict, computed once during scan, so rendering and clicks never verify
     * the file again.
     */
    private record Row(Path file, HistoryVerifier.Result result) {}

    private final Screen parent;
    private List<Row> rows = List.of();
    private double scrollOffset;
    /**
     * Empty until a row is clicked, and reset by every scan.
     */
    private Component detail = Component.empty();
    private int detailColor = COLOR_HINT;
    private int listLeft;
    private int listRight;
    private int listBottom;

    public VerifyHistoryScreen(Screen parent)
    {
        super(Component.translatable("chatutils.verify.title"));
        this.parent = parent;
    }

    @Override
    protected void init()
    {
        // This is the same 400 px-capped, centred layout with a 46 px strip at the bottom for the
        // detail line and buttons.
        int listWidth = Math.min(MAX_LIST_WIDTH, this.width - 20);
        this.listLeft = (this.width - listWidth) / 2;
        this.listRight = this.listLeft + listWidth;
        this.listBottom = this.height - 46;

        // Runs on every init, so each time the screen is laid out, every file is listed and
        // verified again.
        this.scan();

        // Two 100 px buttons centred with an 8 px gap, spanning width/2 - 104 to width/2 - 4 and
        // width/2 + 4 to width/2 + 104.
        this.addRenderableWidget(Button.builder(Component.translatable("chatutils.verify.rescan"), b -> this.scan())
                .bounds(this.width / 2 - 104, this.height - 26, 100, 20).build());
        this.addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> this.onClose())
                .bounds(this.width / 2 + 4, this.height - 26, 100, 20).build());
    }

    private void scan()
    {
        List<Row> found = new ArrayList<>();
        Path dir = HistoryExport.directory();
        // A missing directory leaves rows empty, so the empty-list text is shown.
        if (Files.isDirectory(dir))
        {
            // The try-with-resources block closes the directory stream, including when listing
            // fails.
            try (Stream<Path> files = Files.list(dir))
            {
                files.filter(Files::isRegularFile)
                        // Only signed exports are verified.
                        .filter(p -> p.getFileName().toString().endsWith(".signed.json"))
                        .sorted(Comparator.comparing((Path p) -> p.getFileName().toString()).reversed())
                        .forEach(p -> found.add(new Row(p, HistoryVerifier.verify(p))));
            }
            catch (IOException e)
            {
                // On an I/O error, only the warning is logged, and any rows added before the
                // failure are still shown.
                ChatUtilsClient.LOGGER.warn("Could not list history files", e);
            }
        }
        this.rows = List.copyOf(found);
        // Cleared so the footer does not keep describing a row from the previous scan.
        this.detail = Component.empty();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick)
    {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(this.font, this.title, this.width / 2, 8, 0xFFFFFFFF);
        // The caveat line sits at y 24, between the title and the top of the list at y 44.
        graphics.centeredText(this.font, Component.translatable("chatutils.verify.caveat"), this.width / 2, 24, COLOR_HINT);

        graphics.fill(this.listLeft, LIST_TOP, this.listRight, this.listBottom, COLOR_PANEL);

        if (this.rows.isEmpty())
        {
            graphics.centeredText(this.font, Component.translatable("chatutils.verify.empty"), this.width / 2,
                    LIST_TOP + (this.listBottom - LIST_TOP) / 2 - 4, COLOR_HINT);
        }
        else
        {
            int hovered = this.rowAt(mouseX, mouseY);
            graphics.enableScissor(this.listLeft, LIST_TOP, this.listRight, this.listBottom);
            for (int i = 0; i < this.rows.size(); i++)
            {
                int y = LIST_TOP + (int) (i * ROW_HEIGHT - this.scrollOffset);
                // Every row is visited, but rows entirely above or below the panel are skipped.
                if (y + ROW_HEIGHT < LIST_TOP || y >= this.listBottom)
                {
                    continue;
                }
                Row row = this.rows.get(i);
                if (i == hovered)
                {
                    graphics.fill(this.listLeft, y, this.listRight, y + ROW_HEIGHT, COLOR_ROW_HOVER);
                }

                Component badge = Component.translatable(row.result().ok()
                        ? "chatutils.verify.pass"
                        : "chatutils.verify.fail");
                int badgeColor = row.result().ok() ? COLOR_PASS : COLOR_FAIL;
                graphics.text(this.font, badge, this.listLeft + PADDING, y + 2, badgeColor);

                // The name column starts after the width of the literal "EDITED" plus 8 px. The
                // offset is the same on every row, whatever the badge reads.
                int nameX = this.listLeft + PADDING + this.font.width("EDITED") + 8;
                graphics.text(this.font, this.fit(row.file().getFileName().toString(), this.listRight - nameX - PADDING),
                        nameX, y + 2, COLOR_TEXT);
            }
            graphics.disableScissor();
        }

        // Details of the last clicked row, shown beneath the list.
        graphics.text(this.font, this.detail, this.listLeft, this.listBottom + 4, this.detailColor);
    }

    private int rowAt(double mouseX, double mouseY)
    {
        if (mouseX < this.listLeft || mouseX >= this.listRight || mouseY < LIST_TOP || mouseY >= this.listBottom)
        {
            return -1;
        }
        // For example, mouseY 100 with offset 24 gives (56 + 24) / 12 = row 6.
        int index = (int) ((mouseY - LIST_TOP + this.scrollOffset) / ROW_HEIGHT);
        return index >= 0 && index < this.rows.size() ? index : -1;
    }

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

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick)
    {
        // The buttons get the click first.
        if (super.mouseClicked(event, doubleClick))
        {
            return true;
        }
        int index = this.rowAt(event.x(), event.y());
        if (index >= 0 && event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT)
        {
            Row row = this.rows.get(index);
            HistoryVerifier.Result result = row.result();
            // Built from the verdict stored at scan time, with arguments in the order account,
            // server, count, message.
            this.detail = Component.translatable("chatutils.verify.detail", result.account(), result.server(),
                    result.count(), result.detail());
            this.detailColor = result.ok() ? COLOR_PASS : COLOR_FAIL;
            ChatUtilsClient.copyToClipboard(this.minecraft, row.file().toAbsolutePath().toString());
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
        // The maximum offset is total row height minus view height, at least 0, and each notch
        // scrolls three rows (36 px).
        double max = Math.max(0, this.rows.size() * ROW_HEIGHT - (this.listBottom - LIST_TOP));
        this.scrollOffset = Math.clamp(this.scrollOffset - scrollY * ROW_HEIGHT * 3, 0, max);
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
        // Returns to the screen that opened this one.
        this.minecraft.setScreenAndShow(this.parent);
    }
}
