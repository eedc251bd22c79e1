package fr.beltavan.territoires.mixin;

import fr.beltavan.territoires.event.RapportDeForce;
import fr.beltavan.territoires.nation.Nation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Rapport de forces : le resultat de GuerreService.combatOuvert est soumis a
 * RapportDeForce.combatPermis. require=0 : si la cible change, l'inject se
 * desactive, jamais de crash.
 */
@Pseudo
@Mixin(targets = "fr.beltavan.guerre.war.GuerreService", remap = false)
public abstract class GuerreCombatRatioMixin {

    @Inject(method = "combatOuvert", at = @At("RETURN"), cancellable = true, require = 0)
    private static void paxterritoires$rapportDeForce(Nation tenant, Nation attaquant,
                                                      CallbackInfoReturnable<Boolean> cir) {
        // LinkageError is caught too, so a missing or changed RapportDeForce leaves the original
        // answer in place.
        try {
            // A null return counts as closed.
            boolean ouvert = Boolean.TRUE.equals(cir.getReturnValue());
            boolean fin = RapportDeForce.combatPermis(tenant, attaquant, ouvert);
            // The return value is rewritten only when combatPermis disagrees with it.
            if (fin != ouvert) {
                cir.setReturnValue(fin);
            }
        } catch (RuntimeException | LinkageError ignore) {
            // echec : combatOuvert d'origine conserve
        }
    }
}
