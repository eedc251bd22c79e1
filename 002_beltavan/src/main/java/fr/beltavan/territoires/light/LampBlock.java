package fr.beltavan.territoires.light;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Bloc lampe orientable, qu'un clic droit allume ou éteint. Une lampe sur pied se tourne
 * horizontalement ; les autres se fixent sur la face cliquée (sol, plafond ou mur).
 */
public class LampBlock extends Block {

    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    /** true = lampe sur pied, tournée horizontalement ; false = fixée à la face cliquée. */
    private final boolean standing;
    /** Une forme par orientation, calculée une fois à la construction. */
    private final Map<Direction, VoxelShape> shapes = new EnumMap<>(Direction.class);

    public LampBlock(BlockBehaviour.Properties properties, boolean standing, int light, double... box) {
        // Light is emitted only while LIT is true. An unlit lamp gives level 0.
        super(properties.lightLevel(state -> state.getValue(LIT) ? light : 0));
        this.standing = standing;
        // New lamps start lit. The default FACING is the direction whose shape needs no wall or
        // ceiling transform.
        registerDefaultState(stateDefinition.any().setValue(FACING, standing ? Direction.NORTH : Direction.DOWN)
                .setValue(LIT, true));
        // All six directions are precomputed, even the ones a standing lamp never takes.
        for (Direction d : Direction.values()) shapes.put(d, rotate(box, d));
    }

    public boolean standing() {
        return standing;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING, LIT);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        if (standing) {
            // The opposite of the player's facing turns the lamp toward the player.
            return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
        }
        // Sol, plafond ou mur : orientée selon la face cliquée.
        return defaultBlockState().setValue(FACING, ctx.getClickedFace());
    }

    /** Clic droit : bascule l'état allumé / éteint. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (!level.isClientSide()) {
            level.setBlock(pos, state.cycle(LIT), Block.UPDATE_ALL);
            level.playSound(null, pos, SoundEvents.STONE_BUTTON_CLICK_ON, SoundSource.BLOCKS,
                    0.4F, state.getValue(LIT) ? 0.7F : 0.9F);
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return shapes.get(state.getValue(FACING));
    }

    // --- Orientation des boîtes ---------------------------------------------------

    /** Transforme un point du modèle (coordonnées 0 à 16) selon l'orientation de la lampe. */
    static double[] point(double x, double y, double z, boolean standing, Direction d) {
        double[] pt = new double[] {x, y, z};
        // Example for a wall facing NORTH: the point (4,2,6) becomes (4,6,14).
        if (!standing) pt = switch (d) {
            case DOWN -> new double[] {x, 16 - y, 16 - z};      // plafond : miroir Y et Z
            case UP -> new double[] {x, y, z};                  // sol : identité
            default -> new double[] {x, z, 16 - y};             // mur : Z devient 16 - Y
        };
        // Rotation horizontale : sur pied, ou fixée à un mur.
        Direction horizontal = standing ? d : (d.getAxis().isHorizontal() ? d : Direction.NORTH);
        // Floor and ceiling lamps skip horizontal rotation, so the NORTH fallback above is never
        // applied to them.
        if (standing || d.getAxis().isHorizontal()) {
            double px = pt[0], pz = pt[2];
            pt = switch (horizontal) {
                case SOUTH -> new double[] {16 - px, pt[1], 16 - pz};
                // Example for EAST: the point (2,6,14) becomes (2,6,2), turning the north side
                // toward the east.
                case EAST -> new double[] {16 - pz, pt[1], px};
                case WEST -> new double[] {pz, pt[1], 16 - px};
                default -> pt;   // NORTH
            };
        }
        return pt;
    }

    /**
     * b holds two corners {x1,y1,z1,x2,y2,z2} in 0–16 model units. Fewer than six values throws.
     */
    private VoxelShape rotate(double[] b, Direction d) {
        double[] p1 = point(b[0], b[1], b[2], standing, d);
        double[] p2 = point(b[3], b[4], b[5], standing, d);
        // Transforms can swap corners. On the ceiling, (5,0,5) becomes (5,16,11) and (11,10,11)
        // becomes (11,6,5), so min and max rebuild a valid box before scaling to 0–1.
        return Shapes.box(Math.min(p1[0], p2[0]) / 16, Math.min(p1[1], p2[1]) / 16, Math.min(p1[2], p2[2]) / 16,
                Math.max(p1[0], p2[0]) / 16, Math.max(p1[1], p2[1]) / 16, Math.max(p1[2], p2[2]) / 16);
    }

    /** Angles de rotation {x, y} du modèle, depuis le nord par défaut. */
    public static int[] rotation(boolean standing, Direction d) {
        int y = switch (d) {
            case SOUTH -> 180;
            case EAST -> 90;
            case WEST -> 270;
            default -> 0;
        };
        if (standing) return new int[] {0, y};
        return switch (d) {
            // These angles match point(): x=180 mirrors Y and Z, and x=90 maps (x,y,z) to
            // (x,z,16-y).
            case DOWN -> new int[] {180, 0}; // plafond : retournée
            case UP -> new int[] {0, 0};     // sol : identité
            default -> new int[] {90, y};    // mur : basculée, tournée horizontalement
        };
    }
}
