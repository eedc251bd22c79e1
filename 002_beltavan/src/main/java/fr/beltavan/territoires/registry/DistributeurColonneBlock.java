/*
 * A two-block-tall ATM made of a LOWER half, placed by the player, and an UPPER half written in
 * setPlacedBy. Each half watches only its partner's side. If the partner is missing or is not the
 * opposite half, it turns to air; otherwise it copies the partner's FACING. In creative mode,
 * breaking the upper half also clears the lower half without drops.
 */
package fr.beltavan.territoires.registry;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * Distributeur en colonne, haut de deux blocs : l'écran est dans la moitié HAUT. Une moitié
 * privée de l'autre disparaît.
 */
public class DistributeurColonneBlock extends DistributeurBlock {

    /**
     * The vanilla door/plant half property, LOWER or UPPER.
     */
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;

    public DistributeurColonneBlock(BlockBehaviour.Properties props) {
        super(props);
        // Builds on the parent default (FACING NORTH), so placement states start as LOWER.
        registerDefaultState(defaultBlockState().setValue(HALF, DoubleBlockHalf.LOWER));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return simpleCodec(DistributeurColonneBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING, HALF);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        BlockPos pos = ctx.getClickedPos();
        Level level = ctx.getLevel();
        // Returning null cancels placement when the upper half cannot fit. For example, with a
        // build limit of 320, a click at y 319 is refused because the upper half would be at 320.
        if (pos.getY() >= level.getMaxBuildHeight() - 1
                || !level.getBlockState(pos.above()).canBeReplaced(ctx)) {
            return null;
        }
        // The parent sets FACING toward the player; HALF stays LOWER from the default state.
        return super.getStateForPlacement(ctx);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        // Super is not called here; the upper half copies the placed state's FACING. UPDATE_ALL
        // notifies neighbours and clients.
        level.setBlock(pos.above(), state.setValue(HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction dir, BlockState voisin,
                                     LevelAccessor level, BlockPos pos, BlockPos voisinPos) {
        DoubleBlockHalf moitie = state.getValue(HALF);
        // Only the partner's direction matters: UP for the lower half, DOWN for the upper half.
        if (dir == (moitie == DoubleBlockHalf.LOWER ? Direction.UP : Direction.DOWN)) {
            // A missing partner, or one with the same half, turns this half to air.
            return voisin.is(this) && voisin.getValue(HALF) != moitie
                    ? state.setValue(FACING, voisin.getValue(FACING)) : Blocks.AIR.defaultBlockState();
        }
        return state;
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // En créatif, casser le haut retire aussi le bas, sans butin.
        if (!level.isClientSide() && player.isCreative() && state.getValue(HALF) == DoubleBlockHalf.UPPER) {
            // Only a LOWER state of this same block below is cleared, so an unrelated block
            // underneath is left alone.
            BlockPos dessous = pos.below();
            BlockState bas = level.getBlockState(dessous);
            if (bas.is(this) && bas.getValue(HALF) == DoubleBlockHalf.LOWER) {
                // UPDATE_SUPPRESS_DROPS stops the lower half from dropping its item in creative.
                level.setBlock(dessous, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
            }
        }
        // Super runs in every case and handles the normal break of the clicked half.
        return super.playerWillDestroy(level, pos, state, player);
    }
}
