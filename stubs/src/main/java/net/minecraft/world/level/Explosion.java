// Stand-in for Minecraft (not served): an explosion: where, how big, who caused it (its level is read by reflection);
// the blocks it blows up and the entities it hurts.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class Explosion {

    private final Level level;
    private final Entity source;
    private final double x, y, z;
    private final float radius;
    private final BlockInteraction interaction;
    private final List<BlockPos> toBlow = new ArrayList<>();

    /**
     * fire is ignored here; in the game it also sets blocks alight.
     */
    public Explosion(Level level, Entity source, double x, double y, double z, float radius, boolean fire, BlockInteraction interaction) {
        this.level = level;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.interaction = interaction;
    }

    public Vec3 center() { return new Vec3(x, y, z); }
    public float radius() { return radius; }
    public Entity getDirectSourceEntity() { return source; }

    /** Who is behind it: the one who lit the TNT, the shooter of the projectile, or the living source itself. */
    public LivingEntity getIndirectSourceEntity() {
        if (source instanceof PrimedTnt t) return t.getOwner();
        if (source instanceof Projectile p) return p.getOwner() instanceof LivingEntity l ? l : null;
        return source instanceof LivingEntity l ? l : null;
    }

    /** The blocks it blows up (what is left of them once the events have passed). */
    public List<BlockPos> getToBlow() { return toBlow; }

    /** Its damage: an explosion from its centre, by its source and who is behind it. */
    public DamageSource getDamageSource() {
        return new DamageSource(Holder.direct(new DamageType("explosion", 0.1f)), source, getIndirectSourceEntity(), center(), Set.of(DamageTypeTags.IS_EXPLOSION));
    }

    /** Its blast: the blocks and the entities it reaches, NeoForge's detonate event (removing from its lists spares
     *  them), then those entities are hurt. */
    public void explode() {
        List<Entity> entities = blast();
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, this, toBlow, entities));
        hurt(entities);
    }

    /** Lists the blocks within its radius (none when it keeps them; the game's rays are not cast here) and returns the
     *  entities within twice its radius. */
    protected List<Entity> blast() {
        // Every interaction but KEEP destroys here; in the game TRIGGER_BLOCK only triggers
        // blocks.
        if (interaction != BlockInteraction.KEEP) {
            int r = (int) Math.ceil(radius);
            BlockPos c = BlockPos.containing(x, y, z);
            for (BlockPos p : BlockPos.betweenClosed(c.offset(-r, -r, -r), c.offset(r, r, r)))
                if (p.distToCenterSqr(center()) <= radius * radius && !level.getBlockState(p).isAir()) toBlow.add(p.immutable());
        }
        double d = radius * 2.0;
        return level.getEntities(null, new AABB(x - d, y - d, z - d, x + d, y + d, z + d), e -> Math.sqrt(e.distanceToSqr(center())) <= d);
    }

    /** Each entity takes (i² + i) / 2 × 7 × diameter + 1, i = 1 − its distance ÷ the diameter (nothing shields it here). */
    protected void hurt(List<Entity> entities) {
        DamageSource src = getDamageSource();
        double d = radius * 2.0;
        for (Entity e : entities) {
            double i = 1.0 - Math.sqrt(e.distanceToSqr(center())) / d;
            e.hurt(src, (float) ((i * i + i) / 2.0 * 7.0 * d + 1.0));
        }
    }

    /** The blocks left are removed. */
    public void finalizeExplosion(boolean particles) {
        // Blocks only vanish, with no drops or particles, unlike the game.
        for (BlockPos p : toBlow) level.removeBlock(p, false);
    }

    public enum BlockInteraction { KEEP, DESTROY, DESTROY_WITH_DECAY, TRIGGER_BLOCK }
}
