package fr.beltavan.territoires.registry;

import com.mojang.serialization.MapCodec;

import fr.beltavan.territoires.client.FlagScreen;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Drapeau (sur son mât), drapeau mural ou étendard : la toile est dessinée par le rendu du
 * {@link FlagBlockEntity}. Clic droit : choix du drapeau et de la taille ; l'étendard se
 * ramasse en s'accroupissant.
 */
public class FlagBlock extends BaseEntityBlock {

    /**
     * FACING is horizontal only, so MURAL's four entries cover every state.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    private static final VoxelShape MAT = Block.box(6, 0, 6, 10, 16, 10);
    private static final VoxelShape HAMPE = Block.box(7, 0, 7, 9, 16, 9);
    /** Drapeau mural : plaque contre le mur, derrière la face avant. */
    private static final Map<Direction, VoxelShape> MURAL = Map.of(
            Direction.NORTH, Block.box(0, 0, 14, 16, 16, 16),
            Direction.SOUTH, Block.box(0, 0, 0, 16, 16, 2),
            Direction.EAST, Block.box(0, 0, 0, 2, 16, 16),
            Direction.WEST, Block.box(14, 0, 0, 16, 16, 16));

    /** Plaqué contre un mur, sans mât. */
    public final boolean wall;
    /** Étendard portatif : hampe dessinée par le rendu, état porté par l'objet. */
    public final boolean standard;

    public FlagBlock(BlockBehaviour.Properties props, boolean wall) {
        // This constructor can only make kind 0 or 1; an étendard needs the int constructor.
        this(props, wall ? 1 : 0);
    }

    /** kind : 0 = drapeau, 1 = drapeau mural, 2 = étendard. */
    public FlagBlock(BlockBehaviour.Properties props, int kind) {
        super(props);
        // Any kind other than 1 or 2 leaves both flags false and behaves as a plain flag.
        this.wall = kind == 1;
        this.standard = kind == 2;
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        // The kind is rebuilt from the two flags, so a codec-made block keeps the same kind as
        // this one.
        return simpleCodec(p -> new FlagBlock(p, standard ? 2 : wall ? 1 : 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING);
    }

    /** Le mât (modèle du bloc) reste visible ; la hampe de l'étendard est dessinée avec la toile. */
    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // INVISIBLE skips the block model entirely; the block entity renderer draws the hampe
        // along with the cloth.
        return standard ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // Units are sixteenths of a block: MAT is a 4×4 column and HAMPE a 2×2 one, both full
        // height.
        return wall ? MURAL.get(state.getValue(FACING)) : standard ? HAMPE : MAT;
    }

    /** Mural : face cliquée d'un mur ; sinon, tourné vers le joueur. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        Direction face = ctx.getClickedFace();
        // Non-wall flags, and wall flags clicked on a floor or ceiling, face the player. FACING
        // stays horizontal, so the MURAL lookup always finds a shape.
        return defaultBlockState().setValue(FACING, wall && face.getAxis().isHorizontal() ? face
                : ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FlagBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the server ticks the flag; the client gets no ticker.
        return level.isClientSide() ? null
                : createTickerHelper(type, ModRegistry.FLAG_BE.get(), FlagBlockEntity::serverTick);
    }

    /** Drapeau posé : il flotte aux couleurs de la nation du poseur (l'étendard suit son objet). */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The ServerPlayer test keeps this server side. The étendard is skipped because its state
        // comes from its item.
        if (!standard && placer instanceof ServerPlayer sp && level.getBlockEntity(pos) instanceof FlagBlockEntity be) {
            Nation n = NationData.get(sp.getServer()).ofPlayer(sp.getUUID());
            // A placer with no nation passes a null id.
            be.apply(n == null ? null : n.id, "", 1);
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Without the flag's block entity, the click passes to other handlers.
        if (!(level.getBlockEntity(pos) instanceof FlagBlockEntity be)) return InteractionResult.PASS;
        // Crouching on an étendard picks it up, and only the server does it. Other clicks open the
        // screen only on the client, while the server just reports success.
        if (standard && player.isShiftKeyDown()) {
            if (player instanceof ServerPlayer sp) be.pickUp(sp);
        } else if (level.isClientSide) {
            FlagScreen.open(be);
        }
        // On the client this is SUCCESS, so the hand swings. On the server it is CONSUME.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
