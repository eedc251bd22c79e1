package fr.beltavan.territoires.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import fr.beltavan.territoires.nation.Machine;
import fr.beltavan.territoires.registry.MachineBlock;
import fr.beltavan.territoires.registry.MachineBlockEntity;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;

import org.joml.Matrix4f;

/**
 * Rendu en jeu de l'écran des {@link MachineBlock machines} : un renderer de bloc-entité qui projette
 * du texte et quelques rectangles sur la face avant du bloc, à partir de l'état lu sur le
 * bloc-entité. La banque n'a pas d'écran.
 */
public class MachineScreenRenderer implements BlockEntityRenderer<MachineBlockEntity> {

    private static final float PX = 1 / 16f;
    private static final float S = 1 / 128f; // hauteur de police Minecraft (8 px) → en blocs

    private static final int CYAN = 0xFF50AAFF;   // libellés, en-têtes
    private static final int GREEN = 0xFF5AE678;  // neuf, jauges hautes, « CALCUL »
    private static final int AMBER = 0xFFFFB84A;  // usure modérée
    private static final int RED = 0xFFFF5A50;    // grillée, entrepôt plein
    private static final int DIM = 0xFF4A5A6E;    // hors ligne, messages d'attente, textes secondaires
    private static final int WHITE = 0xFFEBF2FA;  // valeurs principales
    private final Font font;

    public MachineScreenRenderer(BlockEntityRendererProvider.Context context) {
        font = context.getFont();
    }

    /** Rectangle d'écran {@code [minX, minY, maxX, maxY, z]} en pixels modèle (× {@link #PX}), sur la
     *  face avant horizontale, avec {@code z} en pixels à partir de la face (0 = face, < 0 = devant). */
    private static float[] screen(MachineBlock block) {
        return switch (block.type) {
            case CALCULATEUR -> new float[]{3, 2, 13, 15, 1};   // z = 1 px en retrait de la face
            case GRAVEUR -> new float[]{2, 6, 14, 13, 0};       // affleure la face
            default -> new float[]{2, 10, 14, 15, -1};          // entrepôt : 1 px devant la face
        };
    }

    @Override
    public void render(MachineBlockEntity machine, float partialTick, PoseStack pose, MultiBufferSource buffers,
                       int packedLight, int packedOverlay) {
        // Blocks that are not machines, and the bank, draw nothing.
        if (!(machine.getBlockState().getBlock() instanceof MachineBlock block) || block.type == Machine.Type.BANQUE) {
            return;
        }
        Direction facing = machine.getBlockState().getValue(HorizontalDirectionalBlock.FACING);
        float[] rect = screen(block);
        // Le repère local est recentré (cube 0→1 ramené à −0,5→0,5, contre 0→16 px dans le modèle) :
        // les formules convertissent donc leurs pixels modèle en blocs à l'aide d'un décalage de 8 px.
        float w = (rect[2] - rect[0]) * PX;
        float h = (rect[3] - rect[1]) * PX;
        // Vertical centre of the screen, in blocks, relative to the block centre. For the
        // calculator, (2 + 15) / 2 = 8.5 px, and 8.5/16 − 0.5 = 0.03125.
        float cy = ((rect[1] + rect[3]) / 2f) * PX - 0.5f;

        pose.pushPose();
        pose.translate(0.5, 0.5, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));
        // +Z local pointe vers l'extérieur de la face avant.
        // 0,0016 = marge contre le z-fighting.
        pose.translate(0, cy, 0.5 - rect[4] * PX + 0.0016);

        long now = System.currentTimeMillis();
        int light = 0xF000F0; // toujours pleine luminosité : l'écran "s'éclaire"

        if (!machine.owned) {
            text(pose, buffers, "HORS LIGNE", 0, DIM, light, 1f);
        } else {
            switch (block.type) {
                case CALCULATEUR -> calculator(machine, pose, buffers, w, h, now, light);
                case GRAVEUR -> engraver(machine, pose, buffers, w, h, now, light);
                default -> warehouse(machine, pose, buffers, w, h, light);
            }
        }
        pose.popPose();
    }

    /** Calculateur : message d'attente si aucune puce, sinon jauge de vie restante, basculant en
     *  « GRILLÉE » clignotant quand la puce est grillée ou épuisée. */
    private void calculator(MachineBlockEntity machine, PoseStack pose, MultiBufferSource buffers,
                            float w, float h, long now, int light) {
        if (machine.chipTier == 0) {
            text(pose, buffers, "AUCUNE PUCE", h * 0.12f, DIM, light, 1f);
            text(pose, buffers, "insérez une puce", -h * 0.18f, DIM, light, 0.75f);
            return;
        }
        long left = machine.chipLeftNow(now);
        if (machine.burnt || left <= 0) {
            // Toggles every 500 ms, a full blink cycle of one second.
            boolean blink = (now / 500) % 2 == 0;
            text(pose, buffers, "PUCE T" + machine.chipTier, h * 0.28f, RED, light, 0.8f);
            text(pose, buffers, "GRILLÉE", -h * 0.02f, blink ? RED : 0xFF8A3A30, light, 1.1f);
            bar(pose, buffers, w * 0.8f, -h * 0.32f, 0, RED, light);
            return;
        }
        // A max of zero or less counts as a full chip, which avoids dividing by zero. The min
        // keeps the fraction at 100 % or below.
        double frac = machine.chipMax <= 0 ? 1 : Math.min(1, (double) left / machine.chipMax);
        int barColor = frac > 0.5 ? GREEN : frac > 0.2 ? AMBER : RED;
        text(pose, buffers, "PUCE T" + machine.chipTier, h * 0.38f, CYAN, light, 0.8f);
        text(pose, buffers, "durée de vie", h * 0.24f, DIM, light, 0.6f);
        text(pose, buffers, duration(left), h * 0.08f, WHITE, light, 1.3f);
        bar(pose, buffers, w * 0.8f, -h * 0.08f, frac, barColor, light);
        text(pose, buffers, Math.round(frac * 100) + " %", -h * 0.20f, barColor, light, 0.7f);
        // The dot appears and disappears every 600 ms while the machine works.
        boolean calcul = machine.working && (now / 600) % 2 == 0;
        text(pose, buffers, machine.working ? (calcul ? "● CALCUL" : "  CALCUL") : "EN VEILLE",
                -h * 0.36f, machine.working ? GREEN : DIM, light, 0.7f);
    }

    /** Graveur : gravure en cours → barre + pourcentage + temps restant, « PRÊTE » clignotant quand
     *  c'est fini, message d'attente sinon. */
    private void engraver(MachineBlockEntity machine, PoseStack pose, MultiBufferSource buffers,
                          float w, float h, long now, int light) {
        if (machine.jobTier == 0) {
            text(pose, buffers, "GRAVEUR", h * 0.14f, CYAN, light, 0.9f);
            text(pose, buffers, "en attente", -h * 0.16f, DIM, light, 0.8f);
            return;
        }
        long left = machine.jobLeftNow(now);
        // Fraction of the job already done, clamped to 0–1. A total of zero or less counts as
        // finished.
        double frac = machine.jobTotal <= 0 ? 1 : Math.min(1, Math.max(0, 1 - (double) left / machine.jobTotal));
        if (left > 0) {
            text(pose, buffers, "GRAVURE T" + machine.jobTier, h * 0.30f, CYAN, light, 0.75f);
            // Floor rather than round, so 100 % never shows while time remains. For example, 99.6
            // % shows as 99 %.
            text(pose, buffers, (int) Math.floor(frac * 100) + " %", h * 0.04f, WHITE, light, 1.2f);
            bar(pose, buffers, w * 0.8f, -h * 0.20f, frac, CYAN, light);
            text(pose, buffers, duration(left), -h * 0.36f, DIM, light, 0.7f);
        } else {
            boolean blink = (now / 500) % 2 == 0;
            text(pose, buffers, "PUCE T" + machine.jobTier, h * 0.26f, CYAN, light, 0.8f);
            text(pose, buffers, "PRÊTE", -h * 0.02f, blink ? GREEN : 0xFF4E8A5A, light, 1.15f);
            bar(pose, buffers, w * 0.8f, -h * 0.32f, 1, GREEN, light);
        }
    }

    private void warehouse(MachineBlockEntity machine, PoseStack pose, MultiBufferSource buffers,
                           float w, float h, int light) {
        // An empty capacity reads as 0 instead of NaN. If used exceeds total, the fraction goes
        // above 1: the screen shows PLEIN in red and the bar clamps the fill.
        double frac = machine.total == 0 ? 0 : (double) machine.used / machine.total;
        int barColor = frac < 0.75 ? GREEN : frac < 1 ? AMBER : RED;
        text(pose, buffers, frac >= 1 ? "PLEIN" : "STOCK", h * 0.27f, frac >= 1 ? RED : CYAN, light, 0.75f);
        text(pose, buffers, machine.used + " / " + machine.total, -h * 0.02f, WHITE, light, 1.05f);
        bar(pose, buffers, w * 0.8f, -h * 0.32f, frac, barColor, light);
    }

    /** Texte centré, légèrement décalé en Z pour passer devant les jauges. */
    private void text(PoseStack pose, MultiBufferSource buffers, String s, float cy, int argb,
                      int light, float scale) {
        pose.pushPose();
        // Text sits above the bar fill (0.0004) and the bar background (0.0002).
        pose.translate(0, cy, 0.0005f);
        float f = S * scale;
        pose.scale(f, -f, f); // la police a l'axe Y orienté vers le bas
        // Centred horizontally. The y of −4 is half the 8 px font height, so the text is also
        // centred on cy.
        float x = -font.width(s) / 2f;
        font.drawInBatch(s, x, -4, argb, false, pose.last().pose(), buffers,
                Font.DisplayMode.POLYGON_OFFSET, 0, light);
        pose.popPose();
    }

    /** Jauge : rectangle d'arrière-plan pleine largeur + remplissage coloré à {@code frac}. */
    private void bar(PoseStack pose, MultiBufferSource buffers, float width, float cy, double frac,
                     int argb, int light) {
        float hh = 0.45f * PX; // demi-hauteur de la jauge
        float x1 = -width / 2f;
        float x2 = width / 2f;
        VertexConsumer vc = buffers.getBuffer(RenderType.textBackground());
        Matrix4f m = pose.last().pose();
        quad(vc, m, x1, cy - hh, x2, cy + hh, 0.0002f, 0xFF0B1A1E, light);
        // frac is clamped to 0–1 here. At 0 the fill is skipped, leaving only the background.
        float fx = x1 + (float) (width * Math.max(0, Math.min(1, frac)));
        if (fx > x1) {
            quad(vc, m, x1, cy - hh, fx, cy + hh, 0.0004f, argb, light);
        }
    }

    private static void quad(VertexConsumer vc, Matrix4f m, float x1, float y1, float x2, float y2,
                             float z, int argb, int light) {
        vc.addVertex(m, x1, y1, z).setColor(argb).setLight(light);
        vc.addVertex(m, x2, y1, z).setColor(argb).setLight(light);
        vc.addVertex(m, x2, y2, z).setColor(argb).setLight(light);
        vc.addVertex(m, x1, y2, z).setColor(argb).setLight(light);
    }

    /** Temps restant compact : « 6 j 3 h », « 2 h 45 », « 37 min », « 42 s ». */
    static String duration(long ms) {
        // Negative remaining times show as "0 s".
        long s = Math.max(0, ms / 1000);
        long d = s / 86400;
        long h = s % 86400 / 3600;
        // Minutes within the current hour. 7500 s gives h = 2 and m = 5, shown as "2 h 05".
        long m = s % 3600 / 60;
        if (d > 0) return d + " j " + h + " h";
        if (h > 0) return h + " h " + (m < 10 ? "0" : "") + m;
        if (m > 0) return m + " min";
        return s + " s";
    }
}
