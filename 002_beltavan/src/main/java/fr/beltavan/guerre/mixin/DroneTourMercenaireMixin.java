package fr.beltavan.guerre.mixin;

import fr.beltavan.guerre.war.Mercenaires;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;

/**
 * Fait combattre les mercenaires dans {@code DroneAccess} ({@code nationOf},
 * {@code mayControl}, {@code claim}) en redirigeant l'appartenance
 * vers {@link Mercenaires#combattant}. On ne change QUE qui « compte »
 * comme combattant.
 */
@org.spongepowered.asm.mixin.Mixin(targets = "fr.beltavan.territoires.compat.DroneAccess", remap = false)
public abstract class DroneTourMercenaireMixin {

    /**
     * Every NationData.ofPlayer call in these three methods is replaced. With require = 3, loading
     * fails if fewer than three call sites match.
     */
    @org.spongepowered.asm.mixin.injection.Redirect(
            method = {"nationOf", "mayControl", "claim"},
            at = @org.spongepowered.asm.mixin.injection.At(value = "INVOKE",
                    target = "Lfr/beltavan/territoires/nation/NationData;ofPlayer(Ljava/util/UUID;)Lfr/beltavan/territoires/nation/Nation;"),
            require = 3)
    private static Nation paxguerre$combattant(NationData d, java.util.UUID joueur) {
        // Gets the NationData the original call was made on, plus its UUID argument. It returns
        // the player's combat side instead of plain membership.
        return Mercenaires.combattant(d, joueur);
    }
}
