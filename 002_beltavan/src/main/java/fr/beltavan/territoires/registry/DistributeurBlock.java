/*
 * An ATM block, slightly narrower than a full cube, with a data-less block entity that carries its
 * animated screen. Placement turns the front toward the player. A right-click by a server player
 * hands the player and the position to AtmService.open. The wall and column variants override
 * placement and shape but keep this interaction and block entity.
 */
package fr.beltavan.territoires.registry;

import com.mojang.serialization.MapCodec;

import fr.beltavan.territoires.machine.AtmService;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Distributeur de billets : un clic droit ouvre l'écran de retraits, dépôts et virements
 * ({@link AtmService}). Sa face avant, tournée vers le joueur qui pose, porte l'écran animé.
 * Les variantes murale et colonne en dérivent.
 */
public class DistributeurBlock extends HorizontalDirectionalBlock implements EntityBlock {

    /**
     * A 12 by 12 box inset 2 pixels on each side, full height.
     */
    private static final VoxelShape FORME = Block.box(2, 0, 2, 14, 16, 14);

    public DistributeurBlock(BlockBehaviour.Properties props) {
        super(props);
        // Subclasses call this constructor, so FACING must be in every subclass's state
        // definition.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return simpleCodec(DistributeurBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // A player looking west gives FACING EAST, so the screen faces them.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return FORME;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Subclasses inherit this, so every ATM variant gets an AtmBlockEntity.
        return new AtmBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client returns SUCCESS and the server CONSUME; only the server opens the screen.
        if (player instanceof ServerPlayer sp) AtmService.open(sp, pos);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
