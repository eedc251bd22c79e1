package fr.beltavan.territoires.mixin;

import com.google.gson.JsonObject;

import fr.beltavan.guerre.client.GuerreScreen;
import fr.beltavan.territoires.client.ui.FlatButton;

import java.util.Set;

import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Côté client de la paix blanche : sans aucune exigence, le bouton de
 * proposition reste actif et devient "Proposer une paix blanche", et un
 * résumé vide annonce une paix blanche.
 */
@Mixin(value = GuerreScreen.class, remap = false)
public abstract class GuerreScreenPaixBlancheMixin {

    @Shadow @Final private Set<Integer> choix;
    @Shadow private boolean fantoche;
    @Shadow private int reparations;
    /**
     * Shadow stub: the body never runs, and calls go to GuerreScreen.t.
     */
    @Shadow static String t(String fr, Object... a) { throw new AssertionError(); }

    /** Deuxième affectation de FlatButton.active dans init : forcée à true sans exigence. */
    @Redirect(method = "init",
            at = @At(value = "FIELD", target = "Lfr/beltavan/territoires/client/ui/FlatButton;active:Z", opcode = org.objectweb.asm.Opcodes.PUTFIELD, ordinal = 1))
    private void paxterritoires$boutonPaix(FlatButton btn, boolean valOriginal) {
        // The three conditions cover no chosen state, no puppet and zero reparations. They are
        // read when init runs.
        if (choix.isEmpty() && !fantoche && reparations == 0) {
            btn.active = true;
            btn.setMessage(Component.literal(t("Proposer une paix blanche")));
        } else {
            // With any demand, the value init computed is kept.
            btn.active = valOriginal;
        }
    }

    /** Un résumé nul ou vide devient celui d'une paix blanche. */
    @Inject(method = "resume", at = @At("RETURN"), cancellable = true)
    private static void paxterritoires$resumeBlanche(JsonObject j, CallbackInfoReturnable<String> cir) {
        // Null and empty summaries are both treated as having no demands.
        if (cir.getReturnValue() == null || cir.getReturnValue().isEmpty()) {
            cir.setReturnValue(t("paix blanche (personne ne gagne rien)"));
        }
    }
}
