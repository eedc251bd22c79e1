/*
 * Keeps every parcel of every nation in a map keyed by parcel id, plus a chunk index that lists,
 * for each chunk, the parcels whose box touches it, so point lookups scan only a few candidates.
 * Each structural change (add, remove, transfer, forget, load) rebuilds the whole index. All of
 * them except load then run the dirty callback given by the owner. In-place edits to a parcel's
 * mutable fields must be followed by changed() so they get persisted. save and load convert the
 * map to and from an NBT list with one compound per parcel.
 */
package fr.beltavan.territoires.nation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.ChunkPos;

/** Conteneur des parcelles : ajout/retrait/index spatial. */
public final class Parcels {
    /**
     * A rectangle in block coordinates with inclusive bounds. The id, the nation and the box are
     * fixed when it is built, while the name, ownership, sale state and friends are edited in
     * place.
     */
    public static final class Parcel {
        public final UUID id;
        public final UUID nation;
        public String name;
        public final int x1, z1, x2, z2; // bornes normalisées (x1<=x2, z1<=z2)
        public UUID owner;               // null = aucun propriétaire
        public String ownerName = "";
        public long price, paid;
        public boolean forSale;
        /**
         * Insertion-ordered, so the saved friend list and the key set used by hash() keep a stable
         * order.
         */
        public final Map<UUID, String> friends = new LinkedHashMap<>();
        public long created;

        public Parcel(UUID id, UUID nation, String name, int ax, int az, int bx, int bz) {
            this.id = id; this.nation = nation; this.name = name;
            // Corners may be given in any order: (10,5) and (2,8) give x1=2, x2=10, z1=5, z2=8.
            this.x1 = Math.min(ax, bx); this.z1 = Math.min(az, bz);
            this.x2 = Math.max(ax, bx); this.z2 = Math.max(az, bz);
        }
        public boolean contains(int x, int z) { return x >= x1 && x <= x2 && z >= z1 && z <= z2; }
        /**
         * Intersection test of two closed rectangles. The argument is normalised the same way, and
         * sharing a single edge row counts: x 0..5 against 5..9 overlaps.
         */
        public boolean overlaps(int ax, int az, int bx, int bz) {
            return Math.min(ax, bx) <= x2 && Math.max(ax, bx) >= x1
                    && Math.min(az, bz) <= z2 && Math.max(az, bz) >= z1;
        }
        /**
         * Bounds are inclusive, hence the +1: a box from x1=2 to x2=10 is 9 blocks wide.
         */
        public int width() { return x2 - x1 + 1; }
        public int depth() { return z2 - z1 + 1; }
    }

    /**
     * Keyed by parcel id. Insertion order fixes the iteration order used by overlapping, save and
     * hash.
     */
    private final Map<UUID, Parcel> all = new LinkedHashMap<>();
    /** index chunk -> parcelles qui le touchent. */
    private final Map<Long, List<Parcel>> index = new HashMap<>();
    /**
     * Run after each change to persisted state. It is supplied by the owner through the
     * package-private constructor.
     */
    private final Runnable dirty;

    Parcels(Runnable dirty) { this.dirty = dirty; }

    public Collection<Parcel> all() { return all.values(); }
    public Parcel byId(UUID id) { return id == null ? null : all.get(id); }

    /**
     * x >> 4 is an arithmetic shift, so negative blocks land in the right chunk (-1 gives chunk
     * -1). Returns the first indexed parcel that contains the point, or null when the chunk has no
     * entry or no parcel contains it.
     */
    public Parcel at(int x, int z) {
        List<Parcel> l = index.get(net.minecraft.world.level.ChunkPos.asLong(x >> 4, z >> 4));
        if (l == null) return null;
        for (Parcel p : l) if (p.contains(x, z)) return p;
        return null;
    }

    /** Parcelles existantes qui chevauchent le rectangle (toutes nations). */
    public List<Parcel> overlapping(int ax, int az, int bx, int bz) {
        // Full scan of all parcels rather than the chunk index, so the cost grows with the parcel
        // count.
        List<Parcel> out = new ArrayList<>();
        for (Parcel p : all.values()) if (p.overlaps(ax, az, bx, bz)) out.add(p);
        return out;
    }

    public List<Parcel> ofNation(UUID nation) {
        List<Parcel> out = new ArrayList<>();
        for (Parcel p : all.values()) if (p.nation.equals(nation)) out.add(p);
        return out;
    }

    public int ownedBy(UUID player) {
        int n = 0;
        // Calling equals on player means parcels with a null owner are simply skipped; player
        // itself must not be null.
        for (Parcel p : all.values()) if (player.equals(p.owner)) n++;
        return n;
    }

    /**
     * A parcel with an existing id replaces the old one, keeping its original map position.
     */
    public void add(Parcel p) { all.put(p.id, p); reindex(); dirty.run(); }

    public void remove(Parcel p) {
        // Rebuilds and marks dirty only when the id was actually present.
        if (all.remove(p.id) != null) { reindex(); dirty.run(); }
    }

    /** Toute modification en place doit passer ici. */
    public void changed() { dirty.run(); }

    /**
     * Registers each parcel under every chunk its box spans: x from 10 to 40 covers chunks 0 to 2
     * along x. The cost grows with the total chunk area of all parcels.
     */
    private void reindex() {
        index.clear();
        for (Parcel p : all.values()) {
            for (int cx = p.x1 >> 4; cx <= p.x2 >> 4; cx++)
                for (int cz = p.z1 >> 4; cz <= p.z2 >> 4; cz++)
                    index.computeIfAbsent(net.minecraft.world.level.ChunkPos.asLong(cx, cz),
                            k -> new ArrayList<>()).add(p);
        }
    }

    /** Empreinte pour détecter les changements. */
    public int hash() {
        // Order-dependent fingerprint. The box, paid, created and friend names are not hashed, so
        // changes to those alone leave it unchanged.
        int h = 1;
        for (Parcel p : all.values()) {
            h = 31 * h + Objects.hash(p.id, p.name, p.owner, p.ownerName, p.price, p.forSale, p.friends.keySet());
        }
        return h;
    }

    /**
     * Transfert en bloc des parcelles d'une nation à une autre : le champ
     * nation étant final, chaque parcelle est recréée sous le même id.
     */
    public void transfer(UUID from, UUID to) {
        boolean any = false;
        // Values are replaced through the entries, so the keys and their order stay put and no
        // concurrent-modification error arises.
        for (var e : all.entrySet()) {
            Parcel p = e.getValue();
            if (!p.nation.equals(from)) continue;
            Parcel q = new Parcel(p.id, to, p.name, p.x1, p.z1, p.x2, p.z2);
            q.owner = p.owner; q.ownerName = p.ownerName; q.price = p.price;
            q.forSale = p.forSale; q.paid = p.paid;
            q.friends.putAll(p.friends); q.created = p.created;
            // Other holders of the old instance still see the previous nation.
            e.setValue(q);
            any = true;
        }
        if (any) { reindex(); dirty.run(); }
    }

    /** Supprime toutes les parcelles d'une nation. */
    void forget(UUID nation) {
        // removeIf reports whether anything went, so an unknown nation causes no rebuild and no
        // dirty call.
        if (all.values().removeIf(p -> p.nation.equals(nation))) { reindex(); dirty.run(); }
    }

    ListTag save() {
        ListTag l = new ListTag();
        for (Parcel p : all.values()) {
            CompoundTag t = new CompoundTag();
            t.putUUID("id", p.id);
            t.putUUID("nation", p.nation);
            t.putString("name", p.name);
            t.putIntArray("box", new int[]{p.x1, p.z1, p.x2, p.z2});
            // The owner key is absent when there is no owner; load maps its absence back to null
            // through hasUUID.
            if (p.owner != null) t.putUUID("owner", p.owner);
            t.putString("ownerName", p.ownerName);
            t.putLong("price", p.price);
            t.putBoolean("forSale", p.forSale);
            t.putLong("paid", p.paid);
            t.putLong("created", p.created);
            ListTag f = new ListTag();
            p.friends.forEach((u, n) -> {
                CompoundTag e = new CompoundTag();
                e.putUUID("u", u);
                e.putString("n", n);
                f.add(e);
            });
            t.put("friends", f);
            l.add(t);
        }
        return l;
    }

    /**
     * Replaces all content without running the dirty callback, since the data comes from storage.
     */
    void load(ListTag l) {
        all.clear();
        for (int i = 0; i < l.size(); i++) {
            CompoundTag t = l.getCompound(i);
            int[] b = t.getIntArray("box");
            // Only the exact four-value box form can rebuild the rectangle.
            if (b.length != 4) continue; // boîte invalide : entrée ignorée
            Parcel p = new Parcel(t.getUUID("id"), t.getUUID("nation"), t.getString("name"),
                    b[0], b[1], b[2], b[3]);
            if (t.hasUUID("owner")) p.owner = t.getUUID("owner");
            p.ownerName = t.getString("ownerName");
            p.price = t.getLong("price");
            p.forSale = t.getBoolean("forSale");
            p.paid = t.getLong("paid");
            p.created = t.getLong("created");
            // Type 10 is the NBT compound tag id, so only compound entries are read as friends.
            ListTag f = t.getList("friends", 10);
            for (int j = 0; j < f.size(); j++)
                p.friends.put(f.getCompound(j).getUUID("u"), f.getCompound(j).getString("n"));
            // If two entries share an id, the later one replaces the earlier.
            all.put(p.id, p);
        }
        // The index is rebuilt once, after the whole list is read.
        reindex();
    }
}
