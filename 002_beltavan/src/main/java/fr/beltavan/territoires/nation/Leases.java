/*
 * Holds every technology lease as a mutable Lease object in a single list, with lookups by id, by
 * recipient and technology, and by a pair of nations. add, remove and forget run the dirty
 * callback themselves, while code that edits a Lease's public fields in place must call changed
 * afterwards. save and load convert the list to an NBT list of compounds and back.
 */
package fr.beltavan.territoires.nation;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/** Technology leases between nations. */
public final class Leases {

    /** A technology lease of {@code tech} from {@code from} to {@code to}
     *  at {@code price}; inactive until accepted. */
    public static final class Lease {
        /**
         * Identity, parties, technology and price are fixed at construction; the four fields below
         * hold state that is set after creation and by load.
         */
        public final UUID id;
        public final UUID from;
        public final UUID to;
        public final String tech;
        public final long price;
        /**
         * These start at false and 0; callers that change them must run changed so the edit gets
         * persisted.
         */
        public boolean active;
        public long proposedAt;
        public long start;
        public long nextPay;

        public Lease(UUID id, UUID from, UUID to, String tech, long price) {
            this.id = id; this.from = from; this.to = to;
            this.tech = tech; this.price = price;
        }

        public boolean involves(UUID nation) {
            return from.equals(nation) || to.equals(nation);
        }
    }

    private final List<Lease> all = new ArrayList<>();
    private final Runnable dirty;

    Leases(Runnable dirty) { this.dirty = dirty; }

    public List<Lease> all() { return all; }

    public Lease byId(UUID id) {
        for (Lease l : all) if (l.id.equals(id)) return l;
        return null;
    }

    public Lease active(UUID to, String tech) {
        // Returns the first lease of tech to this nation that is marked active, or null; pending
        // leases are ignored.
        for (Lease l : all) if (l.active && l.to.equals(to) && l.tech.equals(tech)) return l;
        return null;
    }

    public Lease any(UUID to, String tech) {
        // Like active, but pending leases match too; the first one in list order wins.
        for (Lease l : all) if (l.to.equals(to) && l.tech.equals(tech)) return l;
        return null;
    }

    public List<Lease> between(UUID a, UUID b) {
        List<Lease> out = new ArrayList<>();
        // Keeps leases touching both nations in either direction; when a equals b it returns every
        // lease involving that nation.
        for (Lease l : all) if (l.involves(a) && l.involves(b)) out.add(l);
        return out;
    }

    public void add(Lease l) { all.add(l); dirty.run(); }

    /**
     * Lease keeps Object equality, so only this same instance is removed.
     */
    public void remove(Lease l) { if (all.remove(l)) dirty.run(); }

    /** A lease's fields were mutated elsewhere — persist. */
    public void changed() { dirty.run(); }

    void forget(UUID nation) {
        // Drops every lease in which the nation is the lender or the recipient.
        if (all.removeIf(l -> l.involves(nation))) dirty.run();
    }

    ListTag save() {
        ListTag out = new ListTag();
        for (Lease l : all) {
            CompoundTag t = new CompoundTag();
            t.putUUID("id", l.id); t.putUUID("from", l.from); t.putUUID("to", l.to);
            t.putString("tech", l.tech); t.putLong("price", l.price);
            t.putBoolean("active", l.active); t.putLong("proposedAt", l.proposedAt);
            t.putLong("start", l.start); t.putLong("nextPay", l.nextPay);
            out.add(t);
        }
        return out;
    }

    void load(ListTag in) {
        // Clears first so that load replaces the list; dirty is not run.
        all.clear();
        for (int i = 0; i < in.size(); i++) {
            CompoundTag t = in.getCompound(i);
            Lease l = new Lease(t.getUUID("id"), t.getUUID("from"), t.getUUID("to"),
                    t.getString("tech"), t.getLong("price"));
            l.active = t.getBoolean("active");
            l.proposedAt = t.getLong("proposedAt");
            l.start = t.getLong("start");
            l.nextPay = t.getLong("nextPay");
            all.add(l);
        }
    }
}
