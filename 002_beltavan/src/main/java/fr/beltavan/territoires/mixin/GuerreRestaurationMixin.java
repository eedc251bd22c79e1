/*
 * Vetoes restoration of certain blocks after war damage. At the start of
 * GuerreService.restaurable, a non-null state that RestaurationFiltre.interdit flags makes the
 * method return false at once. Otherwise, or if the filter fails, the original method decides.
 */
package fr.beltavan.territoires.mixin;

import fr.beltavan.territoires.event.RestaurationFiltre;

import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Restauration de guerre : les blocs interdits par RestaurationFiltre ne
 * sont jamais restaurables.
 */
@Pseudo
@Mixin(targets = "fr.beltavan.guerre.war.GuerreService", remap = false)
public abstract class GuerreRestaurationMixin {

    @Inject(method = "restaurable", at = @At("HEAD"), cancellable = true, require = 0)
    private static void paxterritoires$pasDeMinerais(BlockState orig, CallbackInfoReturnable<Boolean> cir) {
        try {
            // A null state skips the filter. LinkageError is caught alongside RuntimeException so
            // that a filter class failing to load falls back to the original check.
            if (orig != null && RestaurationFiltre.interdit(orig)) {
                cir.setReturnValue(false);
            }
        } catch (RuntimeException | LinkageError ignore) {
            // echec : restaurable d'origine, jamais de crash
        }
    }
}
