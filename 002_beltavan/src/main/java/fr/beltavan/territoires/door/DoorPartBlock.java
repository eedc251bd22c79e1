/*
 * A closed cell of a multi-block door that draws nothing but blocks movement with a thin panel. It
 * becomes passable and untargetable once its OPEN property is true. A right-click is forwarded to
 * the controller that DoorData maps this cell's packed position to. When the cell is broken
 * outside the controller's own teardown, it drops its DoorData entry and destroys the controller.
 * FACING only picks the panel orientation through DoorShapes.panel.
 */
package fr.beltavan.territoires.door;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * DoorPartBlock — case d'une porte autre que le contrôleur. Invisible (le contrôleur dessine
 * toute la porte), elle bloque le passage tant que sa partie de porte est fermée, renvoie les
 * clics au contrôleur et, cassée, démonte toute la porte.
 */
public class DoorPartBlock extends HorizontalDirectionalBlock {

    /**
     * This is the same property instance as DoorBlock's, so a value set with DoorBlock.OPEN is
     * valid on part states too.
     */
    public static final BooleanProperty OPEN = DoorBlock.OPEN;
    /** 0 = case du milieu, 1 = bord gauche, 2 = bord droit. */
    public static final IntegerProperty SIDE = IntegerProperty.create("side", 0, 2);

    public DoorPartBlock(BlockBehaviour.Properties props) {
        super(props);
        // All three properties must already be in the state definition, or setValue throws.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH)
                .setValue(OPEN, false).setValue(SIDE, 0));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        // The codec rebuilds the block from its properties only; state values are not part of it.
        return simpleCodec(DoorPartBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING, OPEN, SIDE);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.INVISIBLE; }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // An open cell returns an empty outline, so the crosshair goes through it. A closed cell
        // on the Z axis (north/south) gets the slab spanning z 6 to 10.
        return state.getValue(OPEN) ? Shapes.empty() : DoorShapes.panel(state.getValue(FACING));
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // This matches the outline, so open cells let entities walk through.
        return state.getValue(OPEN) ? Shapes.empty() : DoorShapes.panel(state.getValue(FACING));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Only the server resolves the controller. The client just returns SUCCESS so the hand
        // swings, and the server returns CONSUME.
        if (level instanceof ServerLevel sl) {
            // Returns null for a cell not registered in DoorData; the click then does nothing but
            // is still reported as handled.
            Long c = DoorData.get(sl).controllerOf(pos.asLong());
            if (c != null) DoorBlock.toggle(sl, BlockPos.of(c), player);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** Case cassée (hors démontage par le contrôleur) : toute la porte tombe. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // The first check skips changes that keep the block, such as toggling OPEN.
        // DoorBlock.removing is true during the controller's own teardown, which stops each part
        // from destroying the controller again.
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel sl && !DoorBlock.removing) {
            DoorData data = DoorData.get(sl);
            Long c = data.controllerOf(pos.asLong());
            // The mapping is dropped whether or not a controller is found.
            data.remove(pos.asLong());
            // destroyBlock with true drops the controller's items. It is skipped if the controller
            // position no longer holds a DoorBlock.
            if (c != null && level.getBlockState(BlockPos.of(c)).getBlock() instanceof DoorBlock)
                level.destroyBlock(BlockPos.of(c), true);
        }
        super.onRemove(state, level, pos, newState, moved);
    }
}
