/*
 * Defines the single-block fuel pump, whose state holds a horizontal FACING and a PISTOLET flag
 * for whether the nozzle is hooked. Interactions, comparator reads and the ticker all go to the
 * PompeBlockEntity found at base(state, position), which here is the clicked block itself. The
 * overridable hooks base and debit let a subclass move the entity to another block and change the
 * flow rate. Right clicks run server-side and are passed to PompesCarburant.clicObjet or
 * PompesCarburant.clic. The comparator output scales the tank fill to the 0–15 range.
 */
package fr.beltavan.territoires.pompe;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Pompe à carburant : une cuve et un pistolet qu'on décroche et raccroche d'un clic droit.
 * L'état PISTOLET indique si le pistolet est accroché à la pompe.
 */
public class PompeBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * True means the nozzle hangs on the pump; false means a player has taken it.
     */
    public static final BooleanProperty PISTOLET = BooleanProperty.create("pistolet");
    /**
     * A 14 by 14 pixel footprint, 13 pixels tall, inset one pixel on each side.
     */
    private static final VoxelShape FORME = Block.box(1, 0, 1, 15, 13, 15);

    public PompeBlock(BlockBehaviour.Properties proprietes) {
        super(proprietes);
        // A newly placed pump faces south with its nozzle hooked until placement sets FACING.
        registerDefaultState(defaultBlockState()
                .setValue(FACING, Direction.SOUTH)
                .setValue(PISTOLET, true));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        // simpleCodec rebuilds the block from its Properties alone.
        return simpleCodec(PompeBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> constructeur) {
        // Both properties must be declared here, or setValue on them in the constructor would
        // fail.
        constructeur.add(FACING, PISTOLET);
    }

    /** Débit de transfert de cette pompe. */
    public int debit() {
        // A single configured value shared by every pump of this class; the station variant
        // overrides it.
        return PompesCarburant.debitCampagne;
    }

    /** Position du bloc qui porte l'entité et la cuve. */
    public BlockPos base(BlockState etat, BlockPos position) {
        // A one-block pump carries its own entity, so the clicked position is the base.
        return position;
    }

    @Override
    protected RenderShape getRenderShape(BlockState etat) {
        // MODEL is needed because BaseEntityBlock otherwise renders nothing for the block.
        return RenderShape.MODEL;
    }

    @Override
    protected VoxelShape getShape(BlockState etat, BlockGetter niveau, BlockPos position, CollisionContext contexte) {
        return FORME;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext contexte) {
        // The pump faces the player: a player looking north places a pump facing south. PISTOLET
        // keeps its default of true.
        return defaultBlockState().setValue(FACING, contexte.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState etat, Rotation rotation) {
        return etat.setValue(FACING, rotation.rotate(etat.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState etat, Mirror miroir) {
        // The mirror is turned into the rotation matching the current FACING, so the flag is left
        // untouched.
        return etat.rotate(miroir.getRotation(etat.getValue(FACING)));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos position, BlockState etat) {
        return new PompeBlockEntity(position, etat);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level niveau, BlockState etat, BlockEntityType<T> type) {
        // No ticker on the client, so PompeBlockEntity.tick runs only on the server;
        // createTickerHelper yields null if the type is not PompesCarburant.TYPE.
        return niveau.isClientSide() ? null
                : createTickerHelper(type, PompesCarburant.TYPE, PompeBlockEntity::tick);
    }

    // --- interactions ---------------------------------------------------------------------------

    @Override
    protected ItemInteractionResult useItemOn(ItemStack tenu, BlockState etat, Level niveau,
                                              BlockPos position, Player joueur, InteractionHand main,
                                              BlockHitResult frappe) {
        if (niveau.isClientSide()) {
            // The client guesses the result: an empty hand falls through to useWithoutItem, and a
            // held item reports success so the arm swings.
            return tenu.isEmpty() ? ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION
                    : ItemInteractionResult.SUCCESS;
        }
        // Clicks are redirected to the block holding the entity.
        BlockPos cible = base(etat, position);
        // If no entity is there, or clicObjet declines the item, the default block interaction
        // runs instead.
        return niveau.getBlockEntity(cible) instanceof PompeBlockEntity pompe
                && PompesCarburant.clicObjet(pompe, joueur, main, tenu)
                ? ItemInteractionResult.SUCCESS : ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState etat, Level niveau, BlockPos position,
                                               Player joueur, BlockHitResult frappe) {
        if (niveau.isClientSide()) {
            // The client reports success without doing anything; the server does the work.
            return InteractionResult.SUCCESS;
        }
        if (niveau.getBlockEntity(base(etat, position)) instanceof PompeBlockEntity pompe) {
            PompesCarburant.clic(pompe, joueur);
        }
        // CONSUME is returned even when no entity is found, so the click is never passed on.
        return InteractionResult.CONSUME;
    }

    // --- niveau de la cuve lisible au comparateur -----------------------------------------------

    @Override
    protected boolean hasAnalogOutputSignal(BlockState etat) {
        // Enables comparator reading of the tank level.
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState etat, Level niveau, BlockPos position) {
        // The capacity check prevents a division by zero.
        if (niveau.getBlockEntity(base(etat, position)) instanceof PompeBlockEntity pompe
                && pompe.cuve.getCapacity() > 0) {
            // Rounding up gives at least 1 for any fuel: 1 of 8000 gives 1, 4000 of 8000 gives
            // ceil(7.5) = 8, and a full tank gives 15.
            return (int) Math.ceil(15.0 * pompe.cuve.getFluidAmount() / pompe.cuve.getCapacity());
        }
        return 0;
    }

}
