// Part of the stand-in game: finds assets/<namespace>/<file> in every class path entry, as the game's resource manager would.
package host.game;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Rescans every class path directory and jar on each call and reads each matching file into
 * memory, grouped by namespace in sorted order; the first IOException aborts the whole scan.
 */
public final class Assets {
    private Assets() {
    }

    /** The contents of {@code assets/<namespace>/<relative>} by namespace, from every directory and jar on the class path. */
    public static Map<String, List<byte[]>> find(String relative) {
        Map<String, List<byte[]>> found = new TreeMap<>();
        try {
            for (String entry : System.getProperty("java.class.path").split(java.io.File.pathSeparator)) {
                Path root = Path.of(entry);
                if (Files.isDirectory(root.resolve("assets"))) {
                    try (Stream<Path> namespaces = Files.list(root.resolve("assets"))) {
                        for (Path namespace : namespaces.toList()) {
                            Path file = namespace.resolve(relative);
                            if (Files.isRegularFile(file)) {
                                found.computeIfAbsent(namespace.getFileName().toString(), k -> new ArrayList<>()).add(Files.readAllBytes(file));
                            }
                        }
                    }
                } else if (entry.endsWith(".jar") && Files.isRegularFile(root)) {
                    try (ZipFile jar = new ZipFile(root.toFile())) {
                        for (Enumeration<? extends ZipEntry> e = jar.entries(); e.hasMoreElements(); ) {
                            String[] parts = e.nextElement().getName().split("/", 3);
                            if (parts.length == 3 && parts[0].equals("assets") && parts[2].equals(relative)) {
                                found.computeIfAbsent(parts[1], k -> new ArrayList<>()).add(jar.getInputStream(jar.getEntry(String.join("/", parts))).readAllBytes());
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return found;
    }
}
