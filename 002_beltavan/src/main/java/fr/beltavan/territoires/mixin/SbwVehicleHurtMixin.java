/*
 * Adds two server-side hooks to SBW vehicles. destroy reports the wreck to FleetUpkeep before its
 * own body runs. hurt is cancelled with a false result when SbwFriends.friendly holds for the
 * attacking entity and the vehicle.
 */
package fr.beltavan.territoires.mixin;

import fr.beltavan.territoires.commerce.FleetUpkeep;
import fr.beltavan.territoires.event.SbwFriends;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Deux greffes sur VehicleEntity (SBW), côté serveur :
 *  1) flotte : on signale la destruction (destroy) à FleetUpkeep.
 *  2) les ALLIÉS (SbwFriends) n'infligent pas de dégâts au véhicule (hurt annulé).
 */
@Mixin(targets = "com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity", remap = false)
public abstract class SbwVehicleHurtMixin {

    @Inject(method = "destroy", at = @At("HEAD"), require = 0)
    private void paxterritoires$epave(CallbackInfo ci) {
        // The double cast is needed because the mixin class is not declared as an Entity.
        Entity self = (Entity) (Object) this;
        if (!self.level().isClientSide()) {
            FleetUpkeep.wrecked(self);
        }
    }

    @Inject(method = "hurt", at = @At("HEAD"), cancellable = true, require = 0)
    private void paxterritoires$noFriendlyDamage(DamageSource source, float amount,
                                                 CallbackInfoReturnable<Boolean> cir) {
        Entity self = (Entity) (Object) this;
        // Client-side calls and zero or negative amounts keep the vehicle's normal hurt handling.
        if (self.level().isClientSide() || amount <= 0) return;

        // getEntity is the entity responsible for the damage, which for a projectile is its
        // shooter.
        Entity att = source.getEntity();
        if (att == null || att == self) return;
        // Setting the return value at HEAD skips the rest of hurt, so no damage is applied.
        if (SbwFriends.friendly(att, self)) cir.setReturnValue(false);
    }
}
