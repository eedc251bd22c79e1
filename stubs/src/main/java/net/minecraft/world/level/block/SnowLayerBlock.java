// Stand-in for Minecraft (not served): layers of snow (1 to 8).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class SnowLayerBlock extends Block {

    public static final int MAX_HEIGHT = 8;
    public static final IntegerProperty LAYERS = BlockStateProperties.LAYERS;

    public SnowLayerBlock(BlockBehaviour.Properties p) {
        super(p);
        registerDefaultState(stateDefinition.any().setValue(LAYERS, 1));
    }

    /** Snow lies on a solid block that is not ice, or on full snow layers. */
    @Override protected boolean canSurvive(BlockState s, net.minecraft.world.level.LevelReader level, net.minecraft.core.BlockPos pos) {
        BlockState b = level.getBlockState(pos.below());
        // Minecraft also lets snow lie on soul sand and honey; here only sturdy faces count.
        if (b.is(Blocks.ICE) || b.is(Blocks.PACKED_ICE)) return false;
        return b.is(this) ? b.getValue(LAYERS) == MAX_HEIGHT : b.isFaceSturdy(level, pos.below(), net.minecraft.core.Direction.UP);
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(LAYERS); }
}
