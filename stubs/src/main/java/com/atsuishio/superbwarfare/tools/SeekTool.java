// Stand-in for Superb Warfare (not served): finding entities around a point, and who is friendly to whom.
package com.atsuishio.superbwarfare.tools;

import java.util.List;
import java.util.function.BiPredicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SeekTool {
    private SeekTool() {}

    /** Whether the second entity is friendly to the first (itself, or allied: same team). */
    public static final BiPredicate<Entity, Entity> IS_FRIENDLY = (a, b) -> a == b || a.isAlliedTo(b);

    public static List<Entity> getEntitiesWithinRange(BlockPos pos, Level level, double range) {
        Vec3 c = Vec3.atCenterOf(pos);
        return level.getEntitiesOfClass(Entity.class, new AABB(pos).inflate(range),
                e -> e.distanceToSqr(c) <= range * range);
    }
}
