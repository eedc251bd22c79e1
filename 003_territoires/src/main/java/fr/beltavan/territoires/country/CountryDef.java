package fr.beltavan.territoires.country;

import java.util.EnumMap;
import java.util.Map;

/** Catalogue de pays (fichier JSON du pack de données). Un pays ≠ une nation. */
public record CountryDef(String id, String name, RegimeType defaultRegime, Map<RegimeType, Regime> regimes, Capital capital) {

    /** Défini = une capitale est déclarée dans le fichier du pays. */
    public record Capital(String name, int x, int z, boolean defined) {
        /**
         * Placeholder for a country with no capital. Callers should test defined rather than the
         * zero coordinates or the empty name.
         */
        public static final Capital NONE = new Capital("", 0, 0, false);
    }

    public record Regime(String officialName, int color, String flag, boolean founding) {
        /**
         * The three-argument form sets founding to true, so a declared regime allows founding
         * unless the file says otherwise.
         */
        public Regime(String officialName, int color, String flag) { this(officialName, color, flag, true); }
    }

    /**
     * A country that declares no regimes accepts every regime.
     */
    public boolean hasRegime(RegimeType t) { return regimes.isEmpty() || regimes.containsKey(t); }

    /** Un régime marqué founding=false ne permet pas de fonder ; sans régimes déclarés, tout est permis. */
    public boolean canFound(RegimeType t) {
        if (regimes.isEmpty()) return true;
        Regime r = regimes.get(t);
        return r != null && r.founding();
    }

    /** Définition de régime pour un régime donné (Empire retombe sur Monarchie, puis repli sur le régime par défaut). */
    public Regime regime(RegimeType t) {
        Regime r = regimes.get(t);
        if (r != null) return r;
        // EMPIRE borrows the MONARCHIE entry only when EMPIRE itself is not declared.
        if (t == RegimeType.EMPIRE && regimes.containsKey(RegimeType.MONARCHIE)) return regimes.get(RegimeType.MONARCHIE);
        Regime def = regimes.get(defaultRegime);
        // The grey fallback, named after the country and with no flag, means this method never
        // returns null.
        return def != null ? def : new Regime(name, 0x808080, "");
    }

    /**
     * EnumMap iterates in RegimeType declaration order.
     */
    public static Map<RegimeType, Regime> newRegimeMap() { return new EnumMap<>(RegimeType.class); }
}
