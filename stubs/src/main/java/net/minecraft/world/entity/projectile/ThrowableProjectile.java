// Stand-in for Minecraft (not served): a projectile thrown or shot, which flies each tick by its motion (in a straight
// line here) until it hits something.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;

import java.util.List;

public abstract class ThrowableProjectile extends Projectile {
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, Level level) { super(type, level); }

    /** It moves by its motion; the first block or entity on the way (neither its shooter nor what he rides) is hit:
     *  NeoForge's impact event (cancelled, it flies on), then onHit. */
    @Override
    public void tick() {
        super.tick();
        Vec3 from = position(), v = getDeltaMovement();
        HitResult hit = hitOnTheWay(from, v);
        if (hit == null) { setPos(from.add(v)); return; }
        setPos(hit.getLocation());
        if (NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(this, hit)).isCanceled()) setPos(from.add(v));
        else onHit(hit);
    }

    /** Walks the way a quarter of a block at a time (the face of the block hit is not worked out here: UP). */
    private HitResult hitOnTheWay(Vec3 from, Vec3 v) {
        Entity owner = getOwner();
        List<Entity> near = level().getEntities(this, getBoundingBox().expandTowards(v).inflate(4),
                e -> e != owner && (owner == null || e != owner.getVehicle()));
        int steps = (int) Math.ceil(v.length() / 0.25);
        for (int i = 1; i <= steps; i++) {
            Vec3 q = from.add(v.scale((double) i / steps));
            for (Entity e : near) if (e.getBoundingBox().contains(q)) return new EntityHitResult(e, q);
            BlockPos b = BlockPos.containing(q);
            if (level().getBlockState(b).blocksMotion()) return new BlockHitResult(q, Direction.UP, b, false);
        }
        return null;
    }
}
