// Stand-in for Minecraft (not served): the saved data of a level, read from and written to its data folder.
package net.minecraft.world.level.storage;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

public class DimensionDataStorage {

    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final Path dataFolder;
    private final Supplier<HolderLookup.Provider> registries;

    public DimensionDataStorage(Path dataFolder, Supplier<HolderLookup.Provider> registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    public Path getDataFile(String name) { return dataFolder.resolve(name + ".dat"); }

    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T t = get(factory, name);
        if (t == null) {
            t = factory.constructor().get();
            set(name, t);
        }
        return t;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData d = cache.get(name);
        if (d == null && !cache.containsKey(name)) {
            d = read(factory, name);
            cache.put(name, d);
        }
        return (T) d;
    }

    private <T extends SavedData> T read(SavedData.Factory<T> factory, String name) {
        Path f = getDataFile(name);
        if (!Files.isRegularFile(f)) return null;
        // The file is read without upgrading through the data fixer, and a failed read throws
        // here, where the game logs the error and yields null.
        try {
            CompoundTag root = NbtIo.readCompressed(f, NbtAccounter.unlimitedHeap());
            return factory.deserializer().apply(root.getCompound("data"), registries.get());
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read data " + f, e);
        }
    }

    public void set(String name, SavedData data) { cache.put(name, data); }

    /** Writes each data that changed since it was last saved. */
    public void save() {
        cache.forEach((name, d) -> { if (d != null) d.save(getDataFile(name), registries.get()); });
    }
}
