// Stand-in for Minecraft (not served): a bed, two blocks long.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.Vec3;

import java.util.Optional;

public class BedBlock extends HorizontalDirectionalBlock {

    public static final EnumProperty<BedPart> PART = BlockStateProperties.BED_PART;
    public static final BooleanProperty OCCUPIED = BlockStateProperties.OCCUPIED;

    public BedBlock(BlockBehaviour.Properties p) {
        super(p);
        registerDefaultState(stateDefinition.any().setValue(PART, BedPart.FOOT).setValue(OCCUPIED, false));
    }

    @Override protected com.mojang.serialization.MapCodec<? extends BedBlock> codec() { return simpleCodec(BedBlock::new); }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(FACING, PART, OCCUPIED); }

    /** The head is set beside the foot, on the side the bed faces. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        level.setBlock(pos.relative(state.getValue(FACING)), state.setValue(PART, BedPart.HEAD), 3);
    }

    /** A click on the bed: the sleeper's respawn point becomes its head (sleeping itself waits for the night). */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (state.getValue(PART) == BedPart.FOOT) pos = pos.relative(state.getValue(FACING));
        // Only the respawn point is set here, while Minecraft also puts the player to sleep at
        // night, refuses by day or near monsters, and makes the bed explode where spawn cannot be
        // set.
        if (player instanceof ServerPlayer sp && canSetSpawn(level)) sp.setRespawnPosition(level.dimension(), pos, sp.getYRot(), false, true);
        return InteractionResult.SUCCESS;
    }

    /**
     * Only the overworld counts here, while Minecraft asks the dimension type whether beds work.
     */
    public static boolean canSetSpawn(Level level) { return level.dimension() == Level.OVERWORLD; }

    /** A free place beside the bed (at its head) where a sleeper can stand up. */
    public static Optional<Vec3> findStandUpPosition(EntityType<?> type, CollisionGetter level, BlockPos pos, Direction facing, float yRot) {
        for (Direction d : new Direction[]{facing.getClockWise(), facing.getCounterClockWise(), facing.getOpposite(), facing}) {
            BlockPos p = pos.relative(d);
            if (level.getBlockState(p).getCollisionShape(level, p).isEmpty() && level.getBlockState(p.above()).getCollisionShape(level, p.above()).isEmpty())
                return Optional.of(Vec3.atBottomCenterOf(p));
        }
        return Optional.empty();
    }
}
