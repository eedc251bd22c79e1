package fr.beltavan.territoires.mixin;

import com.atsuishio.superbwarfare.entity.vehicle.base.AutoAimableEntity;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import fr.beltavan.territoires.compat.SbwTowers;

import java.util.UUID;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Remplace le propriétaire des tourelles/batteries par celui que détermine SbwTowers :
 *  - à l'interaction (interact) : propriétaire effectif vis-à-vis du joueur ;
 *  - au crowbar (onCrowbarInteract) : l'UUID du joueur s'il est le propriétaire effectif ;
 *  - pour la visée et les tirs automatiques.
 *
 * `require = 0` : si une de ces méthodes disparaît, l'injection est ignorée plutôt que de faire
 * planter le lancement.
 */
@Mixin(value = AutoAimableEntity.class, remap = false)
public abstract class SbwTowerOwnerMixin {

    /**
     * Shared target for the wrappers that replace the owner returned by getOwner().
     */
    private static final String GET_OWNER =
            "Lcom/atsuishio/superbwarfare/entity/vehicle/base/AutoAimableEntity;getOwner()"
                    + "Lnet/minecraft/world/entity/LivingEntity;";

    @WrapOperation(
            method = "interact",
            at = @At(value = "INVOKE", target = GET_OWNER),
            require = 0)
    private LivingEntity paxterritoires$nationToggle(AutoAimableEntity self,
                                                     Operation<LivingEntity> original,
                                                     Player player, InteractionHand hand) {
        // The original owner and the interacting player are passed to SbwTowers.ownerFor. Its
        // result replaces getOwner() everywhere interact calls it.
        return SbwTowers.ownerFor(self, original.call(self), player);
    }

    @WrapOperation(
            method = "onCrowbarInteract",
            at = @At(value = "INVOKE",
                    target = "Lcom/atsuishio/superbwarfare/entity/vehicle/base/AutoAimableEntity;"
                            + "getOwnerUUID()Ljava/util/UUID;"),
            require = 0)
    private UUID paxterritoires$nationCrowbar(AutoAimableEntity self,
                                              Operation<UUID> original, ItemStack stack,
                                              Player player, InteractionHand hand) {
        // The original UUID is kept unless SbwTowers names this exact player object as effective
        // owner. Passing null means only an explicit match counts. Then onCrowbarInteract sees the
        // player's own UUID.
        UUID o = original.call(self);
        LivingEntity eff = SbwTowers.ownerFor(self, null, player);
        return (eff == player) ? player.getUUID() : o;
    }

    /** Propriétaire effectif pour la visée, le tick et l'explosion aérienne. */
    @WrapOperation(
            method = {"baseTick", "autoAim", "causeAirExplode"},
            at = @At(value = "INVOKE", target = GET_OWNER),
            require = 0)
    private LivingEntity paxterritoires$nationOwner(AutoAimableEntity self,
                                                    Operation<LivingEntity> original) {
        // Aiming, ticking and air bursts use the same SbwTowers.owner as the TeamResolver checks.
        // Targeting and hostility therefore agree on who owns the tower.
        return SbwTowers.owner(self, original.call(self));
    }
}
