// Stand-in for Superb Warfare (not served): the vehicle assembling table, a block of six parts facing one way.
package com.atsuishio.superbwarfare.block;

import com.atsuishio.superbwarfare.block.property.BlockPart;
import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import com.atsuishio.superbwarfare.inventory.menu.VehicleAssemblingMenu;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class VehicleAssemblingTableBlock extends HorizontalDirectionalBlock {
    public static final EnumProperty<BlockPart> BLOCK_PART = EnumProperty.create("part", BlockPart.class);

    public VehicleAssemblingTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(BLOCK_PART, BlockPart.ORIGIN));
    }

    @Override protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return simpleCodec(VehicleAssemblingTableBlock::new); }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(FACING, BLOCK_PART); }

    /** Right-clicked: opens the assembling menu of the table at this block. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide()) player.openMenu(new SimpleMenuProvider((id, inv, p) -> new VehicleAssemblingMenu(id, inv,
                ContainerLevelAccess.create(level, pos), false), Component.translatable("container.superbwarfare.vehicle_assembling_table")));
        return InteractionResult.SUCCESS;
    }

    /** Placed at its origin: the other five parts are placed around it. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        Direction facing = state.getValue(FACING);
        for (BlockPart p : BlockPart.values()) {
            if (p != BlockPart.ORIGIN) level.setBlock(p.relative(pos, facing), state.setValue(BLOCK_PART, p), Block.UPDATE_ALL);
        }
    }
}
