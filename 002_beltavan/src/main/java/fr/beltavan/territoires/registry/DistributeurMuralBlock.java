/*
 * A flat wall-mounted ATM whose FACING comes from the clicked face. Each FACING picks a box
 * hugging the wall behind the screen. It inherits the ATM's block entity and right-click screen
 * from its parent.
 */
package fr.beltavan.territoires.registry;

import com.mojang.serialization.MapCodec;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Distributeur mural : un boîtier plat fixé au mur cliqué, l'écran vers l'extérieur. */
public class DistributeurMuralBlock extends DistributeurBlock {

    /** Boîtier contre le mur, derrière la face avant. */
    private static final Map<Direction, VoxelShape> FORMES = Map.of(
            Direction.NORTH, Block.box(2, 3, 11, 14, 14, 16),
            Direction.SOUTH, Block.box(2, 3, 0, 14, 14, 5),
            Direction.EAST, Block.box(0, 3, 2, 5, 14, 14),
            Direction.WEST, Block.box(11, 3, 2, 16, 14, 14));

    /**
     * No extra properties; FACING comes from the parent.
     */
    public DistributeurMuralBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        // The codec rebuilds the block from its properties only.
        return simpleCodec(DistributeurMuralBlock::new);
    }

    /** Face cliquée d'un mur ; posé au sol ou au plafond, il regarde le joueur. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The clicked face points out of the wall toward the player.
        Direction face = ctx.getClickedFace();
        // Clicking the south face of a wall gives FACING SOUTH, whose box spans z 0 to 5 against
        // the wall to the north. A floor or ceiling click falls back to facing the player.
        return defaultBlockState().setValue(FACING, face.getAxis().isHorizontal() ? face
                : ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // FORMES has an entry for each horizontal direction, and FACING only takes horizontal
        // values.
        return FORMES.get(state.getValue(FACING));
    }
}
