package fr.beltavan.guerre.mixin;

import fr.beltavan.guerre.war.Regles;

import java.util.UUID;

/**
 * Fait respecter les règles de guerre au point unique de
 * déclaration : on laisse le refus éventuel à {@code canDeclareWar}, et on
 * ajoute le refus de {@link Regles#refusDeclaration}.
 */
@org.spongepowered.asm.mixin.Mixin(value = fr.beltavan.territoires.nation.Diplomacy.class, remap = false)
public abstract class DiplomacyDeclareMixin {

    /**
     * Runs after canDeclareWar has produced its answer. Null means the base path allowed the
     * declaration, and a string is its refusal.
     */
    @org.spongepowered.asm.mixin.injection.Inject(method = "canDeclareWar", at = @org.spongepowered.asm.mixin.injection.At("RETURN"),
            cancellable = true, require = 1)
    private void paxguerre$regles(UUID from, UUID to, org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<String> cir) {
        // On ne bloque QUE si notre règle refuse ET que le chemin de base autorisait.
        if (cir.getReturnValue() == null) {
            try {
                // The cast through Object is needed because this mixin class is not a Diplomacy at
                // compile time.
                String refus = Regles.refusDeclaration((fr.beltavan.territoires.nation.Diplomacy) (Object) this, from, to);
                // Only a non-null refusal is written, so a refusal already given by the base path
                // is never replaced.
                if (refus != null) cir.setReturnValue(refus);
            } catch (RuntimeException ignore) { /* ne jamais empêcher la logique de base sur erreur */ }
        }
    }
}
