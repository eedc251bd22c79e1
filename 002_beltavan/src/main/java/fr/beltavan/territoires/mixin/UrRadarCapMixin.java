package fr.beltavan.territoires.mixin;

import com.atsuishio.superbwarfare.tools.RadarScanner;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.nokosse.ultimaratio.block.entity.Gf300BlockEntity;

import fr.beltavan.territoires.compat.SbwRadarScan;
import fr.beltavan.territoires.event.Radars;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Radar fixe d'Ultima Ratio (Gf300BlockEntity) : autorisation de fonctionnement, énergie
 * extraite ajustée et filtre du scan.
 *
 * `require = 0` : injection ignorée si UR change.
 */
@Mixin(targets = "com.nokosse.ultimaratio.block.entity.Gf300BlockEntity", remap = false)
public abstract class UrRadarCapMixin {

    /** serverTick annulé si le radar fixe n'est pas autorisé pour son propriétaire. */
    @Inject(method = "serverTick", at = @At("HEAD"), cancellable = true, require = 0)
    private static void paxterritoires$cap(Level level,
                                           BlockPos pos,
                                           BlockState state,
                                           Gf300BlockEntity be, CallbackInfo ci) {
        // Authorisation depends on the level, block position and owner UUID. A cancelled
        // serverTick runs none of its body this tick, including its energy extraction.
        if (!Radars.fixeAutorise(level, pos, be.getOwnerUUID())) {
            ci.cancel();
        }
    }

    /** Quantité extraite de l'EnergyStorage ajustée par Radars.energie. */
    @ModifyArg(method = "serverTick",
            at = @At(value = "INVOKE",
                    target = "Lnet/neoforged/neoforge/energy/EnergyStorage;extractEnergy(IZ)I"),
            index = 0, require = 0)
    private static int paxterritoires$energie(int amount) {
        // Every extractEnergy call in serverTick has its amount adjusted, the same rule as the
        // mobile radar's drain. The boolean argument is left unchanged.
        return Radars.energie(amount);
    }

    /**
     * Enveloppe l'appel RadarScanner.scan de scanEntities pour y appliquer le filtre partagé
     * (SbwRadarScan.filtre) ; la méthode elle-même n'est pas réécrite.
     */
    @WrapOperation(method = "scanEntities",
            at = @At(value = "INVOKE",
                    target = "Lcom/atsuishio/superbwarfare/tools/RadarScanner;scan(Lnet/minecraft/server/level/ServerLevel;Lcom/atsuishio/superbwarfare/tools/RadarScanner$RadarConfig;)Lcom/atsuishio/superbwarfare/tools/RadarScanner$ScanResult;"),
            require = 0)
    private static RadarScanner.ScanResult paxterritoires$airOnly(RadarScanner scanner,
                                                                  ServerLevel level,
                                                                  RadarScanner.RadarConfig cfg,
                                                                  Operation<RadarScanner.ScanResult> op) {
        // Same filter as the mobile radar, so both radar kinds give the same filtered result for
        // the same level and config.
        return SbwRadarScan.filtre(scanner, level, cfg, op);
    }
}
