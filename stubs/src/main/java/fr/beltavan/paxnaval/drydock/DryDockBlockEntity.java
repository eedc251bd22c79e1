// Stand-in for PaxNaval (not served): the dry dock of this other BeltaVan mod, where a chosen ship is built, then launched.
package fr.beltavan.paxnaval.drydock;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class DryDockBlockEntity extends BlockEntity {
    public static final int IDLE = 0, BUILDING = 1;

    private int state = IDLE;
    private String selected = "";

    public DryDockBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState blockState) { super(type, pos, blockState); }

    public int getState() { return state; }
    public String getSelected() { return selected; }
    public void select(String shipId) { selected = shipId == null ? "" : shipId; setChanged(); }

    /** Starts building the selected ship (one of {@code ships}, the ships the dock can build). */
    public void startBuild(ServerPlayer player, ServerLevel level, List<?> ships) {
        if (state != IDLE || selected.isEmpty()) return;
        state = BUILDING;
        setChanged();
    }

    public void cancel() {
        state = IDLE;
        setChanged();
    }

    /** The dock is broken: what it holds is dropped and the build stops. */
    public void dropAll() { cancel(); }

    /** The ship is done and floats out. */
    public void finishLaunch() {
        state = IDLE;
        selected = "";
        setChanged();
    }
}
