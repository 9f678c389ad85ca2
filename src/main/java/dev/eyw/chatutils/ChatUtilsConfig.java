package dev.eyw.chatutils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Persisted settings, stored as JSON in {@code config/chatutils.json}.
 * A missing file is created with defaults; a corrupt one falls back to defaults.
 */
public class ChatUtilsConfig {
    /**
     * Pretty printing keeps the file readable for hand editing.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path PATH = FabricLoader.getInstance().getConfigDir().resolve("chatutils.json");

    /**
     * Defaults until load() runs. get() never returns null, because only non-null configs are ever
     * assigned here.
     */
    private static ChatUtilsConfig instance = new ChatUtilsConfig();

    /** In-memory history limit. */
    public int maxHistory = 20_000;

    /** Append every message to a log file. */
    public boolean logToFile = true;

    /** When copying, copy the full timestamped line instead of just the text. */
    public boolean alwaysCopyTimestamp = false;

    /** Timestamp format, see {@link java.time.format.DateTimeFormatter}. */
    public String timeFormat = "HH:mm:ss";

    /**
     * Regex patterns (case-insensitive) matched against a message's plain text.
     * A message matching any pattern is hidden from chat but still kept in
     * history.
     */
    public List<String> hidePatterns = new ArrayList<>();

    /**
     * Player names whose messages are hidden from chat but still kept in
     * history. Names are compared case-insensitively.
     */
    public List<String> ignoredPlayers = new ArrayList<>();

    /** Render chat timestamps. */
    public boolean chatTimestamps = false;

    /** Animate incoming chat lines. */
    public boolean chatInputAnimation = false;

    /** Show the download button in the chat panel. */
    public boolean chatDownloadButton = true;

    /** Drag to select across multiple chat lines. */
    public boolean chatDragSelect = true;

    /** Chat panel nudge, relative to its vanilla position. */
    public int chatOffsetX = 0;
    /** Chat panel nudge, relative to its vanilla position. */
    public int chatOffsetY = 0;

    /** Messages offered by the quick message screen. */
    public List<String> quickMessages = new ArrayList<>();

    // ----- Pings --------------------------------------------------------

    /** Master switch. */
    public boolean pingEnabled = true;

    /** React to your own account name (case-insensitive, whole word only). */
    public boolean pingOnOwnName = true;

    /** Ignore messages you sent yourself. */
    public boolean pingIgnoreOwnMessages = true;

    /** Extra words to react to. Plain text, matched case-insensitively on word boundaries. */
    public List<String> pingKeywords = new ArrayList<>();

    /**
     * Which sound to play — one of {@code ping}, {@code ding} or
     * {@code message}, or any other sound id such as {@code minecraft:block.bell.use}.
     */
    public String pingSound = "ping";

    /** Volume from {@code 0.0} (silent) to {@code 2.0} (loudest). */
    public float pingVolume = 1.0f;

    /** Minimum milliseconds between two alerts. */
    public int pingCooldownMillis = 1500;

    /** Tint the pinging line in chat. */
    public boolean pingHighlight = true;

    /** Highlight color as {@code #RRGGBB} or {@code #AARRGGBB}. */
    public String pingColor = "#FFD24A";

    /** The highlight color as packed ARGB. */
    public int pingColorArgb() {
        // Example: "#FFD24A" has six digits, so the opaque alpha is added, giving 0xFFFFD24A.
        // "#80FFD24A" has eight digits and keeps its own alpha, giving 0x80FFD24A.
        String hex = pingColor.startsWith("#") ? pingColor.substring(1) : pingColor;
        try {
            // Parsed as a long because eight-digit values such as FFD24A00 exceed int range.
            long value = Long.parseLong(hex, 16);
            return hex.length() > 6 ? (int) value : (int) (0xFF000000L | value);
        } catch (NumberFormatException e) {
            // Unparseable text falls back to the default colour rather than throwing.
            return 0xFFFFD24A;
        }
    }

    public static ChatUtilsConfig get() {
        return instance;
    }

    public static void load() {
        // A missing file is written out with defaults so there is one to edit.
        if (!Files.exists(PATH)) {
            instance = new ChatUtilsConfig();
            save();
            return;
        }
        try (Reader reader = Files.newBufferedReader(PATH)) {
            // Keys absent from the file keep their field defaults, but a key written as null
            // arrives as null; the repairs below cover those.
            ChatUtilsConfig loaded = GSON.fromJson(reader, ChatUtilsConfig.class);
            // An empty file parses to null, which leaves the current instance unchanged.
            if (loaded != null) {
                if (loaded.hidePatterns == null) loaded.hidePatterns = new ArrayList<>();
                if (loaded.quickMessages == null) loaded.quickMessages = new ArrayList<>();
                if (loaded.pingKeywords == null) loaded.pingKeywords = new ArrayList<>();
                if (loaded.ignoredPlayers == null) loaded.ignoredPlayers = new ArrayList<>();
                if (loaded.pingSound == null || loaded.pingSound.isBlank()) {
                    loaded.pingSound = "ping";
                }
                if (loaded.pingColor == null || loaded.pingColor.isBlank()) {
                    loaded.pingColor = "#FFD24A";
                }
                if (loaded.timeFormat == null || loaded.timeFormat.isBlank()) {
                    loaded.timeFormat = "HH:mm:ss";
                }
                // Example: 50 becomes 100, and 1_000_000 becomes 500_000.
                loaded.maxHistory = Math.clamp(loaded.maxHistory, 100, 500_000);
                instance = loaded;
            }
        } catch (Exception e) {
            ChatUtilsClient.LOGGER.warn("Could not read chatutils.json, falling back to defaults", e);
            instance = new ChatUtilsConfig();
        }
    }

    public static void save() {
        try {
            // Creates the config directory first so the write cannot fail on a missing parent.
            Files.createDirectories(PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(PATH)) {
                GSON.toJson(instance, writer);
            }
        } catch (IOException e) {
            // Write failures are only logged; the in-memory settings stay in effect.
            ChatUtilsClient.LOGGER.warn("Could not write chatutils.json", e);
        }
    }
}
