// Stand-in for FancyModLoader (not served): a config of a mod, its type and file name.
package net.neoforged.fml.config;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.FMLPaths;

import java.nio.file.Path;

public class ModConfig {

    public enum Type { COMMON, CLIENT, SERVER, STARTUP }

    private final Type type;
    private final IConfigSpec spec;
    private final ModContainer container;
    private final String fileName;

    public ModConfig(Type type, IConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
        spec.acceptConfig(this);
    }

    public Type getType() { return type; }
    public IConfigSpec getSpec() { return spec; }
    public String getModId() { return container.getModId(); }
    public String getFileName() { return fileName; }

    /** The file under the run folder's config/. */
    public Path getFullPath() { return FMLPaths.CONFIGDIR.get().resolve(fileName); }
}
