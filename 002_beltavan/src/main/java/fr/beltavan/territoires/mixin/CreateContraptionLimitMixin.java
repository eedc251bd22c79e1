/*
 * Adds a server-side limit check to Create contraption assembly. After searchMovedStructure
 * returns, CreateLimits.check examines this contraption, and any Throwable it returns is raised
 * out of the search through CreateLimits.sneaky.
 */
package fr.beltavan.territoires.mixin;

import fr.beltavan.territoires.compat.CreateLimits;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Limites Create : apres une recherche de structure reussie cote serveur
 * (Contraption.searchMovedStructure), CreateLimits peut refuser
 * l'assemblage en levant l'erreur retournee.
 */
@Pseudo
@Mixin(targets = "com.simibubi.create.content.contraptions.Contraption", remap = false)
public abstract class CreateContraptionLimitMixin {

    @Inject(method = "searchMovedStructure", at = @At("RETURN"), require = 0)
    private void paxterritoires$limit(Level level, BlockPos pos, Direction dir,
            CallbackInfoReturnable<Boolean> cir) {
        // The check is skipped on the client, with a null level, or when the search did not return
        // true, so only successfully found structures are checked.
        if (level == null || level.isClientSide() || !Boolean.TRUE.equals(cir.getReturnValue())) {
            return;
        }
        // The mixin instance is passed so CreateLimits can inspect the contraption itself. A null
        // result lets assembly continue.
        Throwable refus = CreateLimits.check(this, level, pos);
        if (refus != null) {
            CreateLimits.sneaky(refus);
        }
    }
}
