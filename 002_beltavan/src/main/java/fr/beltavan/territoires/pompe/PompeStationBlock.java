/*
 * Extends the fuel pump into a two-block station. Placement is refused unless the block above can
 * be replaced, and setPlacedBy then adds the upper half as a copy of the lower state. From then
 * on, updateShape keeps the two halves' nozzle flag and facing equal and turns an orphaned half
 * into air. In creative mode, breaking the upper half also clears the lower one without drops. The
 * entity and the ticker exist only on the lower half, which base points to, so parent interactions
 * and the comparator read through it.
 */
package fr.beltavan.territoires.pompe;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Variante station de la pompe, haute de deux blocs, avec son propre débit.
 *
 * Seule la moitié BAS porte l'entité et la cuve ; la moitié HAUT n'en a pas et renvoie ses
 * clics au bas par {@link #base(BlockState, BlockPos)}. Une moitié privée de l'autre disparaît.
 */
public class PompeStationBlock extends PompeBlock {
    /**
     * LOWER marks the half holding the entity; UPPER marks the half above it.
     */
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;
    /**
     * The lower half is a 15 by 13 pixel plinth, 2.5 pixels high, topped by an 11 by 11 column up
     * to the top of the block.
     */
    private static final VoxelShape BAS = Shapes.or(
            Block.box(0.5, 0, 1.5, 15.5, 2.5, 14.5),
            Block.box(2.5, 2.5, 2.5, 13.5, 16, 13.5));
    /**
     * The column continues full height with the same footprint, so it lines up with the lower
     * column.
     */
    private static final VoxelShape HAUT = Block.box(2.5, 0, 2.5, 13.5, 16, 13.5);

    public PompeStationBlock(BlockBehaviour.Properties proprietes) {
        super(proprietes);
        // Set to LOWER because the parent's placement state starts from defaultBlockState, so the
        // placed block must be the lower half.
        registerDefaultState(defaultBlockState().setValue(HALF, DoubleBlockHalf.LOWER));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return simpleCodec(PompeStationBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> constructeur) {
        // This override replaces the parent's list, so FACING and PISTOLET must be declared again.
        constructeur.add(FACING, PISTOLET, HALF);
    }

    @Override
    public int debit() {
        // The station flow rate comes from its own configured value.
        return PompesCarburant.debitStation;
    }

    @Override
    public BlockPos base(BlockState etat, BlockPos position) {
        // An upper half at height 65 sends callers to the entity at height 64 below it.
        return etat.getValue(HALF) == DoubleBlockHalf.UPPER ? position.below() : position;
    }

    @Override
    protected VoxelShape getShape(BlockState etat, BlockGetter niveau, BlockPos position, CollisionContext contexte) {
        return etat.getValue(HALF) == DoubleBlockHalf.UPPER ? HAUT : BAS;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext contexte) {
        BlockPos position = contexte.getClickedPos();
        Level niveau = contexte.getLevel();
        // The upper half must fit under the build limit: with a limit of 320, clicking at y = 319
        // is refused because the upper half would sit at 320.
        if (position.getY() >= niveau.getMaxBuildHeight() - 1
                || !niveau.getBlockState(position.above()).canBeReplaced(contexte)) {
            // Returning null cancels the placement.
            return null;
        }
        // Gives the lower half its FACING, with PISTOLET still true.
        return super.getStateForPlacement(contexte);
    }

    @Override
    public void setPlacedBy(Level niveau, BlockPos position, BlockState etat,
                            LivingEntity poseur, ItemStack pile) {
        // The upper half copies the placed state, including FACING and PISTOLET, with only HALF
        // changed.
        niveau.setBlock(position.above(),
                etat.setValue(HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);
    }

    @Override
    protected BlockState updateShape(BlockState etat, Direction direction, BlockState voisin,
                                     LevelAccessor niveau, BlockPos position, BlockPos voisinPos) {
        DoubleBlockHalf moitie = etat.getValue(HALF);
        // Each half reacts only to its partner: the lower half to changes above it, the upper half
        // to changes below it.
        if (direction == (moitie == DoubleBlockHalf.LOWER ? Direction.UP : Direction.DOWN)) {
            // Chaque moitié recopie le pistolet et l'orientation de l'autre ; seule, elle disparaît.
            return voisin.is(this) && voisin.getValue(HALF) != moitie
                    ? etat.setValue(PISTOLET, voisin.getValue(PISTOLET)).setValue(FACING, voisin.getValue(FACING))
                    : Blocks.AIR.defaultBlockState();
        }
        // Changes on any other side leave the state as it is.
        return etat;
    }

    @Override
    public BlockState playerWillDestroy(Level niveau, BlockPos position, BlockState etat, Player joueur) {
        // En créatif, casser le haut retire aussi le bas, sans butin.
        if (!niveau.isClientSide() && joueur.isCreative()
                && etat.getValue(HALF) == DoubleBlockHalf.UPPER) {
            BlockPos dessous = position.below();
            BlockState bas = niveau.getBlockState(dessous);
            if (bas.is(this) && bas.getValue(HALF) == DoubleBlockHalf.LOWER) {
                // UPDATE_SUPPRESS_DROPS removes the lower half without dropping an item, so a
                // creative break yields no loot.
                niveau.setBlock(dessous, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
            }
        }
        return super.playerWillDestroy(niveau, position, etat, joueur);
    }

    // Seule la moitié basse a une entité et un ticker.

    @Override
    public BlockEntity newBlockEntity(BlockPos position, BlockState etat) {
        // The upper half has no entity, which is why every lookup goes through base.
        return etat.getValue(HALF) == DoubleBlockHalf.LOWER ? new PompeBlockEntity(position, etat) : null;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level niveau, BlockState etat, BlockEntityType<T> type) {
        // The lower half uses the parent's server-only ticker; the upper half, having no entity,
        // gets none.
        return etat.getValue(HALF) == DoubleBlockHalf.LOWER
                ? super.getTicker(niveau, etat, type) : null;
    }
}
