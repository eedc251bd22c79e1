package fr.beltavan.territoires.door;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Formes des cases de porte : un panneau de 4 pixels d'épaisseur, au milieu de la case,
 *  dans le plan de la porte. */
public final class DoorShapes {
    private DoorShapes() {}

    private static final VoxelShape NORD_SUD = Block.box(0, 0, 6, 16, 16, 10);
    private static final VoxelShape EST_OUEST = Block.box(6, 0, 0, 10, 16, 16);

    /** Panneau d'une porte tournée vers {@code facing}. */
    public static VoxelShape panel(Direction facing) {
        // A north or south facing puts the door along X, so the panel is thin in Z (pixels 6 to
        // 10). East and west use the same panel turned a quarter.
        return facing.getAxis() == Direction.Axis.Z ? NORD_SUD : EST_OUEST;
    }
}
