// Stand-in for Minecraft (not served): data of a level that the level's data storage saves as NBT.
package net.minecraft.world.level.saveddata;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BiFunction;
import java.util.function.Supplier;

public abstract class SavedData {

    private boolean dirty;

    public abstract CompoundTag save(CompoundTag tag, HolderLookup.Provider registries);

    public void setDirty() { setDirty(true); }
    public void setDirty(boolean d) { dirty = d; }

    /** Writes the data, wrapped as {"data": ...}, compressed, to the file; then it is clean. */
    public void save(Path file, HolderLookup.Provider registries) {
        if (!dirty) return;
        // Adds no DataVersion; a write error throws and it stays dirty, where Minecraft logs it.
        CompoundTag root = new CompoundTag();
        root.put("data", save(new CompoundTag(), registries));
        try {
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(root, file);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save data " + this, e);
        }
        setDirty(false);
    }

    /** How to make the data fresh and how to read it back (the third part, the data fixer type, is unused here). */
    public record Factory<T extends SavedData>(Supplier<T> constructor, BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer, Object type) {
        public Factory(Supplier<T> constructor, BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer) { this(constructor, deserializer, null); }
    }
}
