/*
 * Rewrites the block-list argument of processBlockList at method entry with whatever
 * Crateres.filtrerSbw returns. If that call throws a runtime or linkage error, the original
 * collection passes through unchanged.
 */
package fr.beltavan.territoires.mixin;

import fr.beltavan.territoires.event.Crateres;

import java.util.Collection;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Explosion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Passes the block list of SBW's CustomExplosion through the crater rules of Crateres. */
@Pseudo
@Mixin(targets = "com.atsuishio.superbwarfare.tools.CustomExplosion", remap = false, priority = 1100)
public abstract class SbwCratereMixin {

    /**
     * Targets the same argument as SbwExplosionMixin; this class's priority of 1100, against that
     * mixin's default, sets their relative order.
     */
    @ModifyVariable(method = "processBlockList", at = @At("HEAD"), argsOnly = true, require = 0)
    private Collection<? extends BlockPos> paxterritoires$cratere(Collection<? extends BlockPos> blocs) {
        try {
            // The double cast through Object is needed because the mixin class is not statically
            // an Explosion; at runtime this is the target instance.
            return Crateres.filtrerSbw((Explosion) (Object) this, blocs);
        } catch (RuntimeException | LinkageError e) {
            return blocs;                                  // jamais bloquant
        }
    }
}
