package fr.beltavan.guerre.mixin;

import fr.beltavan.guerre.war.Mercenaires;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;

/**
 * Bascule les mercenaires au camp de combat dans le moteur de règles
 * ({@code WarRules.allowed}). On redirige l'appartenance vers {@link Mercenaires}.
 *
 * {@code @Redirect} : on n'intercepte que l'appel {@code ofPlayer}, sans jamais
 * réécrire la méthode.
 */
@org.spongepowered.asm.mixin.Mixin(value = fr.beltavan.territoires.event.WarRules.class, remap = false)
public abstract class WarRulesMercenaireMixin {

    /**
     * Only the ofPlayer call inside allowed is swapped, and the rest of the rule engine runs
     * unchanged. With require = 1, loading fails if no call matches.
     */
    @org.spongepowered.asm.mixin.injection.Redirect(
            method = "allowed",
            at = @org.spongepowered.asm.mixin.injection.At(value = "INVOKE",
                    target = "Lfr/beltavan/territoires/nation/NationData;ofPlayer(Ljava/util/UUID;)Lfr/beltavan/territoires/nation/Nation;"),
            require = 1)
    private static Nation paxguerre$combattant(NationData d, java.util.UUID joueur) {
        // Rules now judge a mercenary by the side it fights for.
        return Mercenaires.combattant(d, joueur);
    }
}
