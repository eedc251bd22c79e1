// Stand-in for NeoForge (not served): posted when two mobs breed; cancelling prevents the birth.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class BabyEntitySpawnEvent extends Event implements ICancellableEvent {
    private final Mob parentA;
    private final Player causedByPlayer;
    private final AgeableMob child;

    /**
     * In this stub parentB is dropped, while NeoForge keeps it and returns it from getParentB.
     */
    public BabyEntitySpawnEvent(Mob parentA, Mob parentB, AgeableMob child, Player causedByPlayer) {
        this.parentA = parentA;
        this.child = child;
        this.causedByPlayer = causedByPlayer;
    }

    public Mob getParentA() { return parentA; }
    public Player getCausedByPlayer() { return causedByPlayer; }
    public AgeableMob getChild() { return child; }
}
