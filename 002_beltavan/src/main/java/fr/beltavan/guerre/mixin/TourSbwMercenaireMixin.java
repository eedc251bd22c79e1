package fr.beltavan.guerre.mixin;

import fr.beltavan.guerre.war.Mercenaires;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;

/**
 * Les tours SBW résolvent aussi la nation : on redirige l'appartenance
 * vers le camp de combat. Classe ciblée par chaîne.
 */
@org.spongepowered.asm.mixin.Mixin(targets = "fr.beltavan.territoires.compat.SbwTowers", remap = false)
public abstract class TourSbwMercenaireMixin {

    /**
     * Towers resolve nations on their own path. With require = 1, loading fails if nation has no
     * ofPlayer call.
     */
    @org.spongepowered.asm.mixin.injection.Redirect(
            method = "nation",
            at = @org.spongepowered.asm.mixin.injection.At(value = "INVOKE",
                    target = "Lfr/beltavan/territoires/nation/NationData;ofPlayer(Ljava/util/UUID;)Lfr/beltavan/territoires/nation/Nation;"),
            require = 1)
    private static Nation paxguerre$combattant(NationData d, java.util.UUID joueur) {
        // Same combat-side lookup as the vehicle and friendly-fire redirects.
        return Mercenaires.combattant(d, joueur);
    }
}
