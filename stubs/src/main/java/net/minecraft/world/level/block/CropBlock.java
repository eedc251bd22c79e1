// Stand-in for Minecraft (not served): a crop that grows through its ages.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

/**
 * Never grows on random ticks here, unlike Minecraft's crop.
 */
public class CropBlock extends Block {

    public static final IntegerProperty AGE = BlockStateProperties.AGE_7;

    public CropBlock(BlockBehaviour.Properties p) {
        super(p);
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(AGE); }
    public int getMaxAge() { return 7; }
    public int getAge(BlockState s) { return s.getValue(AGE); }
    public boolean isMaxAge(BlockState s) { return getAge(s) >= getMaxAge(); }
}
