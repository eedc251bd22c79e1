// Stand-in for NeoForge (not served): posted when a respawning player's position is chosen; the
// transition can be replaced.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.portal.DimensionTransition;

public class PlayerRespawnPositionEvent extends PlayerEvent {
    private final DimensionTransition original;
    private DimensionTransition transition;
    private final boolean fromEndFight;

    public PlayerRespawnPositionEvent(ServerPlayer player, DimensionTransition transition, boolean fromEndFight) {
        super(player);
        this.original = this.transition = transition;
        this.fromEndFight = fromEndFight;
    }

    public DimensionTransition getDimensionTransition() { return transition; }
    public void setDimensionTransition(DimensionTransition t) { transition = t; }
    public DimensionTransition getOriginalDimensionTransition() { return original; }
    public boolean isFromEndFight() { return fromEndFight; }
}
