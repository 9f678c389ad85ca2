package dev.eyw.chatutils;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * One entry in the captured chat history.
 *
 * @param time when the line was captured; formatted in the system-default zone
 * @param kind whether the line came from a player or the server/system
 * @param sender sender name, or {@code null} when there is none
 * @param text plain text of the whole line
 * @param ping whether this line is a ping
 * @param server identifies the server/world; used to scope history per server, can be {@code null}
 */
public record ChatEntry(Instant time, Kind kind, String sender, String text, boolean ping, String server) {

    public enum Kind { CHAT, SYSTEM }

    public String format(DateTimeFormatter formatter) {
        // Produces "[<time>] text". The sender is not added, because text already holds the whole
        // line.
        return "[" + formatter.format(time.atZone(ZoneId.systemDefault())) + "] " + text;
    }

    /** Case-insensitive substring match against the text and sender. An empty query matches all. */
    public boolean matches(String lowerCaseQuery) {
        // The query must already be lower-cased with Locale.ROOT to match the text lowered below.
        // text must not be null.
        if (lowerCaseQuery.isEmpty()) {
            return true;
        }
        if (text.toLowerCase(Locale.ROOT).contains(lowerCaseQuery)) {
            return true;
        }
        // sender is optional, so a null sender simply does not match.
        return sender != null && sender.toLowerCase(Locale.ROOT).contains(lowerCaseQuery);
    }
}
