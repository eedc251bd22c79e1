/*
 * Keeps, for one level, a persistent map from the position of each door cell to the position of
 * the controller that owns it. put and remove mark the data dirty so the level saves it, and
 * saving writes the map as two parallel long arrays that loading pairs back by index.
 */
package fr.beltavan.territoires.door;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Cases des portes, par niveau : position d'une case ({@link DoorPartBlock}) → position de son
 *  contrôleur ({@link DoorBlock}). Persisté. */
public final class DoorData extends SavedData {
    private static final String NAME = "paxterritoires_portes";

    private final Map<Long, Long> cases = new HashMap<>();

    /**
     * Returns the level's single instance, loading it from disk under NAME or creating an empty
     * one the first time.
     */
    public static DoorData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(DoorData::new, DoorData::load), NAME);
    }

    private static DoorData load(CompoundTag tag, HolderLookup.Provider p) {
        DoorData d = new DoorData();
        long[] c = tag.getLongArray("cases");
        long[] ctrl = tag.getLongArray("controleurs");
        // Pairs are matched by index; if the arrays differ in length the extra entries are
        // dropped.
        for (int i = 0; i < Math.min(c.length, ctrl.length); i++) d.cases.put(c[i], ctrl[i]);
        return d;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider p) {
        long[] c = new long[cases.size()];
        long[] ctrl = new long[cases.size()];
        int i = 0;
        // Keys and values are filled in the same pass, so index i of both arrays describes one
        // cell.
        for (Map.Entry<Long, Long> e : cases.entrySet()) {
            c[i] = e.getKey();
            ctrl[i++] = e.getValue();
        }
        tag.putLongArray("cases", c);
        tag.putLongArray("controleurs", ctrl);
        return tag;
    }

    public void put(long cell, long controller) {
        cases.put(cell, controller);
        setDirty();
    }

    public void remove(long cell) {
        // Only marks dirty when the cell was actually present, avoiding a needless save.
        if (cases.remove(cell) != null) setDirty();
    }

    /** Contrôleur de la case, ou null si elle n'appartient à aucune porte. */
    public Long controllerOf(long cell) {
        return cases.get(cell);
    }
}
