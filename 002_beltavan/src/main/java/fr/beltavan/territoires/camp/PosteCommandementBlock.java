package fr.beltavan.territoires.camp;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Poste de commandement : socle bas surmonté d'un mât. Sert de point de réapparition
 * pour le camp de guerre de la nation qui le pose.
 */
public class PosteCommandementBlock extends Block {
	public PosteCommandementBlock(BlockBehaviour.Properties p) { super(p); }

	/**
	 * Coordinates are in sixteenths of a block: a 14×10×14 base with a 1×6×1 mast near one corner.
	 * noOcclusion keeps neighbours' faces rendered around this partial shape.
	 */
	private static final VoxelShape FORME = Shapes.or(
			// socle
			Block.box(1, 0, 1, 15, 10, 15),
			// mât
			Block.box(11, 10, 3, 12, 16, 4));

	/**
	 * The same shape also serves as the collision shape, so players stand on the base.
	 */
	@Override protected VoxelShape getShape(
			BlockState s,
			BlockGetter l, BlockPos p,
			CollisionContext c) {
		return FORME;
	}
}
