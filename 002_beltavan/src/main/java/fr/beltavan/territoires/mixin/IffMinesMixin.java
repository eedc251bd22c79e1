/*
 * Widens the ally test used by three SBW mine entities. Each call to isAlliedTo on the mine's
 * owner inside the targeted lambdas also accepts PaxIff friends when mine IFF is enabled. Because
 * require = 0, lambdas absent from a given class are simply skipped.
 */
package fr.beltavan.territoires.mixin;

import fr.beltavan.territoires.event.PaxIff;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * IFF des mines SBW : le test LivingEntity.isAlliedTo du poseur compte aussi
 * les amis selon PaxIff quand l'IFF des mines est actif. require=0.
 */
@Pseudo
@Mixin(targets = {
        "com.atsuishio.superbwarfare.entity.projectile.Tm62Entity",
        "com.atsuishio.superbwarfare.entity.projectile.Blu43Entity",
        "com.atsuishio.superbwarfare.entity.projectile.EDDEntity"
}, remap = false)
public abstract class IffMinesMixin {

    @Redirect(method = {"touchEntity$lambda$3", "tick$lambda$2"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;isAlliedTo(Lnet/minecraft/world/entity/Entity;)Z"),
            require = 0)
    private static boolean paxterritoires$allie(LivingEntity poseur,
                                                Entity cible) {
        // The vanilla alliance is tested first. Since && binds tighter than ||, PaxIff.ami is
        // consulted only when the vanilla test fails and PaxIff.mines() is true.
        return poseur.isAlliedTo(cible) || PaxIff.mines() && PaxIff.ami(poseur, cible);
    }
}
