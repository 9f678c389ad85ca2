package dev.eyw.chatutils.archive;

import dev.eyw.chatutils.ChatEntry;
import dev.eyw.chatutils.ChatLogWriter;
import dev.eyw.chatutils.ChatUtilsClient;
import dev.eyw.chatutils.PingDetector;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/** Reads back the chat logs that {@link ChatLogWriter} wrote. */
public final class LogArchive {
    private static final String HEADER = "# ChatUtils log - ";
    private static final String STARTED = " - started ";

    /** One log file; the label is what the browser shows and searches. */
    public record LogFile(Path path, String label, long size) {
    }

    /** A logged line and the name of the file it came from. */
    public record ArchivedEntry(ChatEntry entry, String source) {
    }

    private LogArchive() {
    }

    /** The log files, newest first: their names start with the time they were opened. */
    public static List<LogFile> list() {
        Path dir = ChatLogWriter.logDirectory();
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        List<LogFile> files = new ArrayList<>();
        try (Stream<Path> paths = Files.list(dir)) {
            for (Path path : paths.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().endsWith(".log")).toList()) {
                files.add(new LogFile(path, path.getFileName().toString(), Files.size(path)));
            }
        } catch (IOException e) {
            ChatUtilsClient.LOGGER.warn("Could not list chat logs", e);
        }
        files.sort(Comparator.comparing(LogFile::label).reversed());
        return files;
    }

    /** The file's lines as entries, oldest first, dated by the file's start and served by its context. */
    public static List<ChatEntry> read(Path file) {
        List<ChatEntry> entries = new ArrayList<>();
        try {
            List<String> lines = Files.readAllLines(file);
            LocalDateTime start = LocalDateTime.ofInstant(Files.getLastModifiedTime(file).toInstant(), ZoneId.systemDefault());
            String context = null;
            if (!lines.isEmpty() && lines.getFirst().startsWith(HEADER) && lines.getFirst().contains(STARTED)) {
                String header = lines.getFirst().substring(HEADER.length());
                context = header.substring(0, header.lastIndexOf(STARTED));
                start = LocalDateTime.parse(header.substring(header.lastIndexOf(STARTED) + STARTED.length()));
            }
            for (String line : lines) {
                int close = line.indexOf("] ");
                if (!line.startsWith("[") || close < 0) {
                    continue;
                }
                String text = line.substring(close + 2);
                String sender = PingDetector.authorOf(text);
                entries.add(new ChatEntry(timeOf(line.substring(1, close), start), sender == null ? ChatEntry.Kind.SYSTEM : ChatEntry.Kind.CHAT,
                        sender, text, false, context));
            }
        } catch (IOException | DateTimeParseException e) {
            ChatUtilsClient.LOGGER.warn("Could not read chat log {}", file, e);
        }
        return entries;
    }

    /** The file's date at the line's time, or the file's start time when the line's time does not parse. */
    private static Instant timeOf(String time, LocalDateTime start) {
        LocalDateTime at;
        try {
            at = start.toLocalDate().atTime(LocalTime.parse(time, ChatUtilsClient.timeFormatter()));
        } catch (DateTimeParseException e) {
            at = start;
        }
        return at.atZone(ZoneId.systemDefault()).toInstant();
    }

    /** Every logged line whose sender is {@code name}, ignoring case, from every file. */
    public static List<ArchivedEntry> findByPlayer(String name) {
        List<ArchivedEntry> hits = new ArrayList<>();
        for (LogFile file : list()) {
            for (ChatEntry entry : read(file.path())) {
                if (entry.sender() != null && entry.sender().equalsIgnoreCase(name)) {
                    hits.add(new ArchivedEntry(entry, file.label()));
                }
            }
        }
        return hits;
    }
}
