/*
 * Lists every outcome of trying to claim or abandon a state, each carrying the message shown to
 * the player. Callers compare against a specific constant, such as Cessions.accept expecting
 * UNCLAIMED after a cession, or use success() to tell an accepted action from a refusal.
 */
package fr.beltavan.territoires.nation;

/** Résultat d'une tentative de revendication d'un État : succès, ou raison machine + message joueur. */
public enum ClaimResult {
    OK("État revendiqué."),
    UNCLAIMED("État abandonné."),
    ALREADY_OWN("Cet État est déjà à votre nation."),
    TAKEN("Cet État appartient à une autre nation."),
    NOT_ADJACENT("L'État doit toucher votre territoire (ou être côtier et proche d'un de vos États côtiers)."),
    LIMIT("Plafond d'États étrangers atteint pour votre nation."),
    NO_RIGHT("Cet État est hors de votre pays : il faut un droit de revendication sur ce pays, donné par un focus (branches Territoire ou Ambitions historiques)."),
    NOT_OWNED("Cet État n'appartient pas à votre nation."),
    CAPITAL("Impossible d'abandonner l'État-capitale tant que la nation a d'autres États."),
    WOULD_SPLIT("Abandonner cet État couperait votre territoire en deux."),
    NOT_ENOUGH_PP("Puissance politique insuffisante."),
    SEA("Aucun État ici : c'est la mer ou hors de la carte."),
    FOREIGN_CAPITAL("C'est l'État-capitale d'un autre pays : il lui est réservé."),
    NO_GRID("La grille des États n'est pas chargée sur ce serveur."),
    WRONG_DIMENSION("Les revendications ne sont possibles que dans le monde principal.");

    /**
     * Player-facing text for this outcome, set once per constant.
     */
    public final String message;

    ClaimResult(String message) {
        this.message = message;
    }

    public boolean success() {
        // UNCLAIMED counts as success because it is the normal result of abandoning a state; every
        // other constant is a refusal reason.
        return this == OK || this == UNCLAIMED;
    }
}
