package fr.beltavan.guerre.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Garde les corps de combat : on retire les têtes-joueurs du rayon
 * d'explosion, laissant les créatures, les têtes vanilla (squelette, zombie,
 * enderman…) et tout le reste sauter. On ne touche qu'aux
 * blocs de TÊTE JOUEUR (PLAYER_HEAD / PLAYER_WALL_HEAD) — jamais à un autre bloc.
 *
 * On s'injecte à chaque retour de {@code ProtectionEvents.shield} (void), ses retours anticipés compris :
 * on retire les têtes-joueurs du rayon, le reste saute normalement.
 */
@org.spongepowered.asm.mixin.Mixin(value = fr.beltavan.territoires.event.ProtectionEvents.class, remap = false)
public abstract class CorpsExplosionMixin {

    /**
     * Runs at every return of shield, early ones included, so the trimming applies to whatever
     * shield left. With require = 1, loading fails if shield cannot be hooked.
     */
    @org.spongepowered.asm.mixin.injection.Inject(method = "shield", at = @org.spongepowered.asm.mixin.injection.At("RETURN"), require = 1)
    private static void paxguerre$corps(ServerLevel sl, Explosion ex,
                                        java.util.Collection<net.minecraft.core.BlockPos> blocks,
                                        org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // Nothing would blow up, so skip the block lookups.
        if (blocks.isEmpty()) return;
        // The collection is trimmed in place, so the caller's explosion sees the shorter list.
        blocks.removeIf(p -> {
            BlockState s = sl.getBlockState(p);
            // Only these two player-head blocks are matched. Every other skull block stays in the
            // list and is destroyed.
            return s.is(net.minecraft.world.level.block.Blocks.PLAYER_HEAD)
                || s.is(net.minecraft.world.level.block.Blocks.PLAYER_WALL_HEAD);
        });
    }
}
