package dev.eyw.chatutils.export;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Checks a signed export written by {@link HistoryExport#export}: does its signature still match its content? */
public final class HistoryVerifier {

    /**
     * The verdict on one file.
     *
     * @param detail what matched, or what failed
     */
    public record Result(boolean ok, String account, String server, int count, String detail) {
    }

    private HistoryVerifier() {
    }

    /** Never throws: a file that is no readable export fails with a detail saying so. */
    public static Result verify(Path file) {
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            String account = root.has("account") ? root.get("account").getAsString() : "?";
            String server = root.has("server") ? root.get("server").getAsString() : "?";
            int count = root.has("count") ? root.get("count").getAsInt() : 0;
            JsonElement signature = root.get("signature");
            if (signature == null) {
                return new Result(false, account, server, count, "no signature");
            }
            boolean ok = HistoryExport.digest(root).equals(signature.getAsString());
            return new Result(ok, account, server, count, ok ? "signature matches the content" : "content edited after export");
        } catch (IOException | RuntimeException e) {
            return new Result(false, "?", "?", 0, "not a readable export: " + e.getMessage());
        }
    }
}
