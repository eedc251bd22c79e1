/*
 * Enumerates the political regimes, each with a lowercase id and a display label. byId resolves an
 * id case-insensitively, maps three English names onto their ids, and returns null for null or
 * unknown input.
 */
package fr.beltavan.territoires.country;

import java.util.Locale;

/**
 * Les quatre régimes politiques.
 */
public enum RegimeType {
    DEMOCRATIE("democratie", "Démocratie"),
    COMMUNISME("communisme", "Communisme"),
    MONARCHIE("monarchie", "Monarchie"),
    EMPIRE("empire", "Empire");

    public final String id;
    public final String label;

    RegimeType(String id, String label) {
        this.id = id;
        this.label = label;
    }

    public static RegimeType byId(String id) {
        if (id == null) return null;
        // Accepte aussi les identifiants anglais.
        String s = switch (id.toLowerCase(Locale.ROOT)) {
            case "democracy" -> "democratie";
            case "communism" -> "communisme";
            case "monarchy" -> "monarchie";
            // Anything unmapped, including "empire", is lowercased and then matched against each
            // id.
            default -> id.toLowerCase(Locale.ROOT);
        };
        for (RegimeType r : values()) if (r.id.equals(s)) return r;
        return null;
    }
}
