package fr.beltavan.territoires.mixin;

import com.nokosse.ultimaratio.entity.Vsr700Entity;

import fr.beltavan.territoires.compat.DroneAccess;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Règle d'ACCÈS des drones GCS (DroneAccess) aux points de décision d'Ultima Ratio (VsrRemote).
 * @Pseudo + require=0 : sans effet si UR est absent ou a changé, sans crash.
 */
@Pseudo
@Mixin(targets = "com.nokosse.ultimaratio.event.VsrRemote", remap = false)
public abstract class UrDroneAccessMixin {

    /** Vol depuis le GCS : refusé si DroneAccess n'autorise pas le joueur. */
    @Inject(method = "canFlyFromGcs", at = @At("RETURN"), cancellable = true, require = 0)
    private static void paxterritoires$gcsNation(ServerPlayer player, Vsr700Entity vsr,
                                                 CallbackInfoReturnable<Boolean> cir) {
        try {
            if (!cir.getReturnValueZ()) return; // déjà refusé
            // DroneAccess can only narrow the result. A refusal from Ultima Ratio is never turned
            // into permission.
            if (!DroneAccess.mayControl(player, vsr, vsr.getController())) {
                cir.setReturnValue(false);
            }
        } catch (RuntimeException | LinkageError ignored) {
            // Classes UR absentes ou modifiées : on laisse le comportement d'origine.
        }
    }

    /** Sélection au GCS : le joueur qui contrôle le drone le revendique. */
    @Inject(method = "selectFromGcs", at = @At("RETURN"), require = 0)
    private static void paxterritoires$claim(ServerPlayer player, BlockPos pos, UUID drone,
                                             CallbackInfo ci) {
        try {
            // Runs after Ultima Ratio's own selection. Only a Vsr700Entity whose controller is
            // this player is claimed; anything else is left alone.
            if (!(player.serverLevel().getEntity(drone) instanceof Vsr700Entity vsr)) return;
            if (!player.getUUID().equals(vsr.getController())) return;
            DroneAccess.claim(player, vsr);
        } catch (RuntimeException | LinkageError ignored) {
            // Classes UR absentes ou modifiées : on laisse le comportement d'origine.
        }
    }

    /** Accès par la carte : un drone non autorisé n'est pas renvoyé ; sinon il est revendiqué. */
    @Inject(method = "loiterVehicleOf", at = @At("RETURN"), cancellable = true, require = 0)
    private static void paxterritoires$mapNation(ServerPlayer player,
                                                 CallbackInfoReturnable<Entity> cir) {
        try {
            // A null or non-Vsr700Entity result passes through. A player already riding the drone
            // keeps it without a new check or claim.
            if (!(cir.getReturnValue() instanceof Vsr700Entity vsr)) return;
            if (player.getVehicle() == vsr) return; // déjà à bord
            if (!DroneAccess.mayControl(player, vsr, vsr.getController())) {
                // An unauthorised drone is replaced by null for the caller. An authorised one is
                // claimed by this player.
                cir.setReturnValue(null);
            } else {
                DroneAccess.claim(player, vsr);
            }
        } catch (RuntimeException | LinkageError ignored) {
            // Classes UR absentes ou modifiées : on laisse le comportement d'origine.
        }
    }
}
