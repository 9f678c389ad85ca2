package dev.eyw.chatutils.export;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.eyw.chatutils.ChatEntry;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HexFormat;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

/**
 * Where exports go, and the signed "evidence" export: the history plus a SHA-256 digest of exactly
 * that content, so that a later edit of any of it no longer matches (see {@link HistoryVerifier}).
 */
public final class HistoryExport {
    /** Milliseconds keep two exports in the same second apart. */
    private static final DateTimeFormatter FILE_STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss-SSS");
    private static final DateTimeFormatter ISO = DateTimeFormatter.ISO_OFFSET_DATE_TIME;

    private HistoryExport() {
    }

    /** The export folder, beside the logs in {@code <game-dir>/chatutils/}. */
    public static Path directory() {
        return FabricLoader.getInstance().getGameDir().resolve("chatutils").resolve("exports");
    }

    /** A file in {@link #directory()} named after the export time. */
    public static Path fileFor(String extension) {
        return directory().resolve(FILE_STAMP.format(LocalDateTime.now()) + "." + extension);
    }

    /** Writes the entries as a signed export of {@code context}'s history and returns its path. */
    public static Path export(List<ChatEntry> entries, String context) throws IOException {
        Minecraft client = Minecraft.getInstance();
        JsonObject root = new JsonObject();
        root.addProperty("account", client.getUser() == null ? "" : client.getUser().getName());
        root.addProperty("server", context);
        root.addProperty("exportedAt", ISO.format(ZonedDateTime.now()));
        root.addProperty("count", entries.size());
        JsonArray messages = new JsonArray();
        for (ChatEntry entry : entries) {
            JsonObject object = new JsonObject();
            object.addProperty("time", ISO.format(entry.time().atZone(ZoneId.systemDefault())));
            object.addProperty("kind", entry.kind().name());
            object.addProperty("sender", entry.sender());
            object.addProperty("text", entry.text());
            object.addProperty("ping", entry.ping());
            messages.add(object);
        }
        root.add("messages", messages);
        root.addProperty("signature", digest(root));

        Files.createDirectories(directory());
        Path file = fileFor("signed.json");
        Files.writeString(file, new GsonBuilder().setPrettyPrinting().serializeNulls().create().toJson(root));
        return file;
    }

    /** SHA-256, in hex, of the compact JSON of everything in {@code root} but its signature. */
    static String digest(JsonObject root) {
        JsonObject content = root.deepCopy();
        content.remove("signature");
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(content.toString().getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
