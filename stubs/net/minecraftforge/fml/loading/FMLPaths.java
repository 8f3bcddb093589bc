// Stand-in for the Forge host API (not the real class): only the members the mod uses.
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    /** System property combatzone.configDir, default run/config; created if missing. */
    CONFIGDIR;

    public Path get() {
        Path p = Path.of(System.getProperty("combatzone.configDir", "run/config"));
        try {
            return Files.createDirectories(p);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
