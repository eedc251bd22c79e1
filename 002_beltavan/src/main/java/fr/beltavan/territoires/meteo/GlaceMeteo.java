package fr.beltavan.territoires.meteo;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.IceBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Givre pose par le temps froid : de la glace ordinaire sous son propre nom, pour la distinguer de
 * la glace naturelle du terrain.
 */
public class GlaceMeteo extends IceBlock {

    public GlaceMeteo(BlockBehaviour.Properties p) { super(p); }

    /** Le choix de bloc donne de la glace ordinaire. */
    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        // Picking this block gives ordinary ice, not a separate item.
        return new ItemStack(Items.ICE);
    }
}
