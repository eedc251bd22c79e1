// Stand-in for Minecraft (not served): a living entity with a mind of its own.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    private boolean persistenceRequired, noAi;

    protected Mob(EntityType<? extends Mob> type, Level level) { super(type, level); }

}
