// Stand-in for PaxNaval (not served): the dry dock block: right-clicked, it opens the dock's menu; broken, the dock empties.
package fr.beltavan.paxnaval.drydock;

import com.mojang.serialization.MapCodec;
import fr.beltavan.paxnaval.PaxNavalContent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class DryDockBlock extends BaseEntityBlock {
    public DryDockBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return simpleCodec(DryDockBlock::new); }

    @Override protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new DryDockBlockEntity(PaxNavalContent.DRY_DOCK_ENTITY, pos, state); }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide() ? null : createTickerHelper(type, PaxNavalContent.DRY_DOCK_ENTITY, DryDockBlockEntity::serverTick);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof DryDockBlockEntity dock)
            player.openMenu(new SimpleMenuProvider((id, inv, p) -> new DryDockMenu(id, inv, dock), Component.translatable("container.paxnaval.dry_dock")));
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof DryDockBlockEntity dock) dock.dropAll();
        super.onRemove(state, level, pos, newState, moved);
    }
}
