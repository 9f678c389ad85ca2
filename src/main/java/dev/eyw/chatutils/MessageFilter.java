package dev.eyw.chatutils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/** Compiles and applies the user's hide patterns once, instead of per line. */
public final class MessageFilter {
    /**
     * Empty until rebuild runs. Each rebuild swaps in a new immutable list, so a check in progress
     * keeps the list it started with.
     */
    private static List<Pattern> patterns = List.of();

    private MessageFilter() {
    }

    /** Recompile the patterns from the current config; invalid entries are skipped with a warning. */
    public static void rebuild() {
        // Must be called after hidePatterns changes; shouldHide never reads the config.
        List<Pattern> compiled = new ArrayList<>();
        for (String raw : ChatUtilsConfig.get().hidePatterns) {
            if (raw == null || raw.isBlank()) {
                continue;
            }
            try {
                compiled.add(Pattern.compile(raw, Pattern.CASE_INSENSITIVE));
            } catch (PatternSyntaxException e) {
                ChatUtilsClient.LOGGER.warn("Ignoring invalid hide pattern '{}': {}", raw, e.getDescription());
            }
        }
        patterns = List.copyOf(compiled);
    }

    /** True if the plain text matches any configured hide pattern. */
    public static boolean shouldHide(String plainText) {
        for (Pattern pattern : patterns) {
            // find(), not matches(): an unanchored pattern hides a line if it appears anywhere in
            // it.
            if (pattern.matcher(plainText).find()) {
                return true;
            }
        }
        return false;
    }

    /** Pattern list plus ignored players; {@code sender} is null for system messages. */
    public static boolean shouldHide(String plainText, String sender) {
        return shouldHide(plainText) || isIgnored(plainText, sender);
    }

    /** True if this message should be suppressed for an ignored player. */
    public static boolean isIgnored(String plainText, String sender) {
        // Read live from the config on every call, so name changes need no rebuild.
        for (String name : ChatUtilsConfig.get().ignoredPlayers) {
            if (name == null || name.isBlank()) {
                continue;
            }
            name = name.trim();
            // When the sender is known, only the name is compared and the text is not inspected.
            if (sender != null && sender.equalsIgnoreCase(name)) {
                return true;
            }
            if (sender == null && authoredBy(plainText, name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if {@code text} reads as {@code name} talking rather than merely mentioning them.
     * Used for messages without a sender, where the text is all there is to go on.
     */
    public static boolean authoredBy(String text, String name) {
        // An empty name would be found at index 0 of every text.
        if (name.isEmpty()) {
            return false;
        }
        // Only the first occurrence counts. Example: in "<Steve> hi", at is 1, the prefix "<"
        // passes and the rest "> hi" starts with ">", so the result is true. "hi Steve" fails on
        // the prefix "hi ".
        int at = text.toLowerCase(Locale.ROOT).indexOf(name.toLowerCase(Locale.ROOT));
        if (at < 0) {
            return false;
        }
        // Whatever precedes the name must amount to nothing: an empty prefix, or the "<[(" of a
        // bracketed author. Otherwise the name is somewhere inside the message body.
        if (!text.substring(0, at).matches("[\\s<\\[(]*")) {
            return false;
        }
        String rest = text.substring(at + name.length());
        // <Name> message, Name: message, [Name] message
        return rest.startsWith(">") || rest.startsWith(":")
                || rest.startsWith("]") || rest.startsWith(")")
                || rest.isBlank();
    }

    /**
     * Counts hide patterns only, not ignored players.
     */
    public static int activeRuleCount() {
        return patterns.size();
    }
}
