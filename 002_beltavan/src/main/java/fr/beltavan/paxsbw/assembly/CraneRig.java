package fr.beltavan.paxsbw.assembly;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Pont roulant du chantier, décomposé en pièces de rendu. */
final class CraneRig {
    private CraneRig() {}

    enum Group { STATIC, BRIDGE, TROLLEY, HOOK, CHAIN, CARGO }

    /** Pièce du rendu de montage. {@code lod} : 0 = toujours, 1 = détail (retiré en
     * version allégée), 2 = silhouette (uniquement en version allégée). */
    record Piece(Group group, BlockState block, double d, double y, double l,
                 float sd, float sy, float sl, float tilt, int lod) {
        /**
         * The short form gives lod 0, a piece kept in both the full and light versions.
         */
        Piece(Group group, BlockState block, double d, double y, double l,
              float sd, float sy, float sl, float tilt) {
            this(group, block, d, y, l, sd, sy, sl, tilt, 0);
        }
        /** Copie marquée comme détail (lod 1). */
        Piece full() { return new Piece(group, block, d, y, l, sd, sy, sl, tilt, 1); }
        /** Copie marquée comme silhouette allégée (lod 2). */
        Piece light() { return new Piece(group, block, d, y, l, sd, sy, sl, tilt, 2); }
        /**
         * Only lod 1 is detail; silhouette pieces (lod 2) return false.
         */
        boolean detail() { return lod == 1; }
    }

    // Matériaux de la charpente.
    static final BlockState STEEL = Blocks.GRAY_CONCRETE.defaultBlockState();
    static final BlockState STEEL_LIGHT = Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState();
    static final BlockState BASE = Blocks.POLISHED_DEEPSLATE.defaultBlockState();
    static final BlockState BOLT = Blocks.IRON_BLOCK.defaultBlockState();
    static final BlockState RAIL = Blocks.POLISHED_BLACKSTONE.defaultBlockState();
    static final BlockState YELLOW = Blocks.YELLOW_CONCRETE.defaultBlockState();
    static final BlockState BLACK = Blocks.BLACK_CONCRETE.defaultBlockState();
    static final BlockState MOTOR = Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState();
    static final BlockState CHAIN = Blocks.CHAIN.defaultBlockState();
    static final BlockState CARGO_BODY = Blocks.IRON_BLOCK.defaultBlockState();
    static final BlockState LAMP =
            Blocks.REDSTONE_LAMP.defaultBlockState().setValue(RedstoneLampBlock.LIT, true);

    /**
     * The pillar axis follows the world axis that l maps to, so the drum's grain runs along its
     * long 0.80 side.
     */
    static BlockState drum(boolean lateralIsX) {
        return Blocks.POLISHED_BASALT.defaultBlockState()
                .setValue(RotatedPillarBlock.AXIS, lateralIsX ? Direction.Axis.X : Direction.Axis.Z);
    }

    // ---- Géométrie -------------------------------------------------------------
    /** Dessus des rails des chemins de roulement. */
    static double railTop(double top) { return top + 0.58; }

    /** Sous-face du pont roulant. */
    static double bridgeUnderside(double top) { return top + 0.78; }

    /**
     * @param depth   longueur des chemins de roulement (axe d)
     * @param width   portée du pont, perpendiculaire (axe l)
     * @param top     hauteur de la couronne des chemins
     * @param light   version allégée : garde la silhouette, retire les détails
     */
    static List<Piece> build(double depth, double width, double top,
                             boolean lateralIsX, boolean light) {
        List<Piece> p = new ArrayList<>();
        // Positions latérales des deux chemins de roulement.
        double lA = 0.05, lB = width - 0.55;
        // Poteaux aux deux extrémités ; un poteau central si la longueur dépasse 12.
        List<Double> cols = new ArrayList<>(List.of(0.05, depth - 0.55));
        // End columns are 0.50 wide and sit 0.05 in from each end. The middle one, added only when
        // depth is strictly above 12, is centred: depth 16 gives d = 7.75.
        if (depth > 12) cols.add(depth / 2 - 0.25);
        for (double l0 : new double[]{lA, lB}) {
            for (double d0 : cols) {
                p.add(new Piece(Group.STATIC, BASE, d0 - 0.15, 0, l0 - 0.15, 0.80f, 0.12f, 0.80f, 0).full()); // semelle
                p.add(new Piece(Group.STATIC, BOLT, d0 - 0.08, 0.12, l0 - 0.08, 0.10f, 0.06f, 0.10f, 0).full()); // écrous
                p.add(new Piece(Group.STATIC, BOLT, d0 + 0.48, 0.12, l0 + 0.48, 0.10f, 0.06f, 0.10f, 0).full());
                // Uprights start on the 0.12-thick sole plate, so a height of top - 0.12 brings
                // them exactly to top.
                float h = (float) (top - 0.12);
                p.add(new Piece(Group.STATIC, STEEL_LIGHT, d0, 0.12, l0, 0.08f, h, 0.50f, 0).full()); // longeron
                p.add(new Piece(Group.STATIC, STEEL_LIGHT, d0 + 0.42, 0.12, l0, 0.08f, h, 0.50f, 0).full());
                p.add(new Piece(Group.STATIC, STEEL, d0 + 0.08, 0.12, l0 + 0.19, 0.34f, h, 0.12f, 0).full()); // entretoise
                // In the light version this single solid 0.50 leg from the ground to top replaces
                // the sole, nuts, uprights, brace and ledge.
                p.add(new Piece(Group.STATIC, STEEL, d0, 0.0, l0, 0.50f, (float) top, 0.50f, 0).light()); // jambe
                p.add(new Piece(Group.STATIC, STEEL, d0 - 0.10, top - 0.25, l0 - 0.05, 0.70f, 0.25f, 0.60f, 0).full()); // ressaut sous couronne
            }
            // Couronne longitudinale et rail.
            float len = (float) depth;
            p.add(new Piece(Group.STATIC, STEEL_LIGHT, 0, top, l0, len, 0.07f, 0.50f, 0).full());
            p.add(new Piece(Group.STATIC, STEEL, 0, top + 0.07, l0 + 0.19, len, 0.36f, 0.12f, 0).full());
            p.add(new Piece(Group.STATIC, STEEL_LIGHT, 0, top + 0.43, l0, len, 0.07f, 0.50f, 0).full());
            // The light crown is one 0.50 block, matching the full crown's 0.07 + 0.36 + 0.07
            // stack.
            p.add(new Piece(Group.STATIC, STEEL, 0, top, l0, len, 0.50f, 0.50f, 0).light());
            // The rail has lod 0 and stays in both versions. It is centred on the 0.50 runway
            // (0.19 + 0.06 = 0.25) and sits on the crown at top + 0.5, giving railTop = top +
            // 0.58.
            p.add(new Piece(Group.STATIC, RAIL, 0, top + 0.5, l0 + 0.19, len, 0.08f, 0.12f, 0));
            // Lisse intermédiaire entre les poteaux.
            p.add(new Piece(Group.STATIC, STEEL, 0.55, top * 0.45, l0 + 0.17, (float) (depth - 1.1), 0.16f, 0.16f, 0).full());
            // Jambes de force d'extrémité, inclinées à 45°.
            float brace = (float) Math.sqrt(2) * 0.9f;
            // A length of √2 × 0.9 ≈ 1.27 at 45° covers 0.9 along d and 0.9 vertically, from top -
            // 0.9 up to the crown.
            p.add(new Piece(Group.STATIC, STEEL, 0.5, top - 0.9, l0 + 0.19, brace, 0.12f, 0.12f, 45).full()); // ╱
            p.add(new Piece(Group.STATIC, STEEL, depth - 0.5 - 0.9, top, l0 + 0.19, brace, 0.12f, 0.12f, -45).full()); // ╲
        }

        // Pont roulant mobile.
        double rt = railTop(top);
        double under = bridgeUnderside(top); // sous-face du pont roulant
        // Sommiers d'extrémité et galets sur chaque chemin de roulement.
        for (double l0 : new double[]{lA - 0.10, lB - 0.10}) {
            // The end carriage spans d from -0.80 to 0.80, centred on 0. It is 0.70 wide from lA -
            // 0.10, overhanging the 0.50 runway by 0.10 on each side.
            p.add(new Piece(Group.BRIDGE, YELLOW, -0.80, rt + 0.12, l0, 1.60f, 0.40f, 0.70f, 0));
            p.add(new Piece(Group.BRIDGE, BLACK, -0.86, rt + 0.12, l0, 0.06f, 0.40f, 0.70f, 0).full()); // joues
            p.add(new Piece(Group.BRIDGE, BLACK, 0.80, rt + 0.12, l0, 0.06f, 0.40f, 0.70f, 0).full());
            for (double dw : new double[]{-0.60, 0.30}) {
                p.add(new Piece(Group.BRIDGE, BLACK, dw, rt - 0.02, l0 - 0.04, 0.32f, 0.30f, 0.08f, 0).full());
                p.add(new Piece(Group.BRIDGE, BLACK, dw, rt - 0.02, l0 + 0.66, 0.32f, 0.30f, 0.08f, 0).full());
            }
        }
        // Deux poutres du pont, avec semelle supérieure.
        float span = (float) (width - 0.6);
        for (double d0 : new double[]{-0.50, 0.15}) {
            // The span of width - 0.6 starts at l 0.30 and ends at width - 0.30.
            p.add(new Piece(Group.BRIDGE, YELLOW, d0, under, 0.30, 0.35f, 0.55f, span, 0));
            p.add(new Piece(Group.BRIDGE, STEEL, d0 - 0.03, under + 0.55, 0.30, 0.41f, 0.05f, span, 0).full());
        }
        // Moteur de translation du pont.
        p.add(new Piece(Group.BRIDGE, MOTOR, -0.30, rt + 0.52, lA, 0.60f, 0.30f, 0.40f, 0).full());
        // 0.60 is the 0.55 beam plus its 0.05 top flange, so the trolley sits on the beams.
        double ct = under + 0.60;                                   // chariot : posé sur les poutres
        // ---- Trolley -------------------------------------------------------------
        p.add(new Piece(Group.TROLLEY, STEEL, -0.55, ct, -0.55, 1.10f, 0.14f, 1.10f, 0));
        p.add(new Piece(Group.TROLLEY, drum(lateralIsX), -0.25, ct + 0.14, -0.40, 0.50f, 0.50f, 0.80f, 0));
        p.add(new Piece(Group.TROLLEY, MOTOR, -0.50, ct + 0.14, 0.25, 0.40f, 0.35f, 0.25f, 0).full());
        // Pupitre de commande et lampe-témoin au-dessus.
        p.add(new Piece(Group.TROLLEY, YELLOW, 0.30, ct + 0.14, -0.50, 0.20f, 0.25f, 1.00f, 0).full());
        // Set at 0.14 plate + 0.50 drum, so the lamp rests on top of the drum.
        p.add(new Piece(Group.TROLLEY, LAMP, -0.10, ct + 0.64, -0.10, 0.20f, 0.20f, 0.20f, 0));
        // ---- Moufle ----------------------------------------------------------------
        p.add(new Piece(Group.HOOK, YELLOW, -0.18, 0.42, -0.25, 0.36f, 0.40f, 0.50f, 0));       // corps
        p.add(new Piece(Group.HOOK, BLACK, -0.18, 0.42, -0.30, 0.36f, 0.40f, 0.05f, 0).full()); // avant
        p.add(new Piece(Group.HOOK, BLACK, -0.18, 0.42, 0.25, 0.36f, 0.40f, 0.05f, 0).full()); // arrière
        p.add(new Piece(Group.HOOK, STEEL, -0.05, 0.17, -0.05, 0.10f, 0.25f, 0.10f, 0));       // manille
        p.add(new Piece(Group.HOOK, STEEL, -0.05, 0.08, -0.05, 0.10f, 0.09f, 0.30f, 0).full()); // bas
        p.add(new Piece(Group.HOOK, STEEL, -0.05, 0.08, 0.17, 0.10f, 0.20f, 0.08f, 0).full());
        // ---- Cargaison suspendue ----------------------------------------------------
        p.add(new Piece(Group.CARGO, STEEL, -0.08, -0.12, -0.04, 0.16f, 0.12f, 0.08f, 0).full()); // manille de manutention
        // The body spans y from -0.62 to -0.12, directly under the handling shackle at -0.12 to 0.
        p.add(new Piece(Group.CARGO, CARGO_BODY, -0.45, -0.62, -0.45, 0.90f, 0.50f, 0.90f, 0));
        p.add(new Piece(Group.CARGO, YELLOW, -0.47, -0.32, -0.47, 0.94f, 0.06f, 0.94f, 0).full()); // ceinture
        // Chaîne.
        p.add(new Piece(Group.CHAIN, CHAIN, -0.50, 0.0, -0.65, 1.0f, 1.0f, 1.0f, 0));
        p.add(new Piece(Group.CHAIN, CHAIN, -0.50, 0.0, -0.35, 1.0f, 1.0f, 1.0f, 0));
        // Ne garde que les pièces du niveau de détail demandé.
        final int skip = light ? 1 : 2;
        p.removeIf(x -> x.lod() == skip);
        return p;
    }

}
