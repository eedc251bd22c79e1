package fr.beltavan.territoires.mixin;

import fr.beltavan.territoires.usine.PaxChunks;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * SBW "projectile forceload" : tant que PaxChunks.projectiles est coupe, on
 * supprime la mise en file du chargement force d'un chunk par un projectile.
 */
@Pseudo
@Mixin(targets = "com.atsuishio.superbwarfare.world.saveddata.ProjectileChunkSavedData$Companion", remap = false)
public abstract class ChunksSbwProjectilesMixin {

    /**
     * Cancelling at HEAD drops the request before anything is queued. While PaxChunks.projectiles
     * is true, the original method runs unchanged.
     */
    @Inject(method = "queueForceLoad", at = @At("HEAD"), cancellable = true, require = 0)
    private void paxterritoires$pasDeChargement(ServerLevel level, ChunkPos pos, CallbackInfo ci) {
        if (!PaxChunks.projectiles) {
            ci.cancel();
        }
    }
}
