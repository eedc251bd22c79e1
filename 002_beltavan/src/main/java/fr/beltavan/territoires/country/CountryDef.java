package fr.beltavan.territoires.country;

import java.util.Map;

/**
 * Un pays de la base, rechargeable par datapack.
 *
 * <p>Si le pays déclare des régimes, seuls ceux-là peuvent être instaurés à la
 * fondation ; sans régime déclaré, rien ne restreint.</p>
 *
 * @param capital   {@link Capital#NONE} (defined=false) si la capitale n'est pas déclarée
 */
public record CountryDef(String id, String name, RegimeType defaultRegime,
                         Map<RegimeType, Regime> regimes, Capital capital,
                         String parent, java.util.Set<Integer> homeActuelle,
                         java.util.Set<Integer> homeL3) {

    /** Sans parent ni territoire d'origine. */
    public CountryDef(String id, String name, RegimeType defaultRegime,
                      Map<RegimeType, Regime> regimes, Capital capital) {
        // With no parent and empty home sets, secondary() is false and isHome is false for every
        // state.
        this(id, name, defaultRegime, regimes, capital, null, java.util.Set.of(),
            java.util.Set.of());
    }

    /** Avec parent et territoire d'origine actuel, sans liste L3. */
    public CountryDef(String id, String name, RegimeType defaultRegime,
                      Map<RegimeType, Regime> regimes, Capital capital,
                      String parent, java.util.Set<Integer> homeStates) {
        this(id, name, defaultRegime, regimes, capital, parent, homeStates,
            java.util.Set.of());
    }

    /**
     * Territoire d'origine : la liste L3 si les États chargés sont ceux de L3,
     * sinon la liste actuelle.
     */
    public java.util.Set<Integer> homeStates() {
        // The L3 list applies only once states are loaded and are L3; before loading, the current
        // list is used. A country without an L3 list has no home under L3.
        return fr.beltavan.territoires.etats.Etats.estCharge()
            && fr.beltavan.territoires.etats.Etats.estL3()
            ? homeL3 : homeActuelle;
    }

    /** Un pays est « secondaire » s'il a un parent. */
    public boolean secondary() {
        return parent != null;
    }

    /** Cet État fait-il partie du territoire d'origine ? */
    public boolean isHome(int stateId) {
        return homeStates().contains(stateId);
    }

    /** {@code defined=false} ⇔ champ absent. */
    public record Capital(String name, int x, int z, boolean defined) {
        /**
         * The 0,0 coordinates of NONE carry no position. Test defined, not the coordinates.
         */
        public static final Capital NONE = new Capital("", 0, 0, false);
    }

    /**
     * @param officialName ex. « République française »
     * @param color        couleur RGB
     * @param flag         drapeau
     * @param founding     si faux, ce régime n'est obtenu que par changement,
     *                     jamais à la fondation
     */
    public record Regime(String officialName, int color, String flag, boolean founding) {
        public Regime(String officialName, int color, String flag) {
            // The three-argument form makes the regime available at founding.
            this(officialName, color, flag, true);
        }
    }

    public boolean hasRegime(RegimeType type) {
        // Aucun régime déclaré = rien de connu sur ce pays : on n'en sait pas assez
        // pour restreindre, l'instauration reste libre.
        return regimes.isEmpty() || regimes.containsKey(type);
    }

    /** Régime obtenable à la FONDATION (démocratie ou monarchie, non {@code founding:false}). */
    public boolean canFound(RegimeType type) {
        // Only DEMOCRATIE and MONARCHIE can ever be founded, even when no regime is declared.
        if (type != RegimeType.DEMOCRATIE && type != RegimeType.MONARCHIE) return false;
        if (regimes.isEmpty()) return true;   // non décrit : rien ne restreint
        Regime r = regimes.get(type);
        return r != null && r.founding();
    }

    public Regime regime(RegimeType type) {
        Regime r = regimes.get(type);
        if (r != null) return r;
        // EMPIRE borrows the MONARCHIE entry. Otherwise the default regime's entry is used, and
        // failing that a grey placeholder named after the country with no flag.
        if (type == RegimeType.EMPIRE && regimes.containsKey(RegimeType.MONARCHIE))
            return regimes.get(RegimeType.MONARCHIE);
        Regime def = regimes.get(defaultRegime);
        return def != null ? def : new Regime(name, 0x808080, "");
    }

    /** Carte compacte indexée par type de régime. */
    public static java.util.Map<RegimeType, Regime> newRegimeMap() {
        // An EnumMap iterates regimes in enum order.
        return new java.util.EnumMap<>(RegimeType.class);
    }
}
