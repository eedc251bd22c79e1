/*
 * Hooks the FuMO25 companion's server tick and scan, and coordinates with SbwRadarFilterMixin
 * through the static flag Radars.fumoScan. The tick hook can cancel the whole tick. The energy
 * hook replaces the amount passed to extractEnergy. The scan wrapper raises the flag only for the
 * length of one RadarScanner.scan call and lowers it in finally, so the filter's return hook on
 * scan reads it inside that same call.
 */
package fr.beltavan.territoires.mixin;

import com.atsuishio.superbwarfare.block.entity.FuMO25BlockEntity;
import com.atsuishio.superbwarfare.tools.RadarScanner;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import fr.beltavan.territoires.Config;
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

/** FuMO25 control: the tick is cancelled when the radar's owner is no longer allowed at its
 *  position, the energy extracted per tick goes through {@link Radars#energie}, and the
 *  aerial-only flag is set around the scan (see {@link SbwRadarFilterMixin}). */
@Mixin(targets = "com.atsuishio.superbwarfare.block.entity.FuMO25BlockEntity$Companion", remap = false)
public abstract class SbwFumoScanMixin {

    @Inject(method = "serverTick", at = @At("HEAD"), cancellable = true, require = 0)
    private void paxterritoires$cap(Level level, BlockPos pos, BlockState state,
                                    FuMO25BlockEntity be, CallbackInfo ci) {
        // Cancelling at HEAD skips the entire tick, including energy use and scanning, whenever
        // fixeAutorise rejects the owner's UUID at this position.
        if (!Radars.fixeAutorise(level, pos, be.getOwnerUUID())) ci.cancel();
    }

    /**
     * Index 0 is the int amount of IEnergyStorage.extractEnergy(int, boolean); the boolean
     * simulate argument is left as is.
     */
    @ModifyArg(method = "serverTick",
               at = @At(value = "INVOKE",
                        target = "Lnet/neoforged/neoforge/energy/IEnergyStorage;extractEnergy(IZ)I"),
               index = 0, require = 0)
    private int paxterritoires$energie(int amount) {
        // Whatever Radars.energie returns is the amount the tick asks the storage to extract.
        return Radars.energie(amount);
    }

    @WrapOperation(method = "scanEntities",
                   at = @At(value = "INVOKE",
                            target = "Lcom/atsuishio/superbwarfare/tools/RadarScanner;"
                                   + "scan(Lnet/minecraft/server/level/ServerLevel;"
                                   + "Lcom/atsuishio/superbwarfare/tools/RadarScanner$RadarConfig;)"
                                   + "Lcom/atsuishio/superbwarfare/tools/RadarScanner$ScanResult;"),
                   require = 0)
    private RadarScanner.ScanResult paxterritoires$airOnly(RadarScanner scanner, ServerLevel level,
                                                           RadarScanner.RadarConfig cfg,
                                                           Operation<RadarScanner.ScanResult> op) {
        // Set before the original call so SbwRadarFilterMixin sees it when scan returns; it stays
        // false when RADAR_AIR_ONLY is off, which leaves the result untouched.
        Radars.fumoScan = Config.get(Config.RADAR_AIR_ONLY);
        try {
            return op.call(scanner, level, cfg);
        } finally {
            // finally resets the flag even if scan throws, so scans made outside this wrapper are
            // not filtered.
            Radars.fumoScan = false;
        }
    }
}
