// Stand-in for Minecraft (not served): a block with its property values; asks its block what it does.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import java.util.Map;

public class BlockState extends StateHolder<Block, BlockState> {

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) { super(owner, values); }

    public Block getBlock() { return owner; }
    public boolean is(Block b) { return owner == b; }
    public boolean is(TagKey<Block> tag) { return owner.builtInRegistryHolder().is(tag); }
    public boolean isAir() { return owner.properties.air; }
    public boolean canBeReplaced() { return owner.properties.replaceable; }
    public boolean canBeReplaced(BlockPlaceContext ctx) { return owner.canBeReplaced(this, ctx); }
    public boolean hasBlockEntity() { return owner instanceof EntityBlock; }
    public boolean canOcclude() { return owner.properties.canOcclude; }
    public boolean isSolid() { return !isAir() && owner.hasCollision && !(owner instanceof LiquidBlock); }
    /**
     * This stub returns isSolid unchanged; Minecraft's version also answers false for cobweb and
     * bamboo sapling.
     */
    public boolean blocksMotion() { return isSolid(); }
    public boolean requiresCorrectToolForDrops() { return owner.properties.requiresCorrectToolForDrops; }
    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return owner.properties.destroyTime; }
    public int getLightEmission() { return owner.properties.lightEmission.applyAsInt(this); }
    public boolean isViewBlocking(BlockGetter level, BlockPos pos) { return owner.properties.isViewBlocking.test(this, level, pos); }
    public boolean isSuffocating(BlockGetter level, BlockPos pos) { return owner.properties.isSuffocating.test(this, level, pos); }
    /**
     * Only liquid blocks give a fluid, always their fluid's default state; Minecraft asks the
     * block, so waterlogged blocks hold water and flowing liquid has its level.
     */
    public FluidState getFluidState() { return owner instanceof LiquidBlock l ? l.fluid().defaultFluidState() : Fluids.EMPTY.defaultFluidState(); }

    public boolean canSurvive(net.minecraft.world.level.LevelReader level, BlockPos pos) { return owner.canSurvive(this, level, pos); }
    /** Plain: a solid block that fills its place holds on every face. */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction dir) { return isSolid() && canOcclude(); }
    public RenderShape getRenderShape() { return owner.getRenderShape(this); }
    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return getShape(level, pos, CollisionContext.empty()); }
    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext ctx) { return owner.getShape(this, level, pos, ctx); }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos, CollisionContext.empty()); }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext ctx) { return owner.getCollisionShape(this, level, pos, ctx); }
    public BlockState rotate(Rotation r) { return owner.rotate(this, r); }
    public BlockState mirror(Mirror m) { return owner.mirror(this, m); }
    public BlockState updateShape(Direction dir, BlockState neighbour, LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        return owner.updateShape(this, dir, neighbour, level, pos, neighbourPos);
    }
    public void onPlace(Level level, BlockPos pos, BlockState old, boolean moved) { owner.onPlace(this, level, pos, old, moved); }
    public void onRemove(Level level, BlockPos pos, BlockState newState, boolean moved) { owner.onRemove(this, level, pos, newState, moved); }
    public net.minecraft.world.ItemInteractionResult useItemOn(net.minecraft.world.item.ItemStack stack, Level level, Player player, net.minecraft.world.InteractionHand hand, BlockHitResult hit) {
        return owner.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }
    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) { return owner.useWithoutItem(this, level, hit.getBlockPos(), player, hit); }
    public void tick(net.minecraft.server.level.ServerLevel level, BlockPos pos, net.minecraft.util.RandomSource r) { owner.tick(this, level, pos, r); }
    public boolean hasAnalogOutputSignal() { return owner.hasAnalogOutputSignal(this); }
    public int getAnalogOutputSignal(Level level, BlockPos pos) { return owner.getAnalogOutputSignal(this, level, pos); }

    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockEntityType<T> type) {
        return owner instanceof EntityBlock e ? e.getTicker(level, this, type) : null;
    }
}
