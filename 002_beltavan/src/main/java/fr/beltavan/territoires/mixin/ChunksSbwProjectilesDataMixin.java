/*
 * Cancels the chunk loading done by the SBW projectile saved data while PaxChunks.projectiles is
 * false, making loadChunkNoGenerate return false without running its body. @Pseudo with require =
 * 0 lets the mixin be skipped without error when that class or method is absent.
 */
package fr.beltavan.territoires.mixin;

import fr.beltavan.territoires.usine.PaxChunks;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Le SavedData des projectiles SBW ne charge plus de chunk tant que
 * PaxChunks.projectiles est coupe.
 */
@Pseudo
@Mixin(targets = "com.atsuishio.superbwarfare.world.saveddata.ProjectileChunkSavedData", remap = false)
public abstract class ChunksSbwProjectilesDataMixin {

    @Inject(method = "loadChunkNoGenerate", at = @At("HEAD"), cancellable = true, require = 0)
    private void paxterritoires$pasDeChargement(ServerLevel level, ChunkPos pos,
            CallbackInfoReturnable<Boolean> cir) {
        // The flag is read on each call, so setting it back to true restores the original loading.
        if (!PaxChunks.projectiles) {
            cir.setReturnValue(false);
        }
    }
}
