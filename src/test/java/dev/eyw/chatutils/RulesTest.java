/*
 * Calls the mod's rule code directly in this JVM instead of in a game process. A single Minecraft
 * object for user Steve is built once, and the game dir points at a shared temp folder. So all
 * tests share one config, one chat history and one log folder, and a config value one test sets
 * stays set for tests that run after it. Each test checks one rule with concrete inputs: author
 * and ping matching, colour parsing, history bounds, CSV quoting, log names and reading, input-bar
 * width, and export verification.
 */
package dev.eyw.chatutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.eyw.chatutils.archive.LogArchive;
import dev.eyw.chatutils.export.HistoryVerifier;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules that the jobs rest on, called directly. */
class RulesTest {
    @TempDir
    static Path gameDir;

    @BeforeAll
    static void game() {
        // Set before the Minecraft object is built; the ping checks below treat Steve as the
        // player's own name.
        System.setProperty("host.gameDir", gameDir.toString());
        new Minecraft(new User("Steve"));
    }

    /**
     * A null sender gives a SYSTEM entry, as LogArchive.read does; the time is now and the ping
     * flag is false.
     */
    private static ChatEntry entry(String sender, String text, String server) {
        return new ChatEntry(Instant.now(), sender == null ? ChatEntry.Kind.SYSTEM : ChatEntry.Kind.CHAT, sender, text, false, server);
    }

    @Test
    void filterTellsAuthorsFromMentionsAndSkipsInvalidPatterns() {
        // Accepted author forms are <name>, [name] and name:, with case ignored. A mention later
        // in the line, a longer name such as Steven, and an empty name do not match.
        assertTrue(MessageFilter.authoredBy("<steve> hi", "Steve"));
        assertTrue(MessageFilter.authoredBy("[Steve] hi", "Steve"));
        assertTrue(MessageFilter.authoredBy("Steve: hi", "Steve"));
        assertFalse(MessageFilter.authoredBy("hi Steve", "Steve"));
        assertFalse(MessageFilter.authoredBy("Steven: hi", "Steve"));
        assertFalse(MessageFilter.authoredBy("hi", ""));

        // The invalid pattern ( is skipped instead of failing the rebuild, so only spam\\d counts
        // and "buy ( now" stays visible. SPAM1 matching shows that patterns ignore case.
        ChatUtilsConfig.get().hidePatterns = List.of("(", "spam\\d");
        MessageFilter.rebuild();
        assertEquals(1, MessageFilter.activeRuleCount());
        assertTrue(MessageFilter.shouldHide("buy SPAM1 now"));
        assertFalse(MessageFilter.shouldHide("buy ( now"));
    }

    @Test
    void pingFindsAuthorsBodiesWholeWordsAndSounds() {
        // The author is found even after a leading [VIP] tag; a line with no author form gives
        // null.
        assertEquals("Alex", PingDetector.authorOf("[VIP] <Alex> hi"));
        assertEquals("Alex", PingDetector.authorOf("Alex: hi"));
        assertNull(PingDetector.authorOf("Server restarting"));
        assertEquals("hello", PingDetector.messageBody("<Alex> hello"));

        ChatUtilsConfig config = ChatUtilsConfig.get();
        config.pingKeywords = List.of("creeper");
        // Called after changing the keywords, just as rebuild is for the filter.
        PingDetector.invalidate();
        // Names match as whole words and after @, so "Steves" does not ping. With a null sender
        // the author comes from the text: a keyword pings in Alex's line but not in Steve's own.
        assertTrue(PingDetector.isPing("hi @steve!", "Alex"));
        assertFalse(PingDetector.isPing("hi Steves", "Alex"));
        assertTrue(PingDetector.isPing("<Alex> a Creeper!", null));
        assertFalse(PingDetector.isPing("<Steve> a creeper", null));
        // Disabling pings silences even a plain name mention. The flag is set back because the
        // config is shared.
        config.pingEnabled = false;
        assertFalse(PingDetector.isPing("hi Steve", "Alex"));
        config.pingEnabled = true;

        // A bare name resolves under chatutils only for a sound the mod has (bell gives null). A
        // full id passes through as is, and an id with capitals gives null.
        assertEquals("chatutils:ping", PingDetector.soundId("ping").toString());
        assertNull(PingDetector.soundId("bell"));
        assertEquals("minecraft:block.bell.use", PingDetector.soundId("minecraft:block.bell.use").toString());
        assertNull(PingDetector.soundId("Bad:Id"));
    }

    @Test
    void pingColourKeepsOrAddsAlpha() {
        // A fresh config, not the shared one, so the colour changes reach no other test.
        ChatUtilsConfig config = new ChatUtilsConfig();
        // Six hex digits get full alpha FF, and eight keep their own alpha 80. An unparseable
        // string falls back to the default colour.
        assertEquals(0xFFFFD24A, config.pingColorArgb());
        config.pingColor = "#80FFD24A";
        assertEquals(0x80FFD24A, config.pingColorArgb());
        config.pingColor = "#nope";
        assertEquals(0xFFFFD24A, config.pingColorArgb());
    }

    @Test
    void historyIsBoundedAndFiltersByServer() {
        // The history is shared across tests, so it is cleared first.
        ChatHistory.clear();
        // With a limit of 2, the third add drops the oldest entry, <Alex> one. The limit is
        // restored right away, since every later add reads the same config.
        ChatUtilsConfig.get().maxHistory = 2;
        ChatHistory.add(entry("Alex", "<Alex> one", "a"));
        ChatHistory.add(entry("Bea", "<Bea> two", "b"));
        ChatHistory.add(entry(null, "three", "a"));
        ChatUtilsConfig.get().maxHistory = 20_000;
        assertEquals(2, ChatHistory.size());
        // An empty query over all kinds on server a finds only "three", because a's older line was
        // dropped. Without a server, BEA matches Bea's line ignoring case.
        assertEquals(List.of("three"), ChatHistory.search("", EnumSet.allOf(ChatEntry.Kind.class), "a").stream().map(ChatEntry::text).toList());
        assertEquals(List.of("<Bea> two"), ChatHistory.search("BEA", EnumSet.of(ChatEntry.Kind.CHAT)).stream().map(ChatEntry::text).toList());
        // A negative limit leaves no room: the add ends with an empty history, not an error.
        ChatUtilsConfig.get().maxHistory = -1;
        ChatHistory.add(entry("Alex", "<Alex> four", "a"));
        ChatUtilsConfig.get().maxHistory = 20_000;
        assertEquals(0, ChatHistory.size());
    }

    @Test
    void csvQuotesEveryTextCell() throws Exception {
        // The expected tail shows the null sender as an empty quoted cell and inner quotes
        // doubled. He said "hi", ok becomes "He said ""hi"", ok".
        Path file = ChatExporter.export(List.of(entry(null, "He said \"hi\", ok", "s")), ChatExporter.Format.CSV, "s");
        assertTrue(Files.readString(file).endsWith(",SYSTEM,\"\",\"He said \"\"hi\"\", ok\"\n"), Files.readString(file));
    }

    @Test
    void logNamesAreSanitisedAndCut() {
        // Colon and slash become underscores, and a 60-character name is cut to 48.
        assertEquals("a_b_c.net", ChatLogWriter.sanitize("a:b/c.net"));
        assertEquals(48, ChatLogWriter.sanitize("x".repeat(60)).length());
    }

    @Test
    void inputBarTargetStaysBetweenCollapsedAndFull() {
        // The width grows with typed text from a collapsed 90 up to at most the full 320. A full
        // width below 90, such as 60, comes back unchanged.
        assertEquals(90, ChatBoxAnimation.targetWidth(320, 0));
        assertEquals(210, ChatBoxAnimation.targetWidth(320, 100));
        assertEquals(320, ChatBoxAnimation.targetWidth(320, 1000));
        assertEquals(60, ChatBoxAnimation.targetWidth(60, 10));
    }

    @Test
    void verifierFailsFilesThatAreNoSignedExport() throws Exception {
        // Text that is not JSON makes the parser throw, and verify turns that into a failed
        // result. Valid JSON with no signature field gets its own detail.
        Path text = Files.writeString(gameDir.resolve("notes.signed.json"), "not json at all");
        HistoryVerifier.Result result = HistoryVerifier.verify(text);
        assertFalse(result.ok());
        assertTrue(result.detail().startsWith("not a readable export"), result.detail());
        Path unsigned = Files.writeString(gameDir.resolve("unsigned.signed.json"), "{\"account\": \"Steve\", \"count\": 0}");
        assertEquals("no signature", HistoryVerifier.verify(unsigned).detail());
    }

    @Test
    void logWrittenByTheWriterReadsBackWithSendersKindsAndTimes() {
        // Nanoseconds are zeroed because log times parse back only to the second, so the read-back
        // entries can equal these only at whole seconds.
        Instant now = Instant.now().with(java.time.temporal.ChronoField.NANO_OF_SECOND, 0);
        ChatLogWriter.write(new ChatEntry(now, ChatEntry.Kind.CHAT, "Alex", "<Alex> hi", false, "w.net"), ChatUtilsClient.timeFormatter(), "w.net");
        ChatLogWriter.write(new ChatEntry(now, ChatEntry.Kind.SYSTEM, null, "Welcome", false, "w.net"), ChatUtilsClient.timeFormatter(), "w.net");
        // Closed before reading so that both lines are in the file.
        ChatLogWriter.close();
        LogArchive.LogFile file = LogArchive.list().stream().filter(f -> f.label().endsWith("_w.net.log")).findFirst().orElseThrow();
        List<ChatEntry> entries = LogArchive.read(file.path());
        // Records compare by value, so every field is checked. The sender is recovered from the
        // text, a null sender means SYSTEM, and the server comes back from the file header.
        assertEquals(List.of(new ChatEntry(now, ChatEntry.Kind.CHAT, "Alex", "<Alex> hi", false, "w.net"),
                new ChatEntry(now, ChatEntry.Kind.SYSTEM, null, "Welcome", false, "w.net")), entries);
    }

    @Test
    void archivedLineWithAnUnreadableTimeKeepsTheFileStart() throws Exception {
        Files.createDirectories(ChatLogWriter.logDirectory());
        // The header gives server a.net and a start of 10:00. The first line's time does not
        // parse, so it takes the start itself; the second keeps its 12:30:05 on the start's date.
        Path log = Files.writeString(ChatLogWriter.logDirectory().resolve("2026-03-01_10-00-00_a.net.log"),
                "# ChatUtils log - a.net - started 2026-03-01T10:00:00\n[not a time] <Alex> hi\n[12:30:05] Welcome\n");
        List<ChatEntry> entries = LogArchive.read(log);
        ZoneId zone = ZoneId.systemDefault();
        // The expected values use the system zone because read converts local times with it.
        assertEquals(LocalDateTime.of(2026, 3, 1, 10, 0).atZone(zone).toInstant(), entries.get(0).time());
        assertEquals("Alex", entries.get(0).sender());
        assertEquals(LocalDateTime.of(2026, 3, 1, 12, 30, 5).atZone(zone).toInstant(), entries.get(1).time());
        assertEquals(ChatEntry.Kind.SYSTEM, entries.get(1).kind());
        assertEquals("a.net", entries.get(1).server());
    }
}
