package fr.beltavan.guerre.mixin;

import fr.beltavan.guerre.war.Mercenaires;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;

/**
 * Le friendly-fire « amis » reflète le camp de combat : on fait passer
 * l'appartenance par {@link Mercenaires#combattant} dans {@code FriendlyFire.friends}.
 */
@org.spongepowered.asm.mixin.Mixin(value = fr.beltavan.territoires.event.FriendlyFire.class, remap = false)
public abstract class FriendlyFireMercenaireMixin {

    /**
     * With require = 2, at least two ofPlayer calls in friends must be redirected or loading
     * fails. Each one then resolves the combat side.
     */
    @org.spongepowered.asm.mixin.injection.Redirect(
            method = "friends",
            at = @org.spongepowered.asm.mixin.injection.At(value = "INVOKE",
                    target = "Lfr/beltavan/territoires/nation/NationData;ofPlayer(Ljava/util/UUID;)Lfr/beltavan/territoires/nation/Nation;"),
            require = 2)
    private static Nation paxguerre$combattant(NationData d, java.util.UUID joueur) {
        // Same lookup as the other redirects, so friendly fire and the other systems agree on
        // sides.
        return Mercenaires.combattant(d, joueur);
    }
}
