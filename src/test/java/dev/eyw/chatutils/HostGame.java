package dev.eyw.chatutils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/** Runs the stand-in game through the launcher in its own JVM, in a game dir of the test's, as a player would. */
final class HostGame implements AutoCloseable {
    private static final String SYNC = "tick 1";

    private final Process process;
    private final Writer input;
    private final BufferedReader output;

    HostGame(Path gameDir) throws IOException {
        process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "host.launch.Launcher", "--gameDir", gameDir.toString())
                .redirectErrorStream(true).start();
        input = process.outputWriter(StandardCharsets.UTF_8);
        output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
    }

    /** Runs the commands and returns what the game printed while it did. */
    String send(String... commands) {
        try {
            input.write(String.join("\n", commands) + "\n" + SYNC + "\n");
            input.flush();
            StringBuilder printed = new StringBuilder();
            for (String line; (line = output.readLine()) != null && !line.equals("> " + SYNC); ) {
                printed.append(line).append('\n');
            }
            return printed.toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Quits and waits for the game to end. */
    @Override
    public void close() throws Exception {
        input.write("quit\n");
        input.flush();
        output.transferTo(Writer.nullWriter());
        process.waitFor(30, TimeUnit.SECONDS);
    }

    /** One whole run: the start, the commands, and the quit. */
    static String run(Path gameDir, String... commands) throws Exception {
        try (HostGame game = new HostGame(gameDir)) {
            return game.send(commands);
        }
    }
}
