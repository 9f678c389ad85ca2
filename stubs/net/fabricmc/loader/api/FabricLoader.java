// Stand-in for Fabric Loader's API: the game dir that the stand-in launcher was given.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** Set by the launcher as the system property {@code host.gameDir}; {@code run} by default. */
    public Path getGameDir() {
        return Path.of(System.getProperty("host.gameDir", "run")).toAbsolutePath();
    }

    public Path getConfigDir() {
        return getGameDir().resolve("config");
    }
}
