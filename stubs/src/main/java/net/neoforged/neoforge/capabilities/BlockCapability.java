// Stand-in for NeoForge (not served): a capability of blocks (e.g. their item or fluid handler), with the
// providers mods registered for their blocks and block entity types.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BlockCapability<T, C> {
    final Map<Block, List<IBlockCapabilityProvider<T, C>>> byBlock = new HashMap<>();
    final Map<BlockEntityType<?>, List<ICapabilityProvider<BlockEntity, C, T>>> byBlockEntity = new HashMap<>();

    private BlockCapability() { }

    /**
     * The name and class are ignored and each call makes a new capability, unlike NeoForge, which
     * keeps one per name.
     */
    public static <T> BlockCapability<T, Direction> createSided(ResourceLocation name, Class<T> typeClass) {
        return new BlockCapability<>();
    }

    /** The first non-null answer of the providers of the block, then of its block entity's type. */
    public T getCapability(Level level, BlockPos pos, BlockState state, BlockEntity blockEntity, C context) {
        for (IBlockCapabilityProvider<T, C> p : byBlock.getOrDefault(state.getBlock(), List.of())) {
            T t = p.getCapability(level, pos, state, blockEntity, context);
            if (t != null) return t;
        }
        if (blockEntity != null)
            for (ICapabilityProvider<BlockEntity, C, T> p : byBlockEntity.getOrDefault(blockEntity.getType(), List.of())) {
                T t = p.getCapability(blockEntity, context);
                if (t != null) return t;
            }
        return null;
    }

    void add(Block block, IBlockCapabilityProvider<T, C> provider) {
        byBlock.computeIfAbsent(block, k -> new ArrayList<>()).add(provider);
    }
}
