// Stand-in for Create (not served): the bearing's block entity: it holds the contraption it assembled.
package com.simibubi.create.content.contraptions.bearing;

import com.simibubi.create.Create;
import com.simibubi.create.content.contraptions.AssemblyException;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class MechanicalBearingBlockEntity extends BlockEntity {

    private BearingContraption movedContraption;

    public MechanicalBearingBlockEntity(BlockPos pos, BlockState state) { super(Create.MECHANICAL_BEARING_ENTITY, pos, state); }

    /** Assembles the structure on top (the player reads why it cannot), or, when it runs, puts it back as blocks. */
    public void toggle(Player player) {
        if (movedContraption != null) {
            movedContraption.addBlocksToWorld(level);
            movedContraption = null;
            return;
        }
        BearingContraption c = new BearingContraption(getBlockPos());
        try {
            if (!c.searchMovedStructure(level, getBlockPos().above(), Direction.UP)) return;
        } catch (AssemblyException e) {
            player.displayClientMessage(e.component, true);
            return;
        }
        c.removeBlocksFromWorld(level);
        movedContraption = c;
    }
}
