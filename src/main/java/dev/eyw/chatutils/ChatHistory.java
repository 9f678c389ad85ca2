package dev.eyw.chatutils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Stores the most recent chat lines as structured {@link ChatEntry} records so they can be
 * searched, filtered and exported. Bounded by {@link ChatUtilsConfig#maxHistory}. All access is
 * synchronised.
 */
public final class ChatHistory {

    /**
     * Ordered oldest first. ArrayDeque is not thread-safe, hence the lock, and addLast rejects
     * null entries.
     */
    private static final Deque<ChatEntry> ENTRIES = new ArrayDeque<>();

    private ChatHistory() {
    }

    public static void add(ChatEntry entry) {
        synchronized (ENTRIES) {
            ENTRIES.addLast(entry);
            // The limit is reread on every add, so a lowered maxHistory trims the oldest entries
            // on the next add. A limit of 0 or less leaves the history empty.
            int max = ChatUtilsConfig.get().maxHistory;
            while (ENTRIES.size() > Math.max(0, max)) {
                ENTRIES.removeFirst();
            }
        }
    }

    public static int size() {
        synchronized (ENTRIES) {
            return ENTRIES.size();
        }
    }

    /** Most recently captured entry, or {@code null} when the history is empty. */
    public static ChatEntry last() {
        synchronized (ENTRIES) {
            return ENTRIES.peekLast();
        }
    }

    public static void clear() {
        synchronized (ENTRIES) {
            ENTRIES.clear();
        }
    }

    /** Snapshot of {@linkplain ChatEntry} entries restricted to {@code kinds} and matching {@code query}. */
    public static List<ChatEntry> search(String query, Set<ChatEntry.Kind> kinds) {
        return search(query, kinds, null);
    }

    /** Like {@link #search(String, Set)} but restricted to entries captured on {@code server}. */
    public static List<ChatEntry> search(String query, Set<ChatEntry.Kind> kinds, String server) {
        // A null query acts as an empty one and matches everything. It is lower-cased once here
        // because matches() expects that.
        String needle = query == null ? "" : query.toLowerCase(Locale.ROOT).trim();
        List<ChatEntry> out = new ArrayList<>();
        synchronized (ENTRIES) {
            for (ChatEntry entry : ENTRIES) {
                // Only a null filter includes entries whose server is null.
                if (server != null && !server.equals(entry.server())) {
                    continue;
                }
                if (kinds.contains(entry.kind()) && entry.matches(needle)) {
                    out.add(entry);
                }
            }
        }
        // The result is a fresh list, oldest first. Later changes to the history do not show in
        // it.
        return out;
    }
}
