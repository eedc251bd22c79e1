package fr.beltavan.territoires.mixin;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.tools.RadarScanner;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import fr.beltavan.territoires.compat.SbwRadarScan;
import fr.beltavan.territoires.event.Radars;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Radar Mobile (MobileRadar) : autorisation de fonctionnement, consommation d'énergie ajustée
 * et filtre du scan, comme pour le radar fixe.
 *
 * Tout est `require = 0` : si MobileRadar ou ses méthodes changent, l'injection est ignorée sans
 * faire planter le lancement.
 */
@Mixin(targets = "com.nokosse.ultimaratio.entity.MobileRadar", remap = false)
public abstract class UrMobileRadarCapMixin {

    /** Tick annulé si le radar mobile n'est pas autorisé. */
    @Inject(method = "tick(Lcom/atsuishio/superbwarfare/entity/vehicle/base/VehicleEntity;)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void paxterritoires$cap(VehicleEntity vehicle, CallbackInfo ci) {
        // Cancelling at HEAD skips the whole original tick for an unauthorised mobile radar.
        if (!Radars.mobileAutorise(vehicle)) {
            ci.cancel();
        }
    }

    /** Variante (vehicle, boolean, player) : mêmes garde-fous. */
    @Inject(method = "tick(Lcom/atsuishio/superbwarfare/entity/vehicle/base/VehicleEntity;ZLnet/minecraft/world/entity/player/Player;)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void paxterritoires$cap2(VehicleEntity vehicle, boolean flag, Player player,
                                     CallbackInfo ci) {
        // Both tick overloads carry the same check. Without it here, this overload would keep
        // running a radar the other refuses.
        if (!Radars.mobileAutorise(vehicle)) {
            ci.cancel();
        }
    }

    /** Quantité d'énergie consommée par le drain ajustée par Radars.energie. */
    @ModifyArg(method = "drain",
            at = @At(value = "INVOKE",
                    target = "Lcom/atsuishio/superbwarfare/entity/vehicle/base/VehicleEntity;"
                            + "consumeEnergy(I)V"),
            index = 0, require = 0)
    private int paxterritoires$energie(int amount) {
        // Only the amount passed to consumeEnergy inside drain changes. Radars.energie receives
        // the original amount and its result is consumed instead. The fixed radar uses the same
        // rule.
        return Radars.energie(amount);
    }

    /** Résultat de RadarScanner.scan filtré par SbwRadarScan, comme dans UrRadarCapMixin. */
    @WrapOperation(method = "scan",
            at = @At(value = "INVOKE",
                    target = "Lcom/atsuishio/superbwarfare/tools/RadarScanner;scan(Lnet/minecraft/server/level/ServerLevel;Lcom/atsuishio/superbwarfare/tools/RadarScanner$RadarConfig;)Lcom/atsuishio/superbwarfare/tools/RadarScanner$ScanResult;"),
            require = 0)
    private RadarScanner.ScanResult paxterritoires$airOnly(RadarScanner scanner, ServerLevel level,
                                                           RadarScanner.RadarConfig cfg,
                                                           Operation<RadarScanner.ScanResult> op) {
        // The original operation is forwarded, so SbwRadarScan.filtre decides how the original
        // scan is run and what it returns. The fixed radar shares this filter.
        return SbwRadarScan.filtre(scanner, level, cfg, op);
    }
}
