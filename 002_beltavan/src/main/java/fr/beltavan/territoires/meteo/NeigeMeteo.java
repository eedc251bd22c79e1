/*
 * Weather snow block: it behaves as the vanilla snow layer, and only pick-block is changed.
 */
package fr.beltavan.territoires.meteo;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Snow layer block of the regional weather. Its pick-block gives vanilla snow.
 */
public class NeigeMeteo extends SnowLayerBlock {

    public NeigeMeteo(BlockBehaviour.Properties proprietes) {
        super(proprietes);
    }

    /**
     * Pick-block gives a vanilla snow item instead of an item for this block, whatever the state.
     */
    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        return new ItemStack(Items.SNOW);
    }
}
