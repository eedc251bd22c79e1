// Stand-in for Petrochem (not served): the pumpjack's block entity: each tick it pumps 1 mB of crude oil into its tank.
package com.petrochem;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class PumpjackBlockEntity extends BlockEntity {

    long crudeOil;

    public PumpjackBlockEntity(BlockPos pos, BlockState state) { super(Petrochem.PUMPJACK_ENTITY, pos, state); }

    static void tick(Level level, BlockPos pos, BlockState state, PumpjackBlockEntity be) {
        be.crudeOil++;
        be.setChanged();
    }
}
