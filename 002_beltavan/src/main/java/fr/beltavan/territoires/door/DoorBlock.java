/*
 * Defines the controller block of a multi-block door. Placement checks every cell the door type
 * covers, fills the other cells with door-part blocks and records each part's controller in
 * DoorData, and removal clears those parts and records again. A click calls toggle, which checks
 * nation membership, flips the block entity's open flag and start time, and schedules a tick every
 * two game ticks. Each tick calls update, which sets the OPEN property of every cell from the
 * animation progress, so shapes and collisions follow the animation.
 */
package fr.beltavan.territoires.door;

import com.mojang.serialization.MapCodec;

import fr.beltavan.territoires.event.ProtectionEvents;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.registry.ModRegistry;
import fr.beltavan.territoires.util.Tr;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * DoorBlock — bloc CONTRÔLEUR des portes cliquables. Il porte l'état de la
 * porte ; les autres cases sont des {@link DoorPartBlock} repérées dans
 * {@link DoorData}.
 *
 * Une porte ne se pose QUE là où le joueur peut agir ; dans l'Overworld, sur
 * un chunk appartenant à une nation, seuls ses membres peuvent l'ouvrir.
 */
public class DoorBlock extends HorizontalDirectionalBlock implements EntityBlock {

    /**
     * Set on the controller and on the part cells by update; when true the controller has no
     * outline and no collision.
     */
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;

    /**
     * Fixes the cell layout, animation length and motion; the codec rebuilds the block with this
     * same type.
     */
    public final DoorType type;

    /** Vrai pendant le démontage des cases compagnes par le contrôleur. */
    static boolean removing = false;

    private static final int STEP = 2;

    public DoorBlock(DoorType type, BlockBehaviour.Properties props) {
        super(props);
        this.type = type;
        // The default state faces north and is closed; placement replaces the facing with the
        // player's.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH)
                .setValue(OPEN, false));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        // The lambda captures this instance's type, so decoded properties produce a block of the
        // same door type.
        return simpleCodec(p -> new DoorBlock(type, p));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<net.minecraft.world.level.block.Block, BlockState> b) {
        // Both properties must be registered here, or the setValue calls in the constructor and in
        // placement would fail.
        b.add(FACING, OPEN);
    }

    // Rendu entièrement par le BlockEntityRenderer.
    @Override
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.ENTITYBLOCK_ANIMATED; }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DoorBlockEntity(pos, state);
    }

    /** Panneau quand fermé, passage libre sinon. */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // An open controller has an empty outline; a closed one uses the panel for its facing.
        return state.getValue(OPEN) ? Shapes.empty()
                : DoorShapes.panel(state.getValue(FACING));
    }

    /** Collision alignée sur le panneau fermé. */
    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // Same rule as getShape, so entities pass through a cell exactly when update has marked it
        // open.
        return state.getValue(OPEN) ? Shapes.empty()
                : DoorShapes.panel(state.getValue(FACING));
    }

    /** Toutes les cases de la porte, placées autour du contrôleur. */
    public static List<BlockPos> cells(DoorType t, BlockPos ctrl, Direction facing) {
        // Columns run from type.left() to type.right() along the facing's clockwise side, and rows
        // run from 0 to height-1. The list therefore holds width*height positions, ctrl included
        // at column 0, row 0. For example, GARAGE (3 by 4) facing north gives x offsets -1..1
        // eastward and y offsets 0..3, twelve cells.
        Direction right = facing.getClockWise();
        List<BlockPos> out = new ArrayList<>();
        for (int i = t.left(); i <= t.right(); i++)
            for (int j = 0; j < t.height; j++)
                out.add(ctrl.relative(right, i).above(j));
        return out;
    }

    // --------- Placement ----------

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        Direction facing = ctx.getHorizontalDirection();
        Level level = ctx.getLevel();
        // Returning null cancels placement. Every cell, the clicked one included, must pass the
        // territory check. Only the other cells must be replaceable and in world bounds, since the
        // clicked cell receives the controller itself.
        for (BlockPos c : cells(type, ctx.getClickedPos(), facing)) {
            if (!ProtectionEvents.canAct(ctx.getPlayer(), level, c)) {
                if (ctx.getPlayer() != null)
                    ctx.getPlayer().displayClientMessage(Tr.c("Cette porte d\u00e9borderait sur un territoire qui n'est pas le v\u00f4tre.").withStyle(net.minecraft.ChatFormatting.RED), true);
                return null;
            }
            if (!c.equals(ctx.getClickedPos()) && (!level.getBlockState(c).canBeReplaced() || !level.isInWorldBounds(c))) {
                if (ctx.getPlayer() != null && !level.isClientSide)
                    ctx.getPlayer().displayClientMessage(Tr.c(Tr.f("Pas assez de place : cette porte fait %s blocs de large sur %s de haut (le bloc vis\u00e9 est le bas du milieu).", type.width, type.height)).withStyle(net.minecraft.ChatFormatting.RED), true);
                return null;
            }
        }
        // The facing comes from the player's horizontal look, the same value used to check the
        // cells; setPlacedBy recomputes the same cells from it.
        return defaultBlockState().setValue(FACING, facing);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Part blocks and DoorData are written only on the server; clients receive the parts
        // through the UPDATE_ALL block changes.
        if (!(level instanceof ServerLevel sl)) return;
        Direction facing = state.getValue(FACING);
        DoorData data = DoorData.get(sl);
        for (BlockPos c : cells(type, pos, facing)) {
            if (c.equals(pos)) continue;
            int i = lateral(pos, c, facing);
            // SIDE marks the outer columns: 1 for the leftmost, 2 for the rightmost and 0 for
            // inner columns, on every row. For example, GARAGE columns -1, 0 and 1 get 1, 0 and 2.
            int side = (i == type.left() ? 1 : i == type.right() ? 2 : 0);
            level.setBlock(c, ModRegistry.DOOR_PART.get().defaultBlockState()
                    .setValue(DoorPartBlock.FACING, facing)
                    .setValue(DoorPartBlock.SIDE, side), Block.UPDATE_ALL);
            // Keys the part's packed position to the controller's packed position; onRemove
            // deletes the same keys.
            data.put(c.asLong(), pos.asLong());
        }
    }

    /** Position latérale (en blocs, côté droit positif) de c par rapport au contrôleur. */
    static int lateral(BlockPos ctrl, BlockPos c, Direction facing) {
        Direction r = facing.getClockWise();
        // Projects the offset onto the facing's clockwise direction, giving the column index used
        // by cells. Facing north that direction is east (step x 1, z 0), so a cell at ctrl.x+2
        // gives 2. Facing south it is west (step x -1), so the same cell gives -2.
        return (c.getX() - ctrl.getX()) * r.getStepX() + (c.getZ() - ctrl.getZ()) * r.getStepZ();
    }

    // --------- Démontage ----------

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Runs only when the block is really replaced, not when only OPEN or FACING changes, and
        // only on the server, where DoorData lives.
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel sl) {
            boolean was = removing;
            // The previous value is restored rather than cleared, so in a nested removal the flag
            // stays set until the outermost one ends. The finally block resets it even if a
            // setBlock throws.
            removing = true;
            try {
                DoorData data = DoorData.get(sl);
                // Oublie chaque case compagne et retire les pièces encore en place.
                for (BlockPos c : cells(type, pos, state.getValue(FACING))) {
                    if (c.equals(pos)) continue;
                    data.remove(c.asLong());
                    // Only cells still holding a part are cleared, so a block that has since
                    // replaced a part is left in place.
                    if (level.getBlockState(c).getBlock() instanceof DoorPartBlock)
                        level.setBlock(c, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
            } finally {
                removing = was;
            }
        }
        // Called last, so the super call removes the block entity only after the parts are
        // cleared.
        super.onRemove(state, level, pos, newState, moved);
    }

    // --------- Interaction (clic) ----------

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client only reports success; the door state changes on the server and reaches
        // clients through sync and the OPEN block updates.
        if (level instanceof ServerLevel sl) toggle(sl, pos, player);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** Ouvre/ferme la porte. Sans joueur, aucun contrôle de territoire. */
    public static void toggle(ServerLevel level, BlockPos ctrl, Player player) {
        // Returns silently unless ctrl holds a door block entity whose block is a DoorBlock.
        if (!(level.getBlockEntity(ctrl) instanceof DoorBlockEntity be)
                || !(be.getBlockState().getBlock() instanceof DoorBlock block)) return;
        // Players with permission level 2 or more skip the check. The owning nation is looked up
        // from the controller's chunk and only in the Overworld, so in other dimensions anyone may
        // open the door.
        if (player != null && !player.hasPermissions(2)) {
            // Sur un chunk possédé par une nation, seuls ses membres ouvrent la porte.
            NationData d = NationData.get(level.getServer());
            Nation owner = level.dimension() == Level.OVERWORLD
                    ? d.ownerAt(new ChunkPos(ctrl)) : null;
            if (owner != null && !owner.isMember(player.getUUID())) {
                player.displayClientMessage(Tr.c(Tr.f("Porte de %s : vous ne pouvez pas l'ouvrir.",
                        owner.officialName()))
                        .withStyle(net.minecraft.ChatFormatting.RED), true);
                return;
            }
        }
        long now = level.getGameTime();
        // Clicks during an animation are ignored, so open and start change only after the previous
        // motion has run its full ticks.
        if (be.moving(now)) return;
        be.open = !be.open;
        // With start set to now, progress begins at 0 when opening and at 1 when closing.
        be.start = now;
        be.sync();
        // The cells get the starting progress at once; tick then repeats this every two ticks
        // until moving turns false.
        update(level, ctrl, be.getBlockState(), block.type, be.progress(now));
        level.scheduleTick(ctrl, block, 2);
        // The sound depends on the motion. SLIDE1 and SLIDE2 both fall to default, where types
        // wider than 10 blocks get the lower pitch.
        switch (block.type.motion) {
            case SWING -> level.playSound(null, ctrl,
                    be.open ? SoundEvents.IRON_DOOR_OPEN : SoundEvents.IRON_DOOR_CLOSE,
                    SoundSource.BLOCKS, 1.2f, block.type == DoorType.PORTE_BUNKER ? 0.45f : 0.6f);
            case LIFT -> {
                level.playSound(null, ctrl, SoundEvents.PISTON_EXTEND, SoundSource.BLOCKS, 0.8f, 1.1f);
                level.playSound(null, ctrl, net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.BLOCKS, 0.5f, 1.4f);
            }
            case SINK -> {
                level.playSound(null, ctrl,
                        be.open ? SoundEvents.PISTON_CONTRACT : SoundEvents.PISTON_EXTEND,
                        SoundSource.BLOCKS, 1.2f, 0.5f);
                level.playSound(null, ctrl, net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.BLOCKS, 0.6f, 0.9f);
            }
            default -> {
                // Portes coulissantes : vérins + roulement des rails.
                float pitch = block.type.width > 10 ? 0.5f : 0.7f;
                level.playSound(null, ctrl,
                        be.open ? SoundEvents.PISTON_EXTEND : SoundEvents.PISTON_CONTRACT,
                        SoundSource.BLOCKS, 1.2f, pitch);
                level.playSound(null, ctrl, SoundEvents.MINECART_RIDING, SoundSource.BLOCKS, 0.6f, 0.5f);
            }
        }
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (!(level.getBlockEntity(pos) instanceof DoorBlockEntity be)) return;
        long now = level.getGameTime();
        // Each tick reapplies the cell states and schedules the next tick while the door is
        // moving. When the animation ends with the door open, one low clang marks the end of the
        // opening.
        update(level, pos, state, type, be.progress(now));
        if (be.moving(now)) level.scheduleTick(pos, this, 2);
        else if (be.open) // fin d'ouverture
            level.playSound(null, pos, SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS, 1.0f, 0.5f);
    }

    /** Met à jour l'état OPEN de chaque case selon la progression p de l'animation. */
    static void update(ServerLevel level, BlockPos ctrl, BlockState ctrlState, DoorType type, float p) {
        Direction facing = ctrlState.getValue(FACING);
        // center is the middle column offset: 0 for GARAGE (columns -1..1) and -0.5 for ATELIER
        // (-4..3). gap is half the opened width, growing from 0 to width/2 as p goes from 0 to 1.
        double center = (type.left() + type.right()) / 2.0;
        double gap = type.width / 2.0 * p;
        for (BlockPos c : cells(type, ctrl, facing)) {
            // k counts columns from the left edge, 0 to width-1.
            int k = lateral(ctrl, c, facing) - type.left();
            // SWING and SINK switch every cell at once, at p 0.55 and 0.8. LIFT opens all but the
            // leftmost column (k = 0) from p 0.6, and that column stays closed. SLIDE1 opens from
            // the right edge leftward: for width 6 at p 0.5 the threshold is 2.95, so columns 3 to
            // 5 are open.
            boolean open = switch (type.motion) {
                case SWING -> p >= 0.55f;
                case LIFT -> k > 0 && p >= 0.6f;
                case SINK -> p >= 0.8f;
                case SLIDE1 -> p >= 0.999f || k >= type.width * (1f - p) - 0.05;
                // SLIDE2 opens from the middle outward: a column opens once its distance from
                // center plus 0.5 fits within gap. For GARAGE the middle column opens at p ≥ 0.3
                // and the outer columns at p ≥ about 0.967. The 0.05 margins and the p ≥ 0.999
                // case make every cell open at the end.
                default -> p >= 0.999f || Math.abs(lateral(ctrl, c, facing) - center) + 0.5 <= gap + 0.05;
            };
            BlockState s = level.getBlockState(c);
            // Cells without an OPEN property, such as ones whose part is gone, are skipped.
            // Writing only on change, with UPDATE_CLIENTS, avoids resending unchanged states and
            // neighbour updates every two ticks.
            if (s.hasProperty(OPEN) && s.getValue(OPEN) != open)
                level.setBlock(c, s.setValue(OPEN, open), Block.UPDATE_CLIENTS);
        }
    }
}
