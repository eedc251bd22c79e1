package fr.beltavan.territoires.mixin;

import com.atsuishio.superbwarfare.entity.vehicle.base.AutoAimableEntity;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import fr.beltavan.territoires.compat.SbwTowers;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * La relation tourelle/cible (hostile, projectile hostile, allié) s'évalue pour le propriétaire
 * effectif de la tour (SbwTowers.owner).
 *
 * @Pseudo + require=0 : si TeamResolver a disparu ou changé, l'injection est ignorée au lieu de
 * faire planter le lancement.
 */
@Pseudo
@Mixin(targets = "com.atsuishio.superbwarfare.entity.vehicle.ai.TowerAI$TeamResolver",
       remap = false)
public abstract class SbwTowerTeamMixin {

    /**
     * The handler is static, which Mixin accepts only for static target methods. All three
     * relation checks get the same replaced owner.
     */
    @WrapOperation(
            method = {"isHostile", "isHostileProjectile", "isFriendly"},
            at = @At(value = "INVOKE",
                    target = "Lcom/atsuishio/superbwarfare/entity/vehicle/base/AutoAimableEntity;"
                            + "getOwner()Lnet/minecraft/world/entity/LivingEntity;"),
            require = 0)
    private static LivingEntity paxterritoires$nationOwner(AutoAimableEntity tower,
                                                           Operation<LivingEntity> original) {
        // Same SbwTowers.owner call as in SbwTowerOwnerMixin, so hostility and friendship are
        // judged for the owner the tower aims for.
        return SbwTowers.owner(tower, original.call(tower));
    }
}
