/*
 * A directional block with no block entity whose only behaviour is opening the car catalogue. It
 * faces the player who placed it, and a right-click by a server player hands the player and the
 * block position to ConcessionService.open.
 */
package fr.beltavan.territoires.registry;

import com.mojang.serialization.MapCodec;

import fr.beltavan.territoires.concession.ConcessionService;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

/** Concession automobile : un clic droit ouvre le catalogue des voitures ({@link ConcessionService}). */
public class ConcessionBlock extends HorizontalDirectionalBlock {

    public ConcessionBlock(BlockBehaviour.Properties props) {
        super(props);
        // Only FACING exists, set to NORTH until placement picks a direction.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        // The codec rebuilds the block from its properties alone.
        return simpleCodec(ConcessionBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        // FACING must be added here or the default state setValue would throw.
        b.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Opposite of the look direction so the front faces the placer.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Only the server-side player opens the catalogue; the client just reports success.
        if (player instanceof ServerPlayer sp) ConcessionService.open(sp, pos);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
