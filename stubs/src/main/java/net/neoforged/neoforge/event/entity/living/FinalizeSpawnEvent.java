// Stand-in for NeoForge (not served): posted before a mob's first spawn setup; the spawn can be cancelled.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.bus.api.ICancellableEvent;

public class FinalizeSpawnEvent extends MobSpawnEvent implements ICancellableEvent {
    private final MobSpawnType spawnType;
    private boolean spawnCancelled;

    public FinalizeSpawnEvent(Mob mob, ServerLevelAccessor level, double x, double y, double z, MobSpawnType spawnType) {
        super(mob, level, x, y, z);
        this.spawnType = spawnType;
    }

    public MobSpawnType getSpawnType() { return spawnType; }
    public void setSpawnCancelled(boolean cancel) { spawnCancelled = cancel; }
    public boolean isSpawnCancelled() { return spawnCancelled; }
}
