package fr.beltavan.territoires.mixin;

import fr.beltavan.guerre.war.Regles;

import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Cibles de guerre : dans Regles.suivreCreneau, le removeIf sur les cibles
 * est remplace par une remise a zero, les entrees ne sautent plus.
 */
@Mixin(value = Regles.class, remap = false)
public abstract class GuerreCibleMixin {

    /** Au lieu de retirer une cible, sa deuxieme valeur repasse a 0 ; renvoie vrai si une entree a change. */
    @Redirect(method = "suivreCreneau", at = @At(value = "INVOKE",
            target = "Ljava/util/Set;removeIf(Ljava/util/function/Predicate;)Z"))
    private static boolean paxterritoires$garderCible(Set<Map.Entry<String, int[]>> cibles, Predicate<?> acteePerdue) {
        // Entries that match the predicate stay in the set; only their second value is zeroed.
        boolean change = false;
        for (Map.Entry<String, int[]> en : cibles) {
            int[] v = en.getValue();
            // Arrays shorter than 2, and entries already at 0, are skipped, so a repeated pass
            // reports no change.
            if (((Predicate<Object>) acteePerdue).test(en) && v.length > 1 && v[1] != 0) {
                v[1] = 0;
                change = true;
            }
        }
        // As with removeIf, this is true only when something was modified.
        return change;
    }
}
