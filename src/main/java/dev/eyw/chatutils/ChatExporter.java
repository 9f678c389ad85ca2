/*
 * Writes a list of chat entries to a new file in one of three formats and returns the file's path.
 * export() creates the export directory, gets a path from HistoryExport using the format's
 * extension, and passes one writer to the matching write method. Try-with-resources closes the
 * writer even when writing fails, and the IOException still reaches the caller. Entry timestamps
 * use the ISO offset pattern in the system-default zone.
 */
package dev.eyw.chatutils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.eyw.chatutils.export.HistoryExport;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

/**
 * Writes captured chat history to disk.
 */
public final class ChatExporter {

    public enum Format {
        TXT("txt"),
        JSON("json"),
        CSV("csv");

        /**
         * The file extension given to HistoryExport.fileFor to name the output file.
         */
        final String extension;

        Format(String extension) {
            this.extension = extension;
        }
    }

    private static final DateTimeFormatter ISO = DateTimeFormatter.ISO_OFFSET_DATE_TIME;

    private ChatExporter() {
    }

    /** Writes the entries to a file in {@link HistoryExport#directory()} and returns its path. */
    public static Path export(List<ChatEntry> entries, Format format, String context) throws IOException {
        Files.createDirectories(HistoryExport.directory());
        Path file = HistoryExport.fileFor(format.extension);
        // With no open options, newBufferedWriter creates the file or truncates an existing one,
        // and writes UTF-8.
        try (BufferedWriter writer = Files.newBufferedWriter(file)) {
            switch (format) {
                case TXT -> writeText(writer, entries, context);
                case JSON -> writeJson(writer, entries, context);
                case CSV -> writeCsv(writer, entries);
            }
        }
        return file;
    }

    private static void writeText(BufferedWriter writer, List<ChatEntry> entries, String context) throws IOException {
        // A header line and a blank line come before the entries, which are written one per line
        // through ChatEntry.format.
        writer.write("# ChatUtils export - " + context + " - " + entries.size() + " lines - " + LocalDateTime.now());
        writer.newLine();
        writer.newLine();
        for (ChatEntry entry : entries) {
            writer.write(entry.format(ISO));
            writer.newLine();
        }
    }

    private static void writeJson(BufferedWriter writer, List<ChatEntry> entries, String context) throws IOException {
        JsonObject root = new JsonObject();
        // The whole JSON document is built in memory, then written as a single line by toString().
        root.addProperty("exportedAt", ISO.format(ZonedDateTime.now()));
        root.addProperty("context", context);
        root.addProperty("count", entries.size());

        JsonArray array = new JsonArray();
        for (ChatEntry entry : entries) {
            JsonObject object = new JsonObject();
            object.addProperty("time", ISO.format(entry.time().atZone(ZoneId.systemDefault())));
            object.addProperty("epochMillis", entry.time().toEpochMilli());
            object.addProperty("kind", entry.kind().name());
            object.addProperty("sender", entry.sender());
            object.addProperty("text", entry.text());
            array.add(object);
        }
        root.add("messages", array);
        writer.write(root.toString());
    }

    private static void writeCsv(BufferedWriter writer, List<ChatEntry> entries) throws IOException {
        writer.write("time,epoch_millis,kind,sender,text");
        writer.newLine();
        for (ChatEntry entry : entries) {
            // Only time, sender and text go through csvCell. The epoch millis and the enum name
            // hold no commas or quotes, so they are written bare.
            writer.write(csvCell(ISO.format(entry.time().atZone(ZoneId.systemDefault()))));
            writer.write(',');
            writer.write(Long.toString(entry.time().toEpochMilli()));
            writer.write(',');
            writer.write(entry.kind().name());
            writer.write(',');
            // A null sender becomes an empty quoted cell.
            writer.write(csvCell(entry.sender() == null ? "" : entry.sender()));
            writer.write(',');
            writer.write(csvCell(entry.text()));
            writer.newLine();
        }
    }

    /** Quotes a field per RFC 4180: always quote, double any embedded quotes. */
    private static String csvCell(String value) {
        // For example, He said "hi" becomes "He said ""hi""". Commas and line breaks inside the
        // value stay within one cell.
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }
}
