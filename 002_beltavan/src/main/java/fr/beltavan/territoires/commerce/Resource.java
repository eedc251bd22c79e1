/*
 * Fixed catalogue of tradeable resources, each pairing a lookup id, a display label, the registry
 * id of the exchanged item and an RGB colour; the two static lookups map an id or an item id back
 * to its constant.
 */
package fr.beltavan.territoires.commerce;

import java.util.Locale;

/**
 * Ressources commerciales : identifiant, libellé, item échangé et couleur d'affichage.
 */
public enum Resource {
    FER("fer", "Fer", "minecraft:iron_ingot", 0x8A8F96),
    CHARBON("charbon", "Charbon", "minecraft:coal", 0x3A3A3A),
    CUIVRE("cuivre", "Cuivre", "minecraft:copper_ingot", 0xC87A3A),
    OR("or", "Or", "minecraft:gold_ingot", 0xE8B820),
    BLE("ble", "Blé", "minecraft:wheat", 0xC8A84A),
    BOIS("bois", "Bois", "minecraft:oak_log", 0x8A6A3A),
    SILICIUM("silicium", "Silicium", "paxterritoires:silicium", 0x7A8A9A),
    TERRES_RARES("terres_rares", "Terres rares", "paxterritoires:terres_rares", 0xA05AD8);

    public final String id;
    public final String label;
    public final String item;   // item Minecraft échangé
    public final int color;

    Resource(String id, String label, String item, int color) {
        this.id = id;
        this.label = label;
        this.item = item;
        this.color = color;
    }

    public static Resource byId(String id) {
        if (id == null) return null;
        // Lowercased with the root locale so that "FER" still finds FER; null or an unknown id
        // yields null.
        id = id.toLowerCase(Locale.ROOT);
        for (Resource r : values()) if (r.id.equals(id)) return r;
        return null;
    }

    /**
     * Exact, case-sensitive match on the item id; null or an unmatched id yields null.
     */
    public static Resource byItem(String itemId) {
        for (Resource r : values()) if (r.item.equals(itemId)) return r;
        return null;
    }
}
