// Stand-in for Minecraft (not served): an explosion: where, how big, who caused it (its level is read by reflection).
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class Explosion {

    private final Level level;
    private final Entity source;
    private final double x, y, z;
    private final float radius;

    public Explosion(Level level, Entity source, double x, double y, double z, float radius, boolean fire, BlockInteraction interaction) {
        this.level = level;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
    }

    public Vec3 center() { return new Vec3(x, y, z); }
    public float radius() { return radius; }
    public Entity getDirectSourceEntity() { return source; }
    public LivingEntity getIndirectSourceEntity() { return source instanceof LivingEntity l ? l : null; }

    public enum BlockInteraction { KEEP, DESTROY, DESTROY_WITH_DECAY, TRIGGER_BLOCK }
}
