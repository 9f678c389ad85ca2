/*
 * Drives the mod end to end. Each test starts a separate game process through HostGame in a fresh
 * temporary game directory and feeds it text commands such as join, chat, key and click. It then
 * checks both what the game printed and the files left under that directory. The static helpers
 * read and write config/chatutils.json and list folders in sorted order, and ScreenJobsTest
 * imports them. HostGame.run quits the process before returning, so later asserts see the finished
 * files, and a second run in the same test starts from them.
 */
package dev.eyw.chatutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod's jobs in the chat itself, played through the stand-in game. */
class ChatJobsTest {
    /**
     * JUnit injects a new empty directory for each test, so every game starts with no config, logs
     * or exports unless the test writes them first.
     */
    @TempDir
    Path dir;

    /**
     * Throws if the game never saved a config, so call it only after a run in that directory.
     */
    static JsonObject config(Path dir) throws IOException {
        return JsonParser.parseString(Files.readString(dir.resolve("config/chatutils.json"))).getAsJsonObject();
    }

    /**
     * Must run before the game starts so that the game reads this file at start-up; the folder is
     * created because the temp directory starts empty.
     */
    static void writeConfig(Path dir, String json) throws IOException {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/chatutils.json"), json);
    }

    /**
     * Files.list promises no order, so sorting by path keeps results and failure messages the same
     * from run to run.
     */
    static List<Path> files(Path folder) throws IOException {
        try (Stream<Path> files = Files.list(folder)) {
            return files.sorted().toList();
        }
    }

    @Test
    void startRegistersKeysWritesDefaultsAndLogsReady() throws Exception {
        // The ready line comes from start-up, but the key names can only come from the screen dump
        // of the last command. No config was written, so the saved maxHistory of 20000 is the
        // default.
        String out = HostGame.run(dir, "key H", "click 240 254", "click 186 252", "screen");
        assertTrue(out.contains("ChatUtils ready (0 hide rule(s) active)"), out);
        assertTrue(out.contains("Open chat history: H") && out.contains("Copy last message: none") && out.contains("Quick messages: Z"), out);
        assertEquals(20_000, config(dir).get("maxHistory").getAsInt());
    }

    @Test
    void chatAndSystemLinesAreCapturedPerServerButNotTheActionBar() throws Exception {
        // Leaving and joining b.net starts a second server context, so two log files are expected,
        // told apart by the server name at the end of each file name.
        String out = HostGame.run(dir, "join a.net", "chat Alex hi", "system Welcome", "actionbar Health low",
                "key H", "screen", "key ESCAPE", "leave", "join b.net", "chat Bea yo");
        // Cutting at the screen dump keeps the HUD lines printed earlier out of these checks.
        String history = out.substring(out.indexOf("[screen] Chat History"));
        assertTrue(history.contains("<Alex> hi") && history.contains("Welcome") && !history.contains("Health low"), history);
        List<Path> logs = files(dir.resolve("chatutils/logs"));
        assertEquals(2, logs.size(), logs.toString());
        String first = Files.readString(logs.stream().filter(p -> p.toString().endsWith("_a.net.log")).findFirst().orElseThrow());
        // Log lines read "[time] text", so the "] " prefix and the trailing newline pin whole
        // lines rather than substrings.
        assertTrue(first.contains("] <Alex> hi\n") && first.contains("] Welcome\n") && !first.contains("Health"), first);
        assertTrue(Files.readString(logs.stream().filter(p -> p.toString().endsWith("_b.net.log")).findFirst().orElseThrow()).contains("<Bea> yo"));
    }

    @Test
    void hiddenLinesStayOutOfTheHudButNotTheHistory() throws Exception {
        // The JSON text spam\\\\d+ parses to the regex spam\\d+. Griefer goes on the ignore list,
        // and the printed count of 1 shows that ignoring a player adds no hide rule.
        writeConfig(dir, "{\"hidePatterns\": [\"spam\\\\d+\"], \"ignoredPlayers\": [\"Griefer\"]}");
        String out = HostGame.run(dir, "chat Alex buy spam123 now", "chat Griefer hello", "chat Bea fine", "key H", "screen");
        assertTrue(out.contains("1 hide rule(s) active") && out.contains("[chat] <Bea> fine"), out);
        assertFalse(out.contains("[chat] <Alex>") || out.contains("[chat] <Griefer>"), out);
        // These rows can only come from the history screen, because the line above proves no HUD
        // line holds them.
        assertTrue(out.contains(" <Alex> buy spam123 now\n") && out.contains(" <Griefer> hello\n"), out);
    }

    @Test
    void pingPlaysOnceInItsCooldownAndNotForYourOwnLine() throws Exception {
        // The player's own name here is Player: the first line is theirs and gets no » marker,
        // while the second, from Alex, does.
        String out = HostGame.run(dir, "chat Player I am Player", "chat Alex hey Player", "chat Alex Player again");
        assertTrue(out.contains("[chat] <Player> I am Player") && out.contains("[chat] » <Alex> hey Player"), out);
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one is the exact
        // count; two sound lines would give three pieces.
        assertEquals(1, out.split("\\[sound] chatutils:ping", -1).length - 1, out);
    }

    @Test
    void timestampsAndPingMarkerDecorateHudLines() throws Exception {
        writeConfig(dir, "{\"chatTimestamps\": true}");
        String out = HostGame.run(dir, "chat Alex hey Player");
        // (?s) lets .* cross newlines, so one whole HUD line is found anywhere in the output: a
        // time in the default HH:mm:ss form, then the ping marker, then the line.
        assertTrue(out.matches("(?s).*\\[chat] \\d\\d:\\d\\d:\\d\\d » <Alex> hey Player\n.*"), out);
    }

    @Test
    void copyLastMessageKeyBoundOnTheKeyBindsScreen() throws Exception {
        String out = HostGame.run(dir, "key H", "click 240 254", "click 186 252", "click 240 80", "key K", "screen",
                "key ESCAPE", "key ESCAPE", "key ESCAPE", "key K", "chat Alex hi", "key K");
        assertTrue(out.contains("Copy last message: K"), out);
        assertTrue(out.contains("[chat] No message to copy yet"), out);
        // The clipboard line must come right before the confirmation, which ties the copy to the
        // last K press after Alex's line.
        assertTrue(out.contains("[clipboard] <Alex> hi\n[chat] Copied the last message"), out);
    }

    @Test
    void quickMessagesSendAsChatAndCommand() throws Exception {
        String out = HostGame.run(dir, "key Z", "type hello all", "key ENTER", "type /spawn", "key ENTER", "click 100 51",
                "join play.example.net", "key Z", "click 100 51", "key Z", "click 240 200", "key 2", "key Z", "click 100 51 right");
        assertTrue(out.contains("[chat] Join a world to send quick messages"), out);
        // Plain text reaches the server as chat, and text that starts with / as a command.
        assertTrue(out.contains("[server] chat hello all") && out.contains("[server] command /spawn"), out);
        assertEquals("[\"/spawn\"]", config(dir).get("quickMessages").toString());
    }

    @Test
    void configIsRepairedAndACorruptOneFallsBackToDefaults() throws Exception {
        // Nulls, a blank sound and a too-small maxHistory must each be replaced when the game
        // saves; 50 comes back as 100.
        writeConfig(dir, "{\"hidePatterns\": null, \"quickMessages\": null, \"pingSound\": \" \", \"timeFormat\": null, \"maxHistory\": 50}");
        HostGame.run(dir, "key H", "click 240 254", "key ESCAPE");
        JsonObject repaired = config(dir);
        assertEquals(100, repaired.get("maxHistory").getAsInt());
        assertEquals("ping", repaired.get("pingSound").getAsString());
        assertEquals("HH:mm:ss", repaired.get("timeFormat").getAsString());
        // Joining both lists checks that both are empty arrays in one assert: [] and [] give [][].
        assertEquals("[][]", repaired.get("hidePatterns").toString() + repaired.get("quickMessages"));

        // Unparseable JSON: the whole file is dropped, so even its maxHistory of 5000 is lost and
        // the saved value is the default.
        writeConfig(dir, "{\"maxHistory\": 5000, oops");
        String out = HostGame.run(dir, "key H", "click 240 254", "key ESCAPE");
        assertTrue(out.contains("Could not read chatutils.json, falling back to defaults"), out);
        assertEquals(20_000, config(dir).get("maxHistory").getAsInt());
    }

    @Test
    void customOggSoundIsDecodedAndPlayed() throws Exception {
        Files.createDirectories(dir.resolve("chatutils/sounds"));
        try (var in = getClass().getResourceAsStream("/assets/chatutils/sounds/ping.ogg")) {
            Files.copy(in, dir.resolve("chatutils/sounds/beep.ogg"));
        }
        writeConfig(dir, "{\"pingSound\": \"file:beep.ogg\"}");
        // Twenty more ticks run before the output is read. The expected 4410 bytes is 0.1 s ×
        // 22050 samples per second × 2 bytes per sample.
        String out = HostGame.run(dir, "chat Alex hey Player", "tick 20");
        // 0.1 s of 22050 Hz mono, 16 bits a sample.
        assertTrue(out.contains("[audio] played 4410 bytes at 22050 Hz, 1 channel(s)"), out);
    }
}
