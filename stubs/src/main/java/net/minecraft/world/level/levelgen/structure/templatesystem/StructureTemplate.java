// Stand-in for Minecraft (not served): a saved structure (only its block entries are named here).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public class StructureTemplate {

    public record StructureBlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) { }
}
