/*
 * Fixed list of political regimes, each with a lowercase id used in data pack files and a display
 * label. byId matches ids case-insensitively and returns null for null or unknown input.
 */
package fr.beltavan.territoires.country;

import java.util.Locale;

/** Régime politique d'une nation. */
public enum RegimeType {
    DEMOCRATIE("democratie", "Démocratie"),
    COMMUNISME("communisme", "Communisme"),
    MONARCHIE("monarchie", "Monarchie"),
    EMPIRE("empire", "Empire");

    public final String id;
    public final String label;

    RegimeType(String id, String label) { this.id = id; this.label = label; }

    public static RegimeType byId(String id) {
        if (id == null) return null;
        String s = id.toLowerCase(Locale.ROOT);
        for (RegimeType t : values()) if (t.id.equals(s)) return t;
        return null;
    }
}
