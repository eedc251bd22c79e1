// Stand-in for Superb Warfare (not served): the turrets' targeting, and who they count as friend or foe.
package com.atsuishio.superbwarfare.entity.vehicle.ai;

import com.atsuishio.superbwarfare.entity.projectile.MissileProjectile;
import com.atsuishio.superbwarfare.entity.vehicle.base.AutoAimableEntity;
import com.atsuishio.superbwarfare.tools.SeekTool;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class TowerAI {
    private TowerAI() {}

    public static final class TeamResolver {
        private TeamResolver() {}

        public static boolean isFriendly(AutoAimableEntity tower, Entity e) {
            LivingEntity owner = tower.getOwner();
            return e == tower || owner != null && SeekTool.IS_FRIENDLY.test(owner, e);
        }

        public static boolean isHostile(AutoAimableEntity tower, Entity e) {
            LivingEntity owner = tower.getOwner();
            return owner != null && e instanceof LivingEntity && e.isAlive() && !isFriendly(tower, e);
        }

        public static boolean isHostileProjectile(AutoAimableEntity tower, Entity e) {
            LivingEntity owner = tower.getOwner();
            return owner != null && e instanceof MissileProjectile && !isFriendly(tower, e);
        }
    }
}
