package dev.eyw.chatutils;

import dev.eyw.chatutils.sound.CustomSoundPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/**
 * Notices messages that mention the local player, or one of the configured keywords.
 *
 * <p>This runs on every incoming line, so the compiled patterns are cached and
 * only rebuilt when the name, the keyword list or the ping-on-own-name flag
 * changes.
 */
public final class PingDetector {
    /** Sound names bundled under the mod's namespace. */
    public static final List<String> SOUNDS = List.of("ping", "ding", "message");

    /**
     * The sender named in a message's text prefix.
     *
     * <p>Anchored to the start and non-greedy. Bracketed prefixes such as rank
     * tags are skipped before the name.
     */
    private static final Pattern AUTHOR = Pattern.compile(
            "^\\s*(?:\\[[^\\]]{0,32}\\]\\s*)*"          // leading [rank] tags
                    + "(?:<\\s*([^>]{1,32}?)\\s*>"       // <name> style
                    + "|([A-Za-z0-9_]{1,16})\\s*:)"      // name:  style
                    + "\\s*");

    /**
     * Cache key: the patterns were built for builtForName and builtForKeywordHash.
     */
    private static List<Pattern> patterns = List.of();
    private static String builtForName = "";
    private static int builtForKeywordHash;

    /**
     * Starts at 0, so the first alert is never held back by the cooldown.
     */
    private static long lastAlertAt;
    private static int alertCount;

    private PingDetector() {
    }

    /**
     * Synchronized so the patterns and their cache key are replaced together.
     */
    private static synchronized void ensureBuilt(String ownName) {
        ChatUtilsConfig config = ChatUtilsConfig.get();
        // List hashes depend on order, so reordering the keywords also triggers a rebuild.
        int keywordHash = config.pingKeywords.hashCode() * 31 + (config.pingOnOwnName ? 1 : 0);
        // An empty pattern list always rebuilds; when nothing is configured, this compiles nothing
        // and stays cheap.
        if (ownName.equals(builtForName) && keywordHash == builtForKeywordHash && !patterns.isEmpty()) {
            return;
        }

        List<Pattern> compiled = new ArrayList<>();
        // A blank name would give an empty term, which matches between any two non-word
        // characters, such as at the end of most lines.
        if (config.pingOnOwnName && !ownName.isBlank()) {
            compiled.add(wordPattern(ownName));
        }
        for (String keyword : config.pingKeywords) {
            if (keyword != null && !keyword.isBlank()) {
                compiled.add(wordPattern(keyword.trim()));
            }
        }
        patterns = List.copyOf(compiled);
        builtForName = ownName;
        builtForKeywordHash = keywordHash;
    }

    /**
     * A whole-word, case-insensitive match.
     *
     * <p>Word boundaries keep a term from firing when it is merely a
     * substring of another word.
     */
    private static Pattern wordPattern(String term) {
        // Pattern.quote makes regex characters in keywords literal. \w is ASCII here, so "Steve"
        // matches "@Steve!" but not "Steves".
        return Pattern.compile(
                "(?<![\\w])" + Pattern.quote(term) + "(?![\\w])",
                Pattern.CASE_INSENSITIVE);
    }

    /** True if the line should alert. Does not perform the alert itself. */
    public static boolean isPing(String text, String sender) {
        ChatUtilsConfig config = ChatUtilsConfig.get();
        if (!config.pingEnabled) {
            return false;
        }

        String ownName = ownName();
        // The sender check comes first; the text-prefix check below covers lines that arrive
        // without a sender.
        if (config.pingIgnoreOwnMessages && sender != null && sender.equalsIgnoreCase(ownName)) {
            return false;
        }

        // Lines whose text prefix names you as the author don't ping either, under the same setting.
        String author = authorOf(text);
        if (config.pingIgnoreOwnMessages && author != null && author.equalsIgnoreCase(ownName)) {
            return false;
        }

        // Built only after the early returns, so a disabled detector never compiles patterns.
        ensureBuilt(ownName);
        for (Pattern pattern : patterns) {
            Matcher matcher = pattern.matcher(text);
            if (matcher.find()) {
                return true;
            }
        }
        return false;
    }

    /** The sender named in the message's own prefix, if any. */
    public static String authorOf(String text) {
        Matcher matcher = AUTHOR.matcher(text);
        if (!matcher.find()) {
            return null;
        }
        // Group 1 holds the <name> form and group 2 the name: form. Example: "[VIP] <Alex> hi"
        // gives "Alex". A line with neither form gives null.
        return matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
    }

    /** The message with any sender prefix removed. */
    public static String messageBody(String text) {
        Matcher matcher = AUTHOR.matcher(text);
        // Trailing spaces after the prefix are consumed too, so "<Alex> hello" becomes "hello".
        return matcher.find() ? text.substring(matcher.end()) : text;
    }

    private static String ownName() {
        Minecraft client = Minecraft.getInstance();
        // With no user the name is "", which disables the own-name pattern and the own-name
        // comparisons.
        return client.getUser() == null ? "" : client.getUser().getName();
    }

    /** Play the configured sound, at most once per {@code pingCooldownMillis}. */
    public static void alert(Minecraft client) {
        ChatUtilsConfig config = ChatUtilsConfig.get();
        String sound = config.pingSound;
        if (sound == null || sound.isBlank() || "none".equalsIgnoreCase(sound)) {
            return;
        }
        boolean custom = CustomSoundPlayer.isCustom(sound);
        // Checked before the cooldown so an unusable sound does not use up the cooldown window.
        if (!custom && soundId(sound) == null) {
            ChatUtilsClient.LOGGER.warn("Unusable pingSound '{}'; expected one of {} or a sound id", sound, SOUNDS);
            return;
        }
        float volume = Math.clamp(config.pingVolume, 0.0f, 2.0f);
        if (volume <= 0.0f) {
            return;
        }

        long now = System.currentTimeMillis();
        synchronized (PingDetector.class) {
            // A negative cooldown counts as zero. Example with 1500: alerts at 0 ms and 1600 ms
            // play, one at 1000 ms is skipped.
            if (now - lastAlertAt < Math.max(0, config.pingCooldownMillis)) {
                return;
            }
            lastAlertAt = now;
            alertCount++;
        }
        // Played outside the lock; only the timestamp and the counter need it.
        playConfiguredSound(client, sound, volume);
    }

    /** Test playback: always plays, ignoring the cooldown and the enabled flag. */
    public static void alertNow(Minecraft client) {
        ChatUtilsConfig config = ChatUtilsConfig.get();
        String sound = config.pingSound;
        if (sound == null || sound.isBlank() || "none".equalsIgnoreCase(sound)) {
            return;
        }
        // Skips validation: an id that does not resolve plays nothing and logs nothing.
        playConfiguredSound(client, sound, Math.clamp(config.pingVolume, 0.0f, 2.0f));
    }

    private static void playConfiguredSound(Minecraft client, String sound, float volume) {
        // Custom sounds are checked before ids, so they take precedence.
        if (CustomSoundPlayer.isCustom(sound)) {
            CustomSoundPlayer.play(sound, volume);
            return;
        }
        Identifier id = soundId(sound);
        if (id == null || volume <= 0.0f) {
            return;
        }
        // Run through client.execute so the sound manager is used on the client thread.
        client.execute(() -> client.getSoundManager().play(SimpleSoundInstance.forUI(
                SoundEvent.createVariableRangeEvent(id), 1.0f, volume)));
    }

    /**
     * Resolve the configured name to a sound.
     *
     * <p>A bare one of our shipped three is ours; anything else is taken as a
     * full id ({@code minecraft:block.bell.use}) so server and vanilla sounds
     * can be used without this mod having to know about them.
     */
    public static Identifier soundId(String sound) {
        // A bare name resolves only if it is one of SOUNDS, for example "ping" becomes
        // chatutils:ping. tryParse returns null for a malformed id.
        if (!sound.contains(":")) {
            return SOUNDS.contains(sound) ? Identifier.fromNamespaceAndPath(ChatUtilsClient.MOD_ID, sound) : null;
        }
        return Identifier.tryParse(sound);
    }

    public static synchronized int alertCount() {
        return alertCount;
    }

    /** Drop the compiled patterns so they are rebuilt on the next check. */
    public static synchronized void invalidate() {
        // An empty list alone forces the rebuild, because ensureBuilt never reuses an empty list.
        patterns = List.of();
        builtForName = "";
    }
}
