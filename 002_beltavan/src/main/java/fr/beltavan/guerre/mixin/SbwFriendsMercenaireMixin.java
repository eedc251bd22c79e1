package fr.beltavan.guerre.mixin;

import fr.beltavan.guerre.war.Mercenaires;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;

/**
 * Les véhicules résolvent la nation via {@code SbwFriends.nation(joueur)},
 * séparément de {@code FriendlyFire} : on y redirige aussi l'appartenance
 * vers le camp de combat. Classe ciblée par chaîne.
 */
@org.spongepowered.asm.mixin.Mixin(targets = "fr.beltavan.territoires.event.SbwFriends", remap = false)
public abstract class SbwFriendsMercenaireMixin {

    /**
     * The vehicle path resolves nations apart from FriendlyFire, so it needs its own redirect.
     * With require = 1, loading fails if no ofPlayer call is found in nation.
     */
    @org.spongepowered.asm.mixin.injection.Redirect(
            method = "nation",
            at = @org.spongepowered.asm.mixin.injection.At(value = "INVOKE",
                    target = "Lfr/beltavan/territoires/nation/NationData;ofPlayer(Ljava/util/UUID;)Lfr/beltavan/territoires/nation/Nation;"),
            require = 1)
    private static Nation paxguerre$combattant(NationData d, java.util.UUID joueur) {
        // Returns the combat side for this player, as in the FriendlyFire redirect.
        return Mercenaires.combattant(d, joueur);
    }
}
