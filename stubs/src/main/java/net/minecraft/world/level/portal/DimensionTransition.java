// Stand-in for Minecraft (not served): where an entity goes when it changes level (respawn, portal).
package net.minecraft.world.level.portal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public record DimensionTransition(ServerLevel newLevel, Vec3 pos, Vec3 speed, float yRot, float xRot, boolean missingRespawnBlock,
                                  PostDimensionTransition postDimensionTransition) {

    /**
     * The game also offers follow-ups that play the portal sound or place a portal ticket; only
     * this one exists here.
     */
    public static final PostDimensionTransition DO_NOTHING = e -> { };

    public DimensionTransition(ServerLevel newLevel, Vec3 pos, Vec3 speed, float yRot, float xRot, PostDimensionTransition post) {
        this(newLevel, pos, speed, yRot, xRot, false, post);
    }

    @FunctionalInterface
    public interface PostDimensionTransition {
        void onTransition(Entity entity);
    }
}
