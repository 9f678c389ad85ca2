// Stand-in for Fabric Loader's launcher: starts Mixin, loads the game and the mod through Mixin's transformer,
// and starts the stand-in game. Usage: [--gameDir DIR] [--username NAME] [SCRIPT]; commands come from SCRIPT or stdin.
package host.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

/**
 * Reads the mod's fabric.mod.json, registers its mixin configs, forces Mixin's DEFAULT phase and
 * client side, then loads Game through the transforming loader and runs it with the mod's client
 * entrypoints.
 */
public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of("run");
        String user = "Player";
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--gameDir" -> gameDir = Path.of(args[++i]);
                case "--username" -> user = args[++i];
                default -> input = Files.newBufferedReader(Path.of(args[i]));
            }
        }
        Files.createDirectories(gameDir);
        System.setProperty("host.gameDir", gameDir.toAbsolutePath().toString());
        System.setProperty("mixin.service", HostMixinService.class.getName());
        System.setProperty("mixin.debug.verbose", "true");
        System.setProperty("java.awt.headless", "true");
        System.setProperty("joml.nounsafe", "true");

        JsonObject mod;
        try (var in = Launcher.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            mod = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        MixinBootstrap.init();
        // The mod's mixins are compiled for Java 21.
        MixinEnvironment.CompatibilityLevel.MAX_SUPPORTED = MixinEnvironment.CompatibilityLevel.JAVA_21;
        for (JsonElement config : mod.getAsJsonArray("mixins")) {
            Mixins.addConfiguration(config.getAsString());
        }
        // As the game starts, Mixin moves on to its DEFAULT phase (the method is package-private).
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);

        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(Path.of(entry).toUri().toURL());
        }
        // Game is loaded through this loader so that it and the mod it calls pass through Mixin.
        GameClassLoader loader = new GameClassLoader(urls.toArray(URL[]::new), Launcher.class.getClassLoader(), HostMixinService.transformer());
        HostMixinService.gameLoader = loader;
        Thread.currentThread().setContextClassLoader(loader);

        List<String> entrypoints = new ArrayList<>();
        mod.getAsJsonObject("entrypoints").getAsJsonArray("client").forEach(e -> entrypoints.add(e.getAsString()));
        loader.loadClass("host.game.Game").getMethod("run", String.class, List.class, BufferedReader.class)
                .invoke(null, user, entrypoints, input);
        System.exit(0);
    }
}
