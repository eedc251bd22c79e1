package fr.beltavan.territoires.mixin;

import com.atsuishio.superbwarfare.entity.vehicle.base.AutoAimableEntity;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;

import fr.beltavan.territoires.compat.SbwTowers;
import fr.beltavan.territoires.event.PaxIff;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * IFF des tourelles SBW : ami, hostile et projectile hostile suivent la relation diplomatique
 * (PaxIff.relation) entre le propriétaire effectif de la tour (SbwTowers.owner) et la cible, un
 * projectile comptant pour son tireur. Allié : ami, jamais visé ; ennemi : jamais ami, donc visé
 * (vivant, à portée) ; neutre : visé seulement avec tourellesSurNeutres ; relation inconnue (animaux,
 * monstres) ou IFF des tourelles coupé : la réponse de Superb Warfare. require=0 : jamais de crash si
 * la cible change.
 */
@Pseudo
@Mixin(targets = "com.atsuishio.superbwarfare.entity.vehicle.ai.TowerAI$TeamResolver", remap = false)
public abstract class IffTourellesMixin {

    @ModifyReturnValue(method = "isFriendly", at = @At("RETURN"), require = 0)
    private static boolean paxterritoires$ami(boolean r, @Local(argsOnly = true) AutoAimableEntity tour,
                                              @Local(argsOnly = true) Entity cible) {
        int rel = rel(tour, cible);
        // An ally is always friendly. Otherwise the mod's answer is kept unless the relation is
        // enemy. An unknown relation leaves r unchanged.
        return rel == PaxIff.AMI || r && rel != PaxIff.ENNEMI;
    }

    /** Un allié n'est jamais visé ni son projectile intercepté ; un neutre, seulement avec tourellesSurNeutres. */
    @ModifyReturnValue(method = {"isHostile", "isHostileProjectile"}, at = @At("RETURN"), require = 0)
    private static boolean paxterritoires$hostile(boolean r, @Local(argsOnly = true) AutoAimableEntity tour,
                                                  @Local(argsOnly = true) Entity cible) {
        int rel = rel(tour, cible);
        // Can only clear hostility, never add it: an entity the mod does not see as hostile is
        // still not targeted.
        return r && rel != PaxIff.AMI && (rel != PaxIff.NEUTRE || PaxIff.tourellesSurNeutres());
    }

    /** Relation du propriétaire effectif de la tour avec la cible (un projectile : avec son tireur). */
    private static int rel(AutoAimableEntity tour, Entity cible) {
        // Returning INCONNU makes both hooks give back Superb Warfare's answer unchanged.
        if (!PaxIff.tourelles()) {
            return PaxIff.INCONNU;
        }
        // A projectile with no owner is judged as itself.
        Entity tireur = cible instanceof Projectile p && p.getOwner() != null ? p.getOwner() : cible;
        return PaxIff.relation(SbwTowers.owner(tour, tour.getOwner()), tireur);
    }
}
