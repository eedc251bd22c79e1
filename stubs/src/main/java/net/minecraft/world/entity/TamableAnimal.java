// Stand-in for Minecraft (not served): an animal a player can tame.
package net.minecraft.world.entity;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

import java.util.UUID;

public abstract class TamableAnimal extends Animal implements OwnableEntity {
    private UUID owner;
    private boolean tame;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) { super(type, level); }

    /**
     * This is always false: the stub has no setTame, unlike the game.
     */
    public boolean isTame() { return tame; }
    @Override public UUID getOwnerUUID() { return owner; }
    public void setOwnerUUID(UUID id) { owner = id; }
}
