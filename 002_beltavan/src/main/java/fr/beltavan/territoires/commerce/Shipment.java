/*
 * Describes a transport of item stacks between two nations by train or boat, with departure and
 * arrival times and two positions stored as longs, and converts it to and from NBT. Only toPos,
 * waiting and the items list can change after construction. save and load both need a registry
 * provider to encode and decode the stacks.
 */
package fr.beltavan.territoires.commerce;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

/** Transport commercial entre deux nations. */
public class Shipment {
    public enum Mode {
        TRAIN("Train"), BATEAU("Bateau");

        public final String label;

        Mode(String label) {
            this.label = label;
        }
    }

    public final UUID id;
    public final UUID from;
    public final UUID to;
    public final long fromPos;
    public long toPos;
    public final long depart;
    public final long arrive;
    public final Mode mode;
    public final String label;
    public final List<ItemStack> items = new ArrayList<>();
    public boolean waiting;

    public Shipment(UUID id, UUID from, UUID to, long fromPos, long toPos,
                     long depart, long arrive, Mode mode, String label) {
        this.id = id;
        this.from = from;
        this.to = to;
        this.fromPos = fromPos;
        this.toPos = toPos;
        this.depart = depart;
        this.arrive = arrive;
        this.mode = mode;
        this.label = label;
    }

    /**
     * Sums item counts, not stacks: stacks of 64 and 10 give 74.
     */
    public int count() {
        int c = 0;
        for (ItemStack s : items) c += s.getCount();
        return c;
    }

    public CompoundTag save(HolderLookup.Provider provider) {
        CompoundTag t = new CompoundTag();
        t.putUUID("id", id);
        t.putUUID("from", from);
        t.putUUID("to", to);
        t.putLong("fromPos", fromPos);
        t.putLong("toPos", toPos);
        t.putLong("depart", depart);
        t.putLong("arrive", arrive);
        // Stored by constant name and parsed back with valueOf, so renaming a constant breaks
        // loading of saved shipments.
        t.putString("mode", mode.name());
        t.putString("label", label);
        t.putBoolean("waiting", waiting);
        ListTag l = new ListTag();
        for (ItemStack s : items) if (!s.isEmpty()) l.add(s.save(provider));
        t.put("items", l);
        return t;
    }

    public static Shipment load(CompoundTag t, HolderLookup.Provider provider) {
        Shipment s = new Shipment(t.getUUID("id"), t.getUUID("from"), t.getUUID("to"),
                t.getLong("fromPos"), t.getLong("toPos"), t.getLong("depart"),
                t.getLong("arrive"), Mode.valueOf(t.getString("mode")), t.getString("label"));
        s.waiting = t.getBoolean("waiting");
        // Type 10 is the compound tag type, so only compound entries are read; a stack that fails
        // to parse is dropped rather than failing the whole load.
        ListTag l = t.getList("items", 10);
        for (int i = 0; i < l.size(); i++)
            ItemStack.parse(provider, l.getCompound(i)).ifPresent(s.items::add);
        return s;
    }
}
