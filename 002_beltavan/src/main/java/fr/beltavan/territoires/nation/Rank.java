package fr.beltavan.territoires.nation;

/**
 * Les trois grades d'une nation.
 *
 * <p>{@link #byOrdinal} retrouve un grade par sa position ; hors bornes, il renvoie
 * {@link #MEMBRE}.
 */
public enum Rank {
    MEMBRE("Citoyen"),
    MINISTRE("Ministre"),
    CHEF("Chef");

    public final String label;

    Rank(String label) {
        this.label = label;
    }

    public static Rank byOrdinal(int i) {
        Rank[] v = values();
        // Indexes outside 0..2, such as -1 or 3, fall back to MEMBRE instead of throwing.
        return i >= 0 && i < v.length ? v[i] : MEMBRE;
    }
}
