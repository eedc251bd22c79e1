/*
 * A low slab that marks a spot where garage terminals store and release vehicles. It records the
 * placer's facing so a released vehicle can be oriented. Adding or removing a pad tells
 * GarageService through padsChanged, so terminals re-read their pads.
 */
package fr.beltavan.territoires.garage;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Plateforme de garage : dalle basse où la borne voisine range et sort les véhicules. Un
 * véhicule sorti regarde dans le sens de la plateforme (celui du joueur qui l'a posée).
 */
public class GaragePadBlock extends HorizontalDirectionalBlock {

    /**
     * Full-width slab, 2 pixels tall.
     */
    private static final VoxelShape DALLE = Block.box(0, 0, 0, 16, 2, 16);

    public GaragePadBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return simpleCodec(GaragePadBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Unlike the terminal, this keeps the placer's own direction: a player looking east gives
        // FACING EAST.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return DALLE;
    }

    // Les bornes relisent leurs plateformes.
    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
        super.onPlace(state, level, pos, old, moved);
        // Only a real new pad counts; re-placing a state of this same block (old.is(this))
        // triggers nothing.
        if (!old.is(this)) GarageService.padsChanged();
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // State-only changes keep the same block and are skipped. Replacing the pad with another
        // block signals the change before the normal removal.
        if (!state.is(newState.getBlock())) GarageService.padsChanged();
        super.onRemove(state, level, pos, newState, moved);
    }
}
