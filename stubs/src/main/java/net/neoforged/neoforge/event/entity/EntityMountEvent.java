// Stand-in for NeoForge (not served): posted when an entity mounts or dismounts another; cancellable.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.ICancellableEvent;

public class EntityMountEvent extends EntityEvent implements ICancellableEvent {
    private final Entity mounting, beingMounted;
    private final Level level;
    private final boolean isMounting;

    public EntityMountEvent(Entity mounting, Entity beingMounted, Level level, boolean isMounting) {
        super(mounting);
        this.mounting = mounting;
        this.beingMounted = beingMounted;
        this.level = level;
        this.isMounting = isMounting;
    }

    public Entity getEntityMounting() { return mounting; }
    public Entity getEntityBeingMounted() { return beingMounted; }
    public Level getLevel() { return level; }
    public boolean isMounting() { return isMounting; }
    public boolean isDismounting() { return !isMounting; }
}
