// Stand-in for Minecraft (not served): an entity with health.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {

    private float health = 20f;

    protected LivingEntity(Level level) { super(level); }

    public float getHealth() { return health; }
    public void setHealth(float h) { health = Math.max(0f, h); }
    public float getMaxHealth() { return 20f; }
    public boolean isDeadOrDying() { return health <= 0f; }
}
