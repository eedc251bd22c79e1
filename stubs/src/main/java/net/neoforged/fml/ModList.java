// Stand-in for FancyModLoader (not served): the loaded mods (each ModContainer the launcher builds).
package net.neoforged.fml;

import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.language.ModFileScanData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private final List<ModFileScanData> scanData = new ArrayList<>();

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modId) { return mods.containsKey(modId); }

    public List<IModInfo> getMods() {
        List<IModInfo> l = new ArrayList<>();
        for (ModContainer c : mods.values()) l.add(c.getModInfo());
        return l;
    }

    /** The scan of each mod file, which the loader fills. */
    public List<ModFileScanData> getAllScanData() { return scanData; }
}
