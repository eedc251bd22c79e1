/*
 * Immutable record of a parked vehicle that round-trips through an NBT compound. The withGarage,
 * orphan and reassign methods return altered copies instead of changing fields. save and load use
 * the same keys, so a saved tag reloads into the same field values. Owner and upkeep nation are
 * optional: each is written only when non-null and read back as null when its key is absent.
 */
package fr.beltavan.territoires.garage;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * Véhicule garé, sauvegardé en NBT : {@link #entity} est l'id de l'entité et
 * {@link #data} ses données.
 */
public record StoredVehicle(UUID id, String garage, UUID owner, String entity, String name,
                            CompoundTag data, String storedBy, long storedAt,
                            UUID upkeepNation, long price) {

    public StoredVehicle withGarage(String g) {
        return new StoredVehicle(id, g, owner, entity, name, data, storedBy, storedAt, upkeepNation, price);
    }

    /** Retire la référence à {@code dead} (propriétaire et/ou nation d'entretien) */
    public StoredVehicle orphan(UUID dead) {
        // When dead is the owner, the garage becomes "" and the owner null; when dead is the
        // upkeep nation, that nation becomes null and price drops to 0. Both apply if the same
        // UUID fills both roles. dead must be non-null, since dead.equals is called on it.
        return new StoredVehicle(id, dead.equals(owner) ? "" : garage, dead.equals(owner) ? null : owner,
                entity, name, data, storedBy, storedAt,
                dead.equals(upkeepNation) ? null : upkeepNation, dead.equals(upkeepNation) ? 0 : price);
    }

    /** Remplace {@code from} par {@code to} comme propriétaire et nation d'entretien */
    public StoredVehicle reassign(UUID from, UUID to) {
        // Each role is swapped independently and price is kept, so moving the upkeep nation from A
        // to B leaves the same price owed by B; from must be non-null.
        return new StoredVehicle(id, garage,
                from.equals(owner) ? to : owner, entity, name, data, storedBy, storedAt,
                from.equals(upkeepNation) ? to : upkeepNation, price);
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putUUID("id", id);
        t.putString("garage", garage);
        if (owner != null) t.putUUID("owner", owner);
        t.putString("entity", entity);
        t.putString("name", name);
        t.put("data", data);
        // Short keys "by" and "at" hold storedBy and storedAt, and load reads back exactly these
        // names.
        t.putString("by", storedBy);
        t.putLong("at", storedAt);
        if (upkeepNation != null) t.putUUID("upkeepNation", upkeepNation);
        t.putLong("price", price);
        return t;
    }

    public static StoredVehicle load(CompoundTag t) {
        // Owner and upkeep nation rely on hasUUID, so a tag saved with a null owner loads back
        // with a null owner rather than failing.
        return new StoredVehicle(t.getUUID("id"), t.getString("garage"),
                t.hasUUID("owner") ? t.getUUID("owner") : null,
                t.getString("entity"), t.getString("name"), t.getCompound("data"),
                t.getString("by"), t.getLong("at"),
                t.hasUUID("upkeepNation") ? t.getUUID("upkeepNation") : null, t.getLong("price"));
    }
}
