// Stand-in for FancyModLoader (not served): a loaded mod, its bus and its configs.
package net.neoforged.fml;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforgespi.language.IModInfo;

import java.util.ArrayList;
import java.util.List;

public class ModContainer {

    private final String modId;
    private final IEventBus bus;
    public final List<ModConfig> configs = new ArrayList<>();

    /** Builds the container and adds it to the ModList. */
    public ModContainer(String modId, IEventBus bus) {
        this.modId = modId;
        this.bus = bus;
        // The container adds itself to ModList here, keyed by mod id; in the game the loader fills
        // the list.
        ModList.get().mods.put(modId, this);
    }

    public String getModId() { return modId; }

    public IModInfo getModInfo() { return () -> modId; }

    public IEventBus getEventBus() { return bus; }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        registerConfig(type, spec, modId + "-" + type.name().toLowerCase(java.util.Locale.ROOT) + ".toml");
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec, String fileName) {
        configs.add(new ModConfig(type, spec, this, fileName));
    }
}
