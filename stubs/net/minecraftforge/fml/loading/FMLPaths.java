// Stand-in for the Forge host API (not the real class): only the members the mod uses.
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    /** The game directory's config folder: the game directory is the working directory; created if missing. */
    CONFIGDIR;

    public Path get() {
        Path p = Path.of("config").toAbsolutePath();
        try {
            return Files.createDirectories(p);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
