// Stand-in for TaCZ (not served): the gun smith table: right-clicked, it opens its menu.
package com.tacz.guns.block;

import com.mojang.serialization.MapCodec;
import com.tacz.guns.inventory.GunSmithTableMenu;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class GunSmithTableBlock extends Block {
    public GunSmithTableBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override protected MapCodec<? extends Block> codec() { return simpleCodec(GunSmithTableBlock::new); }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide()) player.openMenu(new SimpleMenuProvider((id, inv, p) -> new GunSmithTableMenu(id, inv),
                Component.translatable("container.tacz.gun_smith_table")));
        return InteractionResult.SUCCESS;
    }
}
