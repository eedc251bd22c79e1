// Stand-in for Minecraft (not served): an item that places a block.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        block.setItem(this);
    }

    public Block getBlock() { return block; }

    @Override public String getDescriptionId() { return block.getDescriptionId(); }

    @Override public InteractionResult useOn(UseOnContext ctx) { return place(new BlockPlaceContext(ctx)); }

    /** Places the block where the context says, then lets the block entity read the stack's data. */
    public InteractionResult place(BlockPlaceContext ctx) {
        if (!ctx.canPlace()) return InteractionResult.FAIL;
        BlockState state = getPlacementState(ctx);
        Level level = ctx.getLevel();
        BlockPos pos = ctx.getClickedPos();
        if (state == null || !level.setBlock(pos, state, Block.UPDATE_ALL_IMMEDIATE)) return InteractionResult.FAIL;
        ItemStack stack = ctx.getItemInHand();
        Player player = ctx.getPlayer();
        // Minecraft runs these steps only if the placed state is still this block, and also plays
        // a sound and emits a game event; this stub does neither.
        BlockState placed = level.getBlockState(pos);
        updateCustomBlockEntityTag(pos, level, player, stack, placed);
        placed.getBlock().setPlacedBy(level, pos, placed, player, stack);
        stack.consume(1, player);
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    protected BlockState getPlacementState(BlockPlaceContext ctx) { return block.getStateForPlacement(ctx); }

    /** Copies the stack's block entity data into the placed block entity. */
    protected boolean updateCustomBlockEntityTag(BlockPos pos, Level level, Player player, ItemStack stack, BlockState state) {
        CustomData data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        BlockEntity be = level.getBlockEntity(pos);
        if (data == null || be == null || level.isClientSide()) return false;
        // Loads the whole tag without the block entity type and operator checks that Minecraft
        // makes.
        be.loadWithComponents(data.copyTag(), level.registryAccess());
        be.setChanged();
        return true;
    }
}
