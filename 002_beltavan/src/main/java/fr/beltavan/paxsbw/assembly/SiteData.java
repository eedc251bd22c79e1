/*
 * Keeps the list of build sites in the level's saved-data storage under one name, so the sites
 * persist across restarts. get returns the stored instance. load rebuilds each entry from the
 * Sites list with BuildSite.load, and save writes them back with BuildSite.save. add and remove
 * call setDirty so the storage knows to write the data. Each lookup is a linear scan that returns
 * the first match or null.
 */
package fr.beltavan.paxsbw.assembly;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.saveddata.SavedData;

/** Registre persistant (SavedData) des chantiers en cours — survit aux redémarrages. */
public final class SiteData extends SavedData {
    private static final String NAME = "paxsbw_sites";

    private final List<BuildSite> sites = new ArrayList<>();

    public static SiteData get(ServerLevel level) {
        // Returns the level's existing instance; otherwise it loads one with load or, if nothing
        // is stored, creates an empty one with the constructor.
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(SiteData::new, SiteData::load, null), NAME);
    }

    private static SiteData load(CompoundTag tag, HolderLookup.Provider p) {
        SiteData d = new SiteData();
        for (var t : tag.getList("Sites", 10)) {
            d.sites.add(BuildSite.load((CompoundTag) t, p));
        }
        return d;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider p) {
        ListTag list = new ListTag();
        for (var s : sites) list.add(s.save(p));
        tag.put("Sites", list);
        return tag;
    }

    public List<BuildSite> all() {
        // The view is read-only, so changes must go through add and remove, which call setDirty.
        return Collections.unmodifiableList(sites);
    }

    public void add(BuildSite s) {
        sites.add(s);
        setDirty();
    }

    public void remove(BuildSite s) {
        // BuildSite does not override equals, so only this same instance is removed, and setDirty
        // runs only if it was in the list.
        if (sites.remove(s)) setDirty();
    }

    public BuildSite byTable(BlockPos origin) {
        // Returns the first site whose table matches; any later site sharing that origin is never
        // returned.
        for (var s : sites) if (s.tableOrigin.equals(origin)) return s;
        return null;
    }

    public BuildSite byId(UUID id) {
        for (var s : sites) if (s.id.equals(id)) return s;
        return null;
    }

    /** Chantier dont la zone contient la position. */
    public BuildSite zoneContaining(BlockPos pos) {
        for (var s : sites) if (s.zone.isInside(pos)) return s;
        return null;
    }

    public boolean overlapsAnyZone(BoundingBox box) {
        for (var s : sites) if (s.zone.intersects(box)) return true;
        return false;
    }

    public int countOwnedBy(UUID owner) {
        int n = 0;
        for (var s : sites) if (s.owner.equals(owner)) n++;
        return n;
    }
}
