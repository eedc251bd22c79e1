// Stand-in for NeoForge (not served): posted when a player's respawn point changes; cancellable.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Unlike NeoForge's event, this one holds only the drops and the breaker, with no tool, block
 * entity or experience amount.
 */
public class PlayerSetSpawnEvent extends PlayerEvent implements ICancellableEvent {
    private final ResourceKey<Level> spawnLevel;
    private final boolean forced;
    private final BlockPos newSpawn;

    public PlayerSetSpawnEvent(Player player, ResourceKey<Level> spawnLevel, BlockPos newSpawn, boolean forced) {
        super(player);
        this.spawnLevel = spawnLevel;
        this.newSpawn = newSpawn;
        this.forced = forced;
    }

    public boolean isForced() { return forced; }
    public BlockPos getNewSpawn() { return newSpawn; }
    public ResourceKey<Level> getSpawnLevel() { return spawnLevel; }
}
