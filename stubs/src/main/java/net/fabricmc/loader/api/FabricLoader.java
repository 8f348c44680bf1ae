/* Stand-in for Fabric Loader / Fabric API (not served by any registry): only what NIRC and the stand-in host call. */
package net.fabricmc.loader.api;

import java.nio.file.Path;

/** Made by the stand-in host's Main for the game directory it was given. */
public final class FabricLoader {
    private static FabricLoader instance;
    private final Path gameDir;

    public FabricLoader(Path gameDir) {
        this.gameDir = gameDir;
        instance = this;
    }

    /**
     * Null until the host makes one, unlike Fabric Loader, whose instance exists before any mod
     * starts.
     */
    public static FabricLoader getInstance() { return instance; }

    public Path getConfigDir() { return gameDir.resolve("config"); }
}
