/*
 * A trade agreement between two nations. The final fields fix the terms when the contract is
 * built, while active, start, deliveries and the two shortage flags are progress state that other
 * code changes later. save writes every field into a CompoundTag under its own key, and load
 * rebuilds the contract through the constructor before restoring that state, so both methods must
 * keep the same keys.
 */
package fr.beltavan.territoires.commerce;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * Accord commercial entre deux nations.
 */
public class Contract {
    public enum Kind { REGULIER, VENTE, LICENCE }

    public final UUID id;
    public final UUID from;
    public final UUID to;
    public final Kind kind;
    // Item ou "ecus".
    public final String giveItem;
    public final int giveQty;
    public final String getItem;
    public final int getQty;
    public final int days; // régulier : livraisons ; autres types : toujours 1
    public final String tech; // vide si aucune

    public boolean active;
    public long start;
    public int deliveries;
    public boolean shortFrom;
    public boolean shortTo;

    public Contract(UUID id, UUID from, UUID to, Kind kind, String giveItem, int giveQty,
            String getItem, int getQty, int days, String tech) {
        this.id = id;
        this.from = from;
        this.to = to;
        this.kind = kind;
        this.giveItem = giveItem;
        this.giveQty = giveQty;
        this.getItem = getItem;
        this.getQty = getQty;
        // For any kind but REGULIER, days is forced to 1, so a VENTE built with days 7 stores 1.
        // Because load goes through this constructor, the rule also applies to saved data.
        this.days = kind == Kind.REGULIER ? days : 1;
        // A null tech becomes the empty string, so save never hands putString a null.
        this.tech = tech == null ? "" : tech;
    }

    public boolean involves(UUID nation) {
        return from.equals(nation) || to.equals(nation);
    }

    public UUID partnerOf(UUID nation) {
        // Any UUID that is not from yields from, so callers should check involves first.
        return from.equals(nation) ? to : from;
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putUUID("id", id);
        t.putUUID("from", from);
        t.putUUID("to", to);
        t.putString("kind", kind.name());
        t.putString("giveItem", giveItem);
        t.putInt("giveQty", giveQty);
        t.putString("getItem", getItem);
        t.putInt("getQty", getQty);
        t.putInt("days", days);
        t.putString("tech", tech);
        t.putBoolean("active", active);
        t.putLong("start", start);
        t.putInt("deliveries", deliveries);
        t.putBoolean("shortFrom", shortFrom);
        t.putBoolean("shortTo", shortTo);
        return t;
    }

    public static Contract load(CompoundTag t) {
        Contract c = new Contract(t.getUUID("id"), t.getUUID("from"), t.getUUID("to"),
                Kind.valueOf(t.getString("kind")), t.getString("giveItem"), t.getInt("giveQty"),
                t.getString("getItem"), t.getInt("getQty"), t.getInt("days"), t.getString("tech"));
        c.active = t.getBoolean("active");
        c.start = t.getLong("start");
        c.deliveries = t.getInt("deliveries");
        c.shortFrom = t.getBoolean("shortFrom");
        c.shortTo = t.getBoolean("shortTo");
        return c;
    }
}
