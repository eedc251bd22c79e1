package fr.beltavan.territoires.mixin;

import fr.beltavan.guerre.war.Conflits;
import fr.beltavan.guerre.war.GuerreService;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Paix blanche : une proposition sans aucune exigence est acceptee a la
 * validation, ne declenche aucun transfert a l'acceptation, et le message
 * de signature l'annonce.
 */
@Mixin(value = GuerreService.class, remap = false)
public abstract class GuerrePaixBlancheMixin {

    /**
     * Carries the white-peace flag from the Conflits.paix redirect to the message constant in
     * accepter. It is per thread, so concurrent acceptances do not mix.
     */
    private static final ThreadLocal<Boolean> PAXTERRITOIRES$BLANCHE = ThreadLocal.withInitial(() -> false);

    /** Aucune exigence cochée = paix blanche : plus de refus de validation. */
    @Inject(method = "valider", at = @At(value = "CONSTANT",
            args = "stringValue=Choisissez au moins une exigence (sinon, proposez une paix blanche dans Diplomatie)."),
            cancellable = true)
    private static void paxterritoires$blancheValide(NationData p, Nation ghost, Nation target, int[] etats, boolean allowAssimilation, int arrondos, CallbackInfoReturnable<String> cir) {
        // Where the refusal text would be loaded, valider returns null instead, whatever the
        // arguments.
        cir.setReturnValue(null);
    }

    /** Aucune exigence cochée : pas de transfert à l'acceptation. */
    @Redirect(method = "accepter",
            at = @At(value = "INVOKE",
                    target = "Lfr/beltavan/guerre/war/Conflits;paix(Lfr/beltavan/territoires/nation/Nation;Lfr/beltavan/territoires/nation/Nation;Ljava/util/List;ZIZ)V"))
    private static void paxterritoires$blancheConflit(Nation winner, Nation loser, List<String> annexes, boolean allowAssimilation, int arrondos, boolean isCapitulation) {
        // White peace means no annexes, no assimilation and zero arrondos. Anything else keeps the
        // original transfer.
        boolean blanche = annexes.isEmpty() && !allowAssimilation && arrondos == 0;
        // Written on every call, true or false, so a true from an earlier acceptance cannot leak
        // into this one.
        PAXTERRITOIRES$BLANCHE.set(blanche);
        if (!blanche) {
            Conflits.paix(winner, loser, annexes, allowAssimilation, arrondos, isCapitulation);
        }
    }

    /** Paix blanche : le message dit que personne ne gagne rien. */
    @ModifyConstant(method = "accepter",
            constant = @Constant(stringValue = "Paix signée entre %s et %s.%s"))
    private static String paxterritoires$blancheMessage(String orig) {
        boolean blanche = PAXTERRITOIRES$BLANCHE.get();
        // Reset after reading, so a later message on this thread defaults to the normal text.
        PAXTERRITOIRES$BLANCHE.set(false);
        // The replacement keeps the same three %s, so the format arguments still line up.
        return blanche
                ? "Paix blanche signée entre %s et %s : la guerre est terminée, personne ne gagne rien.%s"
                : orig;
    }
}
