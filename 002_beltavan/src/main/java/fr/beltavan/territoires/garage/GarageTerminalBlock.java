/*
 * A garage terminal that delegates all its behaviour to GarageService. Its block entity holds the
 * owning nation, and a model renderer draws it. Placement by a server player calls placed,
 * replacing the block calls removed, and a right-click calls open with the terminal's position.
 * FACING points toward the player who placed it.
 */
package fr.beltavan.territoires.garage;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Borne de garage : liée à la nation de celui qui la pose, elle range et sort les véhicules
 * des plateformes proches (écran ouvert au clic droit, voir {@link GarageService}).
 */
public class GarageTerminalBlock extends HorizontalDirectionalBlock implements EntityBlock {

    /**
     * A 10 by 10 pillar, centred and one block tall.
     */
    private static final VoxelShape FORME = Block.box(3, 0, 3, 13, 16, 13);

    public GarageTerminalBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return simpleCodec(GarageTerminalBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING);
    }

    // Rendu par le BlockEntityRenderer (modèle de la borne).
    @Override
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.ENTITYBLOCK_ANIMATED; }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Opposite of the look direction so the front faces the placer: a player looking north
        // gives FACING SOUTH.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return FORME;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each terminal gets its own block entity, which stores the nation UUID.
        return new GarageTerminalBlockEntity(pos, state);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        // Super runs first. The three checks then require the server, a ServerPlayer placer and
        // the terminal's block entity; if any fails, GarageService.placed is not called.
        super.setPlacedBy(level, pos, state, placer, stack);
        if (level instanceof ServerLevel sl && placer instanceof ServerPlayer sp
                && level.getBlockEntity(pos) instanceof GarageTerminalBlockEntity be)
            GarageService.placed(sl, sp, be);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // This runs before super because the base onRemove deletes the block entity when the block
        // changes. State-only changes (same block) are ignored.
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel sl) GarageService.removed(sl, pos);
        super.onRemove(state, level, pos, newState, moved);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Only the server-side player opens the screen; both sides return sidedSuccess so the hand
        // swings.
        if (player instanceof ServerPlayer sp) GarageService.open(sp, pos);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
