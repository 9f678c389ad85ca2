/*
 * Plays Ogg Vorbis files from the game folder for sound references that carry the file prefix. A
 * reference is cut down to a file name. Play then queues a task on one daemon thread. That task
 * decodes the file once through stb into 16-bit little-endian PCM, keeps it in a concurrent cache
 * keyed by file name, and writes it to a Java Sound line. Because the cache never checks the file
 * again, callers must clear it after the folder changes.
 */
package dev.eyw.chatutils.sound;

import dev.eyw.chatutils.ChatUtilsClient;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import net.fabricmc.loader.api.FabricLoader;

import org.lwjgl.stb.STBVorbis;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.system.libc.LibCStdlib;

/**
 * Plays the user's own Ogg Vorbis sound files.
 *
 * <p>Files live in {@code <game-dir>/chatutils/sounds/} and are referenced by name with the
 * {@value #PREFIX} prefix, e.g. {@code file:beep.ogg}.
 *
 * <p>Decoding uses LWJGL's STB Vorbis. The decoded PCM is cached per file, and playback happens
 * on a dedicated daemon thread.
 */
public final class CustomSoundPlayer {
	public static final String PREFIX = "file:";

    /**
     * The pcm array holds interleaved signed 16-bit little-endian samples, two bytes per sample
     * per channel, as decode writes them.
     */
    private record Clip(byte[] pcm, int sampleRate, int channels) {
    }

    /**
     * Keys are bare file names without the prefix. When decode returns null, computeIfAbsent
     * stores nothing, so a broken file is decoded again on every play.
     */
    private static final Map<String, Clip> CACHE = new ConcurrentHashMap<>();

    /**
     * With a single thread, queued sounds play one after another. Each one holds the thread until
     * its line drains. The daemon flag keeps this thread from holding the JVM open.
     */
    private static final ExecutorService PLAYBACK = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ChatUtils sound");
        thread.setDaemon(true);
        return thread;
    });

    private CustomSoundPlayer() {
    }

    /** The folder custom sound files are read from. */
    public static Path folder() {
        return FabricLoader.getInstance().getGameDir().resolve("chatutils").resolve("sounds");
    }

    /** The {@code .ogg} files available for {@value #PREFIX} references, sorted by name. */
    public static List<String> list() {
        List<String> names = new ArrayList<>();
        Path dir = folder();
        if (!Files.isDirectory(dir)) {
            return names;
        }

        try (Stream<Path> files = Files.list(dir)) {
            files.filter(Files::isRegularFile)
					.map(path -> path.getFileName().toString())
					.filter(name -> name.toLowerCase(Locale.ROOT).endsWith(".ogg"))
					.sorted(Comparator.naturalOrder())
					.forEach(names::add);
        } catch (IOException e) {
            ChatUtilsClient.LOGGER.warn("Could not list custom sounds", e);
        }
		return names;
    }

    /**
     * A null id counts as not custom, so the methods below also accept null.
     */
    public static boolean isCustom(String soundId) {
        return soundId != null && soundId.startsWith(PREFIX);
    }

    /**
     * For example, "file:beep.ogg" gives "beep.ogg". Ids that are not custom, null included, come
     * back unchanged.
     */
    public static String fileNameOf(String soundId) {
        return isCustom(soundId) ? soundId.substring(PREFIX.length()) : soundId;
    }

    public static boolean exists(String soundId) {
        return isCustom(soundId) && Files.isRegularFile(folder().resolve(fileNameOf(soundId)));
    }

    /** Plays the referenced custom sound asynchronously. No-op unless it is a custom reference with positive volume. */
    public static void play(String soundId, float volume) {
        // This check runs on the caller's thread, so ignored calls never queue a task.
        if (!isCustom(soundId) || volume <= 0f) {
            return;
        }

        String name = fileNameOf(soundId);
        PLAYBACK.execute(() -> {
            try {
                // Decoding runs here rather than in the caller, which keeps file reads and stb
                // work off the calling thread. A null clip means decode already logged why.
                Clip clip = CACHE.computeIfAbsent(name, CustomSoundPlayer::decode);
                if (clip != null) {
                    output(clip, volume);
                }
            } catch (Exception e) {
                ChatUtilsClient.LOGGER.warn("Could not play custom sound '{}'", name, e);
            }
        });
    }

    /** Drops cached clips, e.g. after the folder's contents changed. */
    public static void clearCache() {
        CACHE.clear();
    }

    /**
     * Returns null if the file cannot be read or is not Vorbis. The finally block frees the native
     * copy of the file on every path.
     */
    private static Clip decode(String name) {
        Path file = folder().resolve(name);
        ByteBuffer encoded = null;
        try {
            byte[] bytes = Files.readAllBytes(file);
            // stb reads native memory, so the bytes are copied off-heap. flip then sets position 0
            // and the limit to the file length.
            encoded = MemoryUtil.memAlloc(bytes.length);
            encoded.put(bytes).flip();
            try (MemoryStack stack = MemoryStack.stackPush()) {
                IntBuffer channels = stack.mallocInt(1);
                IntBuffer sampleRate = stack.mallocInt(1);
                ShortBuffer samples = STBVorbis.stb_vorbis_decode_memory(encoded, channels, sampleRate);
                if (samples == null) {
                    ChatUtilsClient.LOGGER.warn("'{}' is not readable Ogg Vorbis audio", name);
                    return null;
                }

                int channelCount = channels.get(0);
                // remaining counts shorts across all channels. For example, one second of 44100 Hz
                // stereo is 88200 shorts, or 176400 bytes.
                byte[] pcm = new byte[samples.remaining() * 2];
                ByteBuffer out = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
                while (samples.hasRemaining()) {
                    out.putShort(samples.get());
                }
                // stb allocated the decoded samples with malloc, so they are freed once copied;
                // rewind first, as free takes the buffer's address at its position.
                LibCStdlib.free(samples.rewind());
                return new Clip(pcm, sampleRate.get(0), channelCount);
            }
        } catch (IOException e) {
            ChatUtilsClient.LOGGER.warn("Could not read custom sound '{}'", name, e);
            return null;
        } finally {
            if (encoded != null) {
                MemoryUtil.memFree(encoded);
            }
        }
    }

    private static void output(Clip clip, float volume) throws Exception {
        // Signed, 16-bit and little-endian (bigEndian false) match the layout decode writes.
        AudioFormat format = new AudioFormat(clip.sampleRate(), 16, clip.channels(), true, false);
        byte[] data = clip.pcm();
        // At full volume the cached array is played directly. scale always works on a copy, so the
        // cache is never changed.
        if (volume != 1f) {
            data = scale(data, volume);
        }

        try (SourceDataLine line = AudioSystem.getSourceDataLine(format)) {
            line.open(format);
            line.start();
            line.write(data, 0, data.length);
            // drain blocks until the whole clip has played, so the next queued sound waits on this
            // one.
            line.drain();
        }
    }

    private static byte[] scale(byte[] pcm, float volume) {
        byte[] copy = new byte[pcm.length];
        ByteBuffer in = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer out = ByteBuffer.wrap(copy).order(ByteOrder.LITTLE_ENDIAN);
        // The loop reads two bytes at a time. decode always yields an even length.
        while (in.remaining() >= 2) {
            // Example: a sample of 20000 at volume 2 gives 40000. That is clamped to 32767 instead
            // of wrapping round to a negative value.
            int scaled = Math.round(in.getShort() * volume);
            out.putShort((short) Math.clamp(scaled, Short.MIN_VALUE, Short.MAX_VALUE));
        }
        return copy;
    }
}
