package fr.beltavan.territoires.meteo;

/**
 * Temps régional. L'ordre des constantes sert d'index (voir {@link #of(int)}).
 */
public enum Temps {
    /**
     * The ordinal is used as an index by of() and by the debug counts. Reordering changes the
     * meaning of stored indices, while appending at the end does not.
     */
    CLAIR("Ensoleillé", "\u2600", 0xFFE8C547),
    NUAGEUX("Nuageux", "\u2601", 0xFFB8BEC6),
    BROUILLARD("Brouillard", "\u224B", 0xFFA9B0B8),
    PLUIE("Pluie", "\u2602", 0xFF6FA8DC),
    AVERSES("Fortes pluies", "\u2614", 0xFF4A86C8),
    ORAGE("Orage", "\u26A1", 0xFFB48CE6),
    NEIGE("Neige", "\u2744", 0xFFE6F0FA),
    TEMPETE_NEIGE("Tempête de neige", "\u2744", 0xFFFFFFFF),
    TEMPETE_SABLE("Tempête de sable", "\u224B", 0xFFD9A55B);

    /** Nom affiché. */
    public final String nom;
    /** Glyphe affiché. */
    public final String icone;
    /** Couleur 0xAARRVVBB. */
    public final int couleur;

    Temps(String nom, String icone, int couleur) {
        this.nom = nom;
        this.icone = icone;
        this.couleur = couleur;
    }

    /** Force de la pluie pour ce temps, de 0 à 1. */
    public float pluie() {
        // Any nonzero value here makes mouille() true, which lets Neige.tick add snow.
        return switch (this) {
            case AVERSES, ORAGE, TEMPETE_NEIGE -> 1.0f;
            case PLUIE -> 0.55f;
            case NEIGE -> 0.8f;
            default -> 0.0f;
        };
    }

    /** Intensité de l'orage pour ce temps, de 0 à 1. */
    public float orage() {
        return switch (this) {
            case ORAGE -> 1.0f;
            case AVERSES -> 0.3f;
            case NEIGE -> 0.25f;
            case TEMPETE_NEIGE -> 0.6f;
            default -> 0.0f;
        };
    }

    /** Vrai pour la neige et la tempête de neige. */
    public boolean neige() {
        return this == NEIGE || this == TEMPETE_NEIGE;
    }

    /** Vrai si ce temps a des précipitations. */
    public boolean mouille() {
        return pluie() > 0;
    }

    /** Distance de visibilité du brouillard pour ce temps (0 = pas de brouillard). */
    public int visibilite() {
        // 0 means no fog; a lower value means thicker fog.
        return switch (this) {
            case BROUILLARD -> 40;
            case TEMPETE_NEIGE -> 36;
            case TEMPETE_SABLE -> 28;
            case ORAGE -> 112;
            case AVERSES -> 160;
            default -> 0;
        };
    }

    /** Temps à l'index donné ; repli sur {@link #CLAIR} hors bornes. */
    public static Temps of(int index) {
        Temps[] values = values();
        // A negative or out-of-range index falls back to CLAIR instead of throwing.
        return index >= 0 && index < values.length ? values[index] : CLAIR;
    }
}
