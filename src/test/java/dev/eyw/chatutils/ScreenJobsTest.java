/*
 * Exercises the mod's screens by sending mouse and key commands to a game process through HostGame
 * and reading its printed screen dumps, where each row shows x,y coordinates and then text. Tests
 * with several steps keep one HostGame open and check the output of each send on its own; the
 * others use HostGame.run. Results are also checked on disk: config values, export files and PNG
 * screenshots. The config helpers and the sorted folder listing come from ChatJobsTest.
 */
package dev.eyw.chatutils;

import static dev.eyw.chatutils.ChatJobsTest.config;
import static dev.eyw.chatutils.ChatJobsTest.files;
import static dev.eyw.chatutils.ChatJobsTest.writeConfig;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod's screens, used through the stand-in game at its 480 x 270 GUI. */
class ScreenJobsTest {
    /**
     * A new directory for each test, so every game starts with no config and no exports.
     */
    @TempDir
    Path dir;

    @Test
    void historyScreenSearchesFiltersSelectsCopiesAndExports() throws Exception {
        // One process across all sends keeps the open screen, the history and the selection
        // between steps.
        try (HostGame game = new HostGame(dir)) {
            game.send("join s", "chat Alex one", "chat Bea two", "system Server restarting", "key H");
            String search = game.send("type two", "screen");
            // With the search "two", only Bea's row remains, drawn at the first row position, y
            // 46, and the count reads 1 of 3.
            assertTrue(search.contains("98,46 <Bea> two\n") && !search.contains("58 <Alex>") && search.contains("1 of 3 messages"), search);
            // Three backspaces clear the search. Each click at 400,30 changes the kind filter, and
            // the dumps taken after the first and second clicks are checked.
            String kinds = game.send("key BACKSPACE", "key BACKSPACE", "key BACKSPACE", "click 400 30", "screen", "click 400 30", "screen", "click 400 30");
            // Splitting at the last [screen] separates the Chat dump from the System dump; in the
            // Chat view Bea is the second row, y 58, under Alex.
            String chatOnly = kinds.substring(0, kinds.lastIndexOf("[screen]"));
            assertTrue(chatOnly.contains(" Chat\n") && chatOnly.contains("98,58 <Bea> two") && chatOnly.contains("2 of 3 messages"), chatOnly);
            String systemOnly = kinds.substring(kinds.lastIndexOf("[screen]"));
            assertTrue(systemOnly.contains(" System\n") && systemOnly.contains("98,46 Server restarting") && systemOnly.contains("1 of 3"), systemOnly);
            // A click and then a shift-click select the range of three rows, and Ctrl+C copies
            // them in order.
            assertTrue(game.send("click 100 50", "click 100 74 shift", "key C ctrl").contains("[clipboard] <Alex> one\n<Bea> two\nServer restarting\n"));
            // A Ctrl-click toggles the middle row out, leaving the first and third selected.
            assertTrue(game.send("click 100 62 ctrl", "key C ctrl").contains("[clipboard] <Alex> one\nServer restarting\n"));
            // A double click copies just the clicked row.
            assertTrue(game.send("click 100 62 double").contains("[clipboard] <Bea> two\n"));
            // Three right clicks on the first row, each followed by a menu entry at y 87, 99 or
            // 111, yield the three export formats below. Each file holds Alex's line but not
            // Bea's.
            game.send("click 100 50 right", "click 110 87", "click 100 50 right", "click 110 99", "click 100 50 right", "click 110 111");
        }
        // Read after the try block, when the game has quit.
        List<Path> exports = files(dir.resolve("chatutils/exports"));
        // Only the extensions are compared, sorted, because the file names carry the export time.
        assertEquals(List.of("csv", "json", "txt"), exports.stream().map(p -> p.toString().substring(p.toString().lastIndexOf('.') + 1)).sorted().toList());
        for (Path export : exports) {
            String text = Files.readString(export);
            assertTrue(text.contains("<Alex> one") && !text.contains("<Bea> two"), text);
        }
    }

    @Test
    void evidenceExportVerifiesUntilItIsEdited() throws Exception {
        try (HostGame game = new HostGame(dir)) {
            // A right click on the only row and a menu entry write the signed export.
            game.send("chat Alex hello", "key H", "click 100 50 right", "click 110 128");
            String verify = game.send("click 240 254", "click 240 205", "click 200 50", "screen");
            // The verifier shows the account and server stored in the file: Player, and unknown
            // because no server was joined.
            assertTrue(verify.contains(" OK\n") && verify.contains("Player on unknown, 1 lines: signature matches the content"), verify);
            Path export = files(dir.resolve("chatutils/exports")).getFirst();
            // Changing any field the digest covers breaks the match with the stored signature.
            Files.writeString(export, Files.readString(export).replace("hello", "goodbye"));
            String rescan = game.send("click 186 254", "click 200 50", "screen");
            assertTrue(rescan.contains(" EDITED\n") && rescan.contains("content edited after export"), rescan);
        }
    }

    @Test
    void settingsToggleSliderAndTestButton() throws Exception {
        // The clicks turn timestamps on, set the volume slider and press a button that plays the
        // ping at that volume.
        String out = HostGame.run(dir, "key H", "click 240 254", "click 95 90", "click 258 150", "click 350 155");
        assertTrue(config(dir).get("chatTimestamps").getAsBoolean());
        float volume = config(dir).get("pingVolume").getAsFloat();
        // A range, not equality, because the slider value comes from the click's pixel position.
        assertTrue(volume > 1.45f && volume < 1.55f, "volume " + volume);
        assertTrue(out.contains("[sound] chatutils:ping volume 1.5"), out);
    }

    @Test
    void soundPickerListsBundledAndCustomSoundsAndSavesTheChoice() throws Exception {
        Files.createDirectories(dir.resolve("chatutils/sounds"));
        // A one-byte file is enough to be listed: the picker shows it by name with a file: prefix,
        // after the bundled sounds.
        Files.write(dir.resolve("chatutils/sounds/custom.ogg"), new byte[] {1});
        try (HostGame game = new HostGame(dir)) {
            String list = game.send("key H", "click 240 254", "click 130 180", "screen");
            // Rows are 12 pixels apart from y 46: the three bundled sounds first, then the custom
            // file.
            assertTrue(list.contains("44,46 chatutils:ping\n  44,58 chatutils:ding\n  44,70 chatutils:message\n  44,82 file:custom.ogg\n"), list);
            // Clicking the second row plays ding and saves it without a namespace.
            assertTrue(game.send("click 100 62").contains("[sound] chatutils:ding"));
            assertEquals("ding", config(dir).get("pingSound").getAsString());
            // Reopening the picker and clicking at 240,254 saves "none".
            game.send("click 130 180", "click 240 254");
            assertEquals("none", config(dir).get("pingSound").getAsString());
        }
    }

    @Test
    void keywordAndIgnoredPlayerAddedOnTheirScreens() throws Exception {
        // A keyword and an ignored player are added on two screens. The chat lines sent after the
        // escapes show the keyword pinging and the ignored line kept off the HUD.
        String out = HostGame.run(dir, "key H", "click 240 254", "click 240 180", "type creeper", "key ENTER", "key ESCAPE",
                "click 130 205", "type Griefer", "key ENTER", "key ESCAPE", "key ESCAPE", "key ESCAPE",
                "chat Alex a creeper is here", "chat Griefer hello");
        assertTrue(out.contains("[chat] » <Alex> a creeper is here\n[sound] chatutils:ping"), out);
        assertFalse(out.contains("[chat] <Griefer> hello"), out);
    }

    @Test
    void movedChatIsSavedAndDrawnAtTheOffset() throws Exception {
        // Dragging from 100,100 to 130,90 moves the chat 30 right and 10 up, which is saved as the
        // offsets; the HUD then draws Alex's line at x 34.
        String out = HostGame.run(dir, "key H", "click 240 254", "click 340 205", "click 100 100", "drag 130 90", "release 130 90",
                "key ESCAPE", "key ESCAPE", "key ESCAPE", "chat Alex hi", "screen");
        assertEquals(30, config(dir).get("chatOffsetX").getAsInt());
        assertEquals(-10, config(dir).get("chatOffsetY").getAsInt());
        assertTrue(out.contains("  34,212 <Alex> hi\n"), out);
    }

    @Test
    void logBrowserOpensSearchesAndFindsAPlayerInEveryFile() throws Exception {
        try (HostGame game = new HostGame(dir)) {
            String list = game.send("join a.net", "chat Alex hi from a", "leave", "join b.net", "chat Alex hi from b", "chat Bea yo",
                    "key H", "click 120 254", "screen");
            // Newest first: the b.net log, opened later, is listed above a.net, because file names
            // start with their open time and the list is sorted in reverse.
            assertTrue(list.matches("(?s).*94,46 \\S+_b\\.net\\.log\n.*94,58 \\S+_a\\.net\\.log\n.*"), list);
            // Opens the top file, the b.net log, and searches it for "yo", which leaves one
            // message.
            String opened = game.send("click 100 50", "click 100 30", "type yo", "screen");
            assertTrue(opened.contains("<Bea> yo") && opened.contains("1 messages - click a sender"), opened);
            // Clearing the search and clicking Alex's row runs the player search over every log,
            // so Alex's lines from both servers count 2.
            String player = game.send("key BACKSPACE", "key BACKSPACE", "click 100 50", "screen");
            assertTrue(player.contains("Messages of Alex") && player.contains("<Alex> hi from a") && player.contains("2 messages from all logs"), player);
        }
    }

    @Test
    void chatScreenSelectsCopiesAndDownloads() throws Exception {
        try (HostGame game = new HostGame(dir)) {
            game.send("join s", "chat Alex one", "chat Bea two", "key T");
            // A click, a Ctrl-click and a right-click menu entry copy both lines, oldest first.
            String copied = game.send("click 50 225", "click 50 216 ctrl", "click 50 216 right", "click 60 170");
            assertTrue(copied.contains("[clipboard] <Alex> one\n<Bea> two\n[chat] Copied 2 chat lines"), copied);
            // After the screen is closed and reopened the selection is gone, so the right-click
            // menu offers no Copy entry.
            String closed = game.send("click 50 225", "key ESCAPE", "key T", "click 50 225 right", "screen");
            assertFalse(closed.contains("Copy ("), closed);
            // The download writes an export file and puts its absolute path on the clipboard.
            String download = game.send("click 315 245");
            Path file = files(dir.resolve("chatutils/exports")).getFirst();
            assertTrue(download.contains("[clipboard] " + file.toAbsolutePath()), download);
            assertTrue(Files.readString(file).contains("<Alex> one"));
        }
    }

    @Test
    void chatInputBarWidensAsTextIsTyped() throws Exception {
        // Turns on the widening animation before the game starts.
        writeConfig(dir, "{\"chatInputAnimation\": true}");
        // Screenshots taken before and after typing give the two bar widths compared below.
        HostGame.run(dir, "key T", "shot " + dir.resolve("a.png"), "type hello there friends", "shot " + dir.resolve("b.png"));
        int narrow = barWidth(dir.resolve("a.png"));
        int wider = barWidth(dir.resolve("b.png"));
        // The narrow bar should sit near the collapsed width of 90, and typing must widen it by
        // more than 30 pixels.
        assertTrue(narrow > 80 && narrow < 100 && wider > narrow + 30, narrow + " then " + wider);
    }

    /** Pixels of the input bar's row (just under its top edge) darker than the background. */
    private static int barWidth(Path png) throws Exception {
        BufferedImage image = ImageIO.read(png.toFile());
        // The rightmost pixel of row 257 is taken as the background colour.
        int background = image.getRGB(image.getWidth() - 1, 257);
        int count = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            // Every differing pixel in the row counts, not one unbroken run, so anything else
            // drawn on that row would add to the width.
            count += image.getRGB(x, 257) != background ? 1 : 0;
        }
        return count;
    }
}
