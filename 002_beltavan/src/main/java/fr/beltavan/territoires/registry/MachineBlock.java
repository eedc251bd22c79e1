/*
 * Places a nation machine as a horizontally facing block with a block entity and hands each
 * lifecycle event to MachineService. A placement by a server player registers the machine of this
 * block's type at its position. Replacement by a different block unregisters it, and an empty-hand
 * use opens its menu for the server player.
 */
package fr.beltavan.territoires.registry;

import com.mojang.serialization.MapCodec;

import fr.beltavan.territoires.machine.MachineService;
import fr.beltavan.territoires.nation.Machine;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Bloc-machine d'une nation (Calculateur, Graveur, Entrepôts, Banque…). Les données vivent dans
 * {@link fr.beltavan.territoires.nation.NationData} ; le bloc les enregistre à la pose, les
 * retire au démontage et ouvre son menu au clic droit, via {@link MachineService}.
 */
public class MachineBlock extends HorizontalDirectionalBlock implements EntityBlock {

    /**
     * Fixed per registered block and passed to each MachineService call, so the same class can be
     * registered once per type.
     */
    public final Machine.Type type;

    public MachineBlock(Machine.Type type, BlockBehaviour.Properties props) {
        super(props);
        this.type = type;
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        // The codec rebuilds the block with this instance's type, because the type is not part of
        // the properties.
        return simpleCodec(p -> new MachineBlock(type, p));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING);
    }

    /** L'écran regarde le joueur qui pose. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Reverses the placer's horizontal direction: a player looking north gets a block facing
        // south, toward them.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MachineBlockEntity(pos, state);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only a ServerPlayer placer registers the machine; a placement by any other entity, or on
        // the client, skips MachineService.
        if (placer instanceof ServerPlayer sp) MachineService.onPlaced(sp, type, pos);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // A state change of the same block, such as a new FACING value, does not count as removal.
        // The service is told before the superclass handling runs.
        if (!state.is(newState.getBlock())) MachineService.onRemoved(level, pos);
        super.onRemove(state, level, pos, newState, moved);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (player instanceof ServerPlayer sp) MachineService.open(sp, type, pos);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
