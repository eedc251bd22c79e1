// Stand-in for FancyModLoader (not served): the game's folders, under the run folder.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    /**
     * Only two of FML's folders exist in this stub.
     */
    GAMEDIR(""), CONFIGDIR("config");

    private static Path root = Path.of("run");
    private final String relative;

    FMLPaths(String relative) { this.relative = relative; }

    /** The launcher names the run folder (default {@code run/}). */
    public static void loadAbsolutePaths(Path rootPath) { root = rootPath; }

    /** The folder, created when missing. */
    public Path get() {
        Path p = (relative.isEmpty() ? root : root.resolve(relative)).toAbsolutePath();
        try { return Files.createDirectories(p); } catch (IOException e) { throw new UncheckedIOException(e); }
    }
}
