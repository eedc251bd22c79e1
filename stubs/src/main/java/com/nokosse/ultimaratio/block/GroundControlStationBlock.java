// Stand-in for Ultima Ratio (not served): the ground control station: right-clicked, the player flies the nearest VSR-700
// from it, or, flying one already, leaves it loitering where it is (its controls free).
package com.nokosse.ultimaratio.block;

import com.mojang.serialization.MapCodec;
import com.nokosse.ultimaratio.entity.Vsr700Entity;
import com.nokosse.ultimaratio.event.VsrRemote;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;

public class GroundControlStationBlock extends Block {
    public static final double RANGE = 128;

    public GroundControlStationBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override protected MapCodec<? extends Block> codec() { return simpleCodec(GroundControlStationBlock::new); }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level.isClientSide() || !(player instanceof ServerPlayer sp)) return InteractionResult.SUCCESS;
        if (VsrRemote.loiterVehicleOf(sp) instanceof Vsr700Entity flown) {
            VsrRemote.release(sp);
            say(sp, flown.getName().getString() + " loiters at " + flown.blockPosition().toShortString() + ": its controls are free.");
            return InteractionResult.SUCCESS;
        }
        Vsr700Entity vsr = null;
        for (Vsr700Entity e : level.getEntitiesOfClass(Vsr700Entity.class, new AABB(pos).inflate(RANGE), Vsr700Entity::isAlive))
            if (vsr == null || e.distanceToSqr(sp) < vsr.distanceToSqr(sp)) vsr = e;
        if (vsr == null) say(sp, "No VSR-700 within " + (int) RANGE + " blocks of the station.");
        else if (!VsrRemote.canFlyFromGcs(sp, vsr)) say(sp, "You cannot fly this " + vsr.getName().getString() + ".");
        else {
            VsrRemote.selectFromGcs(sp, pos, vsr.getUUID());
            say(sp, "You fly the " + vsr.getName().getString() + " from the station.");
        }
        return InteractionResult.SUCCESS;
    }

    private static void say(ServerPlayer sp, String text) { sp.displayClientMessage(Component.literal(text), true); }
}
