// Stand-in for Minecraft (not served): a head on a wall.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class WallSkullBlock extends HorizontalDirectionalBlock implements EntityBlock {

    public WallSkullBlock(BlockBehaviour.Properties p) {
        super(p);
    }

    @Override protected com.mojang.serialization.MapCodec<? extends WallSkullBlock> codec() { return simpleCodec(WallSkullBlock::new); }
    /**
     * Only FACING here; Minecraft's wall skull also has POWERED.
     */
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(FACING); }
    @Override public net.minecraft.world.level.block.entity.BlockEntity newBlockEntity(net.minecraft.core.BlockPos pos, BlockState state) {
        return new net.minecraft.world.level.block.entity.SkullBlockEntity(pos, state);
    }
}
