// Stand-in for Superb Warfare (not served): a guided missile.
package com.atsuishio.superbwarfare.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class MissileProjectile extends Entity {
    protected MissileProjectile(EntityType<?> type, Level level) { super(type, level); }
}
