// Stand-in for Minecraft (not served): a block about to be placed by an item.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos relativePos;
    protected boolean replaceClicked = true;

    public BlockPlaceContext(Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) { this(player.level(), player, hand, stack, hit); }

    public BlockPlaceContext(UseOnContext ctx) { this(ctx.getLevel(), ctx.getPlayer(), ctx.getHand(), ctx.getItemInHand(), ctx.getHitResult()); }

    protected BlockPlaceContext(Level level, Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
        super(level, player, hand, stack, hit);
        this.relativePos = hit.getBlockPos().relative(hit.getDirection());
        this.replaceClicked = level.getBlockState(hit.getBlockPos()).canBeReplaced(this);
    }

    @Override public BlockPos getClickedPos() { return replaceClicked ? super.getClickedPos() : relativePos; }
    public boolean canPlace() { return replaceClicked || getLevel().getBlockState(getClickedPos()).canBeReplaced(this); }


    /**
     * The order comes from a fixed 45° pitch split in this stub; Minecraft ranks directions by the
     * full look vector and, unless the clicked block is replaced, puts the side opposite the
     * clicked face first.
     */
    public Direction[] getNearestLookingDirections() {
        Player p = getPlayer();
        Direction h = getHorizontalDirection();
        Direction v = p != null && p.getXRot() < 0 ? Direction.UP : Direction.DOWN;
        return p != null && Math.abs(p.getXRot()) > 45 ? new Direction[]{v, h, h.getClockWise(), h.getCounterClockWise(), v.getOpposite(), h.getOpposite()}
                : new Direction[]{h, v, h.getClockWise(), h.getCounterClockWise(), v.getOpposite(), h.getOpposite()};
    }

}
