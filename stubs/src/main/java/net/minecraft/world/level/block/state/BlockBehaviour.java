// Stand-in for Minecraft (not served): what a block does (its overridable behaviour) and its properties.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import java.util.function.ToIntFunction;

public abstract class BlockBehaviour {

    protected final Properties properties;
    protected final boolean hasCollision;
    protected final float explosionResistance;

    protected BlockBehaviour(Properties p) {
        this.properties = p;
        this.hasCollision = p.hasCollision;
        this.explosionResistance = p.explosionResistance;
    }

    public Properties properties() { return properties; }

    protected abstract MapCodec<? extends Block> codec();

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) { return Shapes.block(); }
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return hasCollision ? state.getShape(level, pos, ctx) : Shapes.empty();
    }
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }
    protected BlockState rotate(BlockState state, Rotation rotation) { return state; }
    protected BlockState mirror(BlockState state, Mirror mirror) { return state; }
    protected boolean canBeReplaced(BlockState state, BlockPlaceContext ctx) { return properties.replaceable && (ctx.getItemInHand().isEmpty() || !ctx.getItemInHand().is(state.getBlock().asItem())); }
    protected boolean canSurvive(BlockState state, net.minecraft.world.level.LevelReader level, BlockPos pos) { return true; }
    protected BlockState updateShape(BlockState state, Direction dir, BlockState neighbour, LevelAccessor level, BlockPos pos, BlockPos neighbourPos) { return state; }
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) { }
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        if (state.hasBlockEntity() && !state.is(newState.getBlock())) level.removeBlockEntity(pos);
    }
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) { }
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) { return InteractionResult.PASS; }
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }
    protected boolean hasAnalogOutputSignal(BlockState state) { return false; }
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) { return 0; }

    /** A test on a block state at a place (view blocking, suffocating...). */
    public interface StatePredicate {
        boolean test(BlockState state, BlockGetter level, BlockPos pos);
    }

    /** The properties a block is built with; the builder methods set plain fields. */
    public static class Properties {
        public MapColor mapColor = MapColor.NONE;
        public boolean hasCollision = true, canOcclude = true, requiresCorrectToolForDrops, replaceable, isRandomlyTicking, noLootTable, air;
        public float destroyTime, explosionResistance, friction = 0.6f, speedFactor = 1f, jumpFactor = 1f;
        public SoundType soundType = SoundType.STONE;
        public ToIntFunction<BlockState> lightEmission = s -> 0;
        public PushReaction pushReaction = PushReaction.NORMAL;
        /**
         * Both tests are always true here; in Minecraft, by default, they hold only where the
         * collision shape is a full block that blocks movement.
         */
        public StatePredicate isViewBlocking = (s, l, p) -> true, isSuffocating = (s, l, p) -> true;

        private Properties() { }

        public static Properties of() { return new Properties(); }

        public static Properties ofFullCopy(BlockBehaviour b) {
            Properties o = b.properties, p = new Properties();
            p.mapColor = o.mapColor; p.hasCollision = o.hasCollision; p.canOcclude = o.canOcclude;
            p.requiresCorrectToolForDrops = o.requiresCorrectToolForDrops; p.replaceable = o.replaceable;
            p.isRandomlyTicking = o.isRandomlyTicking; p.noLootTable = o.noLootTable; p.air = o.air;
            p.destroyTime = o.destroyTime; p.explosionResistance = o.explosionResistance; p.friction = o.friction;
            p.speedFactor = o.speedFactor; p.jumpFactor = o.jumpFactor; p.soundType = o.soundType;
            p.lightEmission = o.lightEmission; p.pushReaction = o.pushReaction;
            p.isViewBlocking = o.isViewBlocking; p.isSuffocating = o.isSuffocating;
            return p;
        }

        public Properties mapColor(MapColor c) { mapColor = c; return this; }
        public Properties strength(float destroy, float resist) { destroyTime = destroy; explosionResistance = Math.max(0f, resist); return this; }
        public Properties strength(float f) { return strength(f, f); }
        public Properties instabreak() { return strength(0f); }
        public Properties destroyTime(float f) { destroyTime = f; return this; }
        public Properties explosionResistance(float f) { explosionResistance = Math.max(0f, f); return this; }
        public Properties requiresCorrectToolForDrops() { requiresCorrectToolForDrops = true; return this; }
        public Properties sound(SoundType s) { soundType = s; return this; }
        public Properties noOcclusion() { canOcclude = false; return this; }
        public Properties noCollission() { hasCollision = false; canOcclude = false; return this; }
        public Properties lightLevel(ToIntFunction<BlockState> f) { lightEmission = f; return this; }
        public Properties pushReaction(PushReaction r) { pushReaction = r; return this; }
        public Properties isViewBlocking(StatePredicate p) { isViewBlocking = p; return this; }
        public Properties isSuffocating(StatePredicate p) { isSuffocating = p; return this; }
        public Properties noLootTable() { noLootTable = true; return this; }
        public Properties replaceable() { replaceable = true; return this; }
        public Properties randomTicks() { isRandomlyTicking = true; return this; }
        public Properties air() { air = true; return this; }
        public Properties friction(float f) { friction = f; return this; }
        public Properties speedFactor(float f) { speedFactor = f; return this; }
        public Properties jumpFactor(float f) { jumpFactor = f; return this; }
    }
}
