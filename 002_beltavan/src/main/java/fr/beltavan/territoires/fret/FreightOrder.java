/*
 * Models a freight order between two UUID parties, with its wanted item and quantity, an optional
 * list of exact stacks, and mutable progress fields (status, delivered count, quota flag, price).
 * save writes every field to NBT and load rebuilds it, so a new field must be added to both under
 * the same key.
 */
package fr.beltavan.territoires.fret;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

/** Une commande de fret et sa sérialisation. */
public class FreightOrder {
    public final UUID id;
    public final UUID from;
    public final UUID to;
    /** Le contrat d'origine, s'il y en a un. */
    public final UUID contract;
    public final String label;

    public enum Status { ATTENTE, CHARGEE, LIVREE, PARTIELLE }

    /** L'item voulu. */
    public final String item;
    /** Quantité voulue. */
    public final int qty;

    /** Les objets précis voulus. Vide = la quantité {@code qty} fait foi. */
    public final List<ItemStack> preset = new ArrayList<>();

    public Status status = Status.ATTENTE;
    public int delivered;

    public boolean quotaFree;

    /** Montant associé à la commande. */
    public long price;

    /** Moment de la commande. */
    public final long created;

    /** Taille réelle : le préset quand il est là, la quantité sinon. */
    public int total() {
        // Without a preset the declared quantity counts; otherwise the stack sizes are summed and
        // qty is ignored, e.g. presets of 16 and 48 give 64 even if qty is 10.
        if (preset.isEmpty()) return qty;
        int c = 0;
        for (ItemStack s : preset) c += s.getCount();
        return c;
    }

    public FreightOrder(UUID id, UUID from, UUID to, UUID contract, String label,
                         String item, int qty, long created) {
        this.id = id;
        this.from = from;
        this.to = to;
        this.contract = contract;
        this.label = label;
        this.item = item;
        this.qty = qty;
        this.created = created;
    }

    public CompoundTag save(HolderLookup.Provider provider) {
        CompoundTag t = new CompoundTag();
        t.putUUID("id", id);
        t.putUUID("from", from);
        t.putUUID("to", to);
        // The contract key is written only when present, and load reads it back as null when the
        // key is absent.
        if (contract != null) t.putUUID("contract", contract);
        t.putString("label", label);
        t.putString("item", item);
        t.putInt("qty", qty);
        t.putLong("created", created);
        t.putString("status", status.name());
        t.putInt("delivered", delivered);
        t.putBoolean("quotaFree", quotaFree);
        t.putLong("price", price);
        ListTag l = new ListTag();
        for (ItemStack s : preset) {
            // Empty stacks are not written, so a reloaded preset can be shorter than the saved
            // one.
            if (!s.isEmpty()) l.add(s.save(provider));
        }
        t.put("preset", l);
        return t;
    }

    public static FreightOrder load(CompoundTag t, HolderLookup.Provider provider) {
        FreightOrder o = new FreightOrder(t.getUUID("id"), t.getUUID("from"), t.getUUID("to"),
                t.hasUUID("contract") ? t.getUUID("contract") : null,
                t.getString("label"), t.getString("item"), t.getInt("qty"), t.getLong("created"));
        try {
            // A status name unknown to the enum falls back to ATTENTE instead of failing the whole
            // load.
            o.status = Status.valueOf(t.getString("status"));
        } catch (IllegalArgumentException e) {
            o.status = Status.ATTENTE;
        }
        o.delivered = t.getInt("delivered");
        o.quotaFree = t.getBoolean("quotaFree");
        o.price = t.getLong("price");
        // Type 10 selects compound entries; stacks that fail to parse are dropped, not replaced.
        ListTag l = t.getList("preset", 10);
        for (int i = 0; i < l.size(); i++) {
            ItemStack.parse(provider, l.getCompound(i))
                    .ifPresent(o.preset::add);
        }
        return o;
    }
}
