// Stand-in for NeoForge (not served): events about a mob about to spawn.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.neoforge.event.entity.EntityEvent;

public abstract class MobSpawnEvent extends EntityEvent {
    private final ServerLevelAccessor level;
    private final double x, y, z;

    protected MobSpawnEvent(Mob mob, ServerLevelAccessor level, double x, double y, double z) {
        super(mob);
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override public Mob getEntity() { return (Mob) super.getEntity(); }
    public ServerLevelAccessor getLevel() { return level; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }

    /** Whether the mob may spawn at its position; DEFAULT lets the game decide. */
    public static class PositionCheck extends MobSpawnEvent {
        public enum Result { SUCCEED, DEFAULT, FAIL }

        private final MobSpawnType spawnType;
        private Result result = Result.DEFAULT;

        /**
         * In this stub no spawner is passed, while NeoForge's PositionCheck also takes the
         * spawner, if any, and returns it from getSpawner.
         */
        public PositionCheck(Mob mob, ServerLevelAccessor level, MobSpawnType spawnType) {
            super(mob, level, mob.getX(), mob.getY(), mob.getZ());
            this.spawnType = spawnType;
        }

        public MobSpawnType getSpawnType() { return spawnType; }
        public void setResult(Result result) { this.result = result; }
        public Result getResult() { return result; }
    }
}
