// Stand-in for Minecraft (not served): a kind of point of interest (a block villagers and lightning look for).
package net.minecraft.world.entity.ai.village.poi;

import net.minecraft.world.level.block.state.BlockState;

import java.util.Set;

public record PoiType(Set<BlockState> matchingStates, int maxTickets, int validRange) {
    public boolean is(BlockState state) { return matchingStates.contains(state); }
}
