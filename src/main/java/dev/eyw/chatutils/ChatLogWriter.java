package dev.eyw.chatutils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Appends every incoming chat line to a per-server log file, enabling "chat logging".
 * Files live under {@code chatutils/logs/} in the game directory and are named after the time
 * the file was opened and the server.
 */
public final class ChatLogWriter {

    /**
     * No colons in the stamp, so the name is also valid on Windows.
     */
    private static final DateTimeFormatter FILE_STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

    private static BufferedWriter writer;
    private static String currentContext;
    private static Path currentFile;

    private ChatLogWriter() {}

    public static Path logDirectory() {
        return FabricLoader.getInstance().getGameDir().resolve("chatutils").resolve("logs");
    }

    public static synchronized Path currentFile() {
        return currentFile;
    }

    public static synchronized void write(ChatEntry entry, DateTimeFormatter timeFormat, String context) {
        if (!ChatUtilsConfig.get().logToFile) return;
        try {
            // A changed context, or a closed writer, opens a new file. context must not be null.
            if (writer == null || !context.equals(currentContext)) {
                close();
                currentContext = context;
                Path dir = logDirectory();
                Files.createDirectories(dir);
                currentFile = dir.resolve(FILE_STAMP.format(LocalDateTime.now()) + "_" + sanitize(context) + ".log");
                writer = Files.newBufferedWriter(
                        currentFile, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                writer.write("# ChatUtils log - " + context + " - started " + LocalDateTime.now());
                writer.newLine();
            }
            writer.write(entry.format(timeFormat));
            writer.newLine();
            // Flushed per line so the log is complete up to the last message if the game stops
            // abruptly.
            writer.flush();
        } catch (IOException e) {
            // Disable logging for the rest of the session rather than spamming every message.
            ChatUtilsClient.LOGGER.warn("Could not append to chat log, disabling file logging for this session", e);
            ChatUtilsConfig.get().logToFile = false;
            // After a failure the writer is null. If logging is switched back on, the next write
            // opens a new file.
            close();
        }
    }

    public static synchronized void close() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                ChatUtilsClient.LOGGER.warn("Could not close chat log", e);
            }
            // Cleared even if close failed, so the next write never reuses a broken writer.
            writer = null;
        }
    }

    /** Keeps a server id safe to use as a file name component. */
    static String sanitize(String name) {
        // Example: "a:b/c" becomes "a_b_c". Results longer than 48 characters are cut to 48.
        String cleaned = name.replaceAll("[^a-zA-Z0-9._-]", "_");
        return cleaned.length() > 48 ? cleaned.substring(0, 48) : cleaned;
    }
}
