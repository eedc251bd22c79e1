/*
 * Holds one immutable trade offer of a nation and converts it to and from an NBT compound. save
 * writes every field under its own key, and load reads the same keys back in constructor order, so
 * the two key sets must stay in step.
 */
package fr.beltavan.territoires.commerce;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/** Offre commerciale d'une nation. */
public class Offer {
    public final UUID id;
    public final UUID nation;
    public final boolean buy;     // true = achat (recherche), false = vente (disponible)
    public final String item;
    public final int qty;
    public final int price;
    public final int deliveries;  // nombre de livraisons (au moins 1)
    public final long created;
    public final long expires;

    public Offer(UUID id, UUID nation, boolean buy, String item, int qty, int price,
                 int deliveries, long created, long expires) {
        this.id = id;
        this.nation = nation;
        this.buy = buy;
        this.item = item;
        this.qty = qty;
        this.price = price;
        // Clamps to at least 1, so zero or a negative value becomes a single delivery, including
        // the 0 that getInt returns when the key is absent on load.
        this.deliveries = Math.max(1, deliveries);
        this.created = created;
        this.expires = expires;
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putUUID("id", id);
        t.putUUID("nation", nation);
        t.putBoolean("buy", buy);
        t.putString("item", item);
        t.putInt("qty", qty);
        t.putInt("price", price);
        t.putInt("deliveries", deliveries);
        t.putLong("created", created);
        t.putLong("expires", expires);
        return t;
    }

    public static Offer load(CompoundTag t) {
        return new Offer(t.getUUID("id"), t.getUUID("nation"), t.getBoolean("buy"),
                t.getString("item"), t.getInt("qty"), t.getInt("price"),
                t.getInt("deliveries"), t.getLong("created"), t.getLong("expires"));
    }
}
