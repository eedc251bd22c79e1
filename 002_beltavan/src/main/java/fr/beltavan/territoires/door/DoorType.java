package fr.beltavan.territoires.door;

/** Catalogue des portes et infrastructures défensives. */
public enum DoorType {
    /**
     * Arguments are id, width in columns, height in rows, animation length in ticks, and motion.
     */
    GARAGE("porte_garage", 3, 4, 60, Motion.SLIDE2),
    GARAGE_BATTANTE("porte_garage_battante", 3, 4, 50, Motion.SWING),
    ATELIER("porte_atelier", 8, 6, 100, Motion.SLIDE2),
    ATELIER_BATTANTE("porte_atelier_battante", 8, 6, 80, Motion.SWING),
    HANGAR("porte_hangar", 18, 11, 160, Motion.SLIDE2),
    GRAND_HANGAR("grande_porte_hangar", 60, 20, 300, Motion.SLIDE2),
    PORTAIL_MILITAIRE("portail_militaire", 6, 3, 110, Motion.SLIDE1),
    BARRIERE_LEVANTE("barriere_levante", 5, 2, 40, Motion.LIFT),
    PORTE_BUNKER("porte_bunker", 4, 4, 120, Motion.SWING),
    BORNES_ANTIBELIER("bornes_antibelier", 3, 2, 50, Motion.SINK);

    /** Mécanique d'ouverture : coulissement double/simple, battant, levant, escamotable. */
    public enum Motion { SLIDE2, SLIDE1, SWING, LIFT, SINK }

    public final String id;
    public final int width;   // colonnes
    public final int height;  // rangées
    public final int ticks;   // durée de l'animation en ticks
    public final Motion motion;
    /** Vrai pour les portes battantes. */
    public final boolean swing;

    DoorType(String id, int width, int height, int ticks, Motion motion) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.ticks = ticks;
        this.motion = motion;
        this.swing = motion == Motion.SWING;
    }

    /** Centré sur le contrôleur, un bloc de plus à gauche si pair. */
    public int left() { return -(width / 2); }
    public int right() { return width - 1 - (width / 2); }
}
