// Stand-in for Superb Warfare (not served): a guided missile, a projectile of the game with its shooter.
package com.atsuishio.superbwarfare.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public abstract class MissileProjectile extends Projectile {
    protected MissileProjectile(EntityType<? extends MissileProjectile> type, Level level) { super(type, level); }
}
