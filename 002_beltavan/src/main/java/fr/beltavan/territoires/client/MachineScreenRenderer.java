/*
 * Draws a live status display on the front face of each machine block, except the Banque, every
 * frame. The render method checks the block, reads its facing, looks up the screen rectangle and
 * moves the pose onto that face. It then hands off to one of three layouts, which are built from
 * the text and bar helpers. A machine without an owner shows only the offline label. Countdowns
 * and blinking use the client wall clock, so they keep moving between server updates.
 */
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
 * Rend un écran sur la face avant des machines (Entrepôt, Graveur,
 * Calculateur ; la Banque n'en a pas). Tout ce qui bouge (durée de vie de la
 * puce, avancement de la gravure, nombre d'objets en stock) est dessiné ici
 * en géométrie + texte.
 *
 * Écran hors ligne (machine sans propriétaire) : seul « HORS LIGNE » est affiché.
 */
public class MachineScreenRenderer implements BlockEntityRenderer<MachineBlockEntity> {

    /**
     * Converts the texture-pixel rectangles from screen() into block units: one pixel is 1/16 of a
     * block.
     */
    private static final float PX = 1f / 16f;
    /** Échelle monde d'un pixel de texte. */
    private static final float S = 1f / 128f;

    /**
     * All colours are ARGB with an opaque 0xFF alpha byte, as both the font and the quad vertices
     * expect.
     */
    private static final int CYAN = 0xFF50AAFF, GREEN = 0xFF5AE678, AMBER = 0xFFFFB84A, RED = 0xFFFF5A50;
    private static final int DIM = 0xFF4A5A6E, WHITE = 0xFFEBF2FA;

    private final Font font;

    public MachineScreenRenderer(BlockEntityRendererProvider.Context ctx) {
        this.font = ctx.getFont();
    }

    /**
     * Écran de chaque machine : {x1, y1, x2, y2, profondeur hors du mur}, en
     * pixels de texture (y vers le bas).
     */
    private static float[] screen(MachineBlock b) {
        // Example: the Graveur spans 2..14 by 6..13 pixels, so it is 12 by 7 pixels, or 0.75 by
        // 0.4375 of a block.
        return switch (b.type) {
            case CALCULATEUR -> new float[]{3, 2, 13, 15, 1};
            case GRAVEUR -> new float[]{2, 6, 14, 13, 0};
            // Any type other than the two above falls here; the Banque never reaches this switch
            // because render returns first.
            default -> new float[]{2, 10, 14, 15, -1}; // Entrepôt
        };
    }

    @Override
    public void render(MachineBlockEntity be, float pt, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        // The pattern binding gives the cast block; a state whose block is not a MachineBlock, or
        // is a Banque, draws nothing.
        if (!(be.getBlockState().getBlock() instanceof MachineBlock block)
                || block.type == Machine.Type.BANQUE) return;
        // Assumes every MachineBlock state carries the horizontal FACING property.
        Direction facing = be.getBlockState().getValue(HorizontalDirectionalBlock.FACING);
        float[] r = screen(block);
        // Width and height in block units; for the Calculateur, 10 by 13 pixels gives w = 0.625
        // and h = 0.8125.
        float w = (r[2] - r[0]) * PX, h = (r[3] - r[1]) * PX;
        // The middle row of the rectangle, measured from the block centre; for the Entrepôt, (10 +
        // 15) / 2 = 12.5 pixels gives 0.78125 - 0.5 = 0.28125.
        float yc = ((r[1] + r[3]) / 2f) * PX - 0.5f;

        pose.pushPose();
        // Moves to the block centre and rotates by the facing's yaw, so the same local offsets
        // land on whichever face is the front.
        pose.translate(0.5, 0.5, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));
        // Pushes out to the face, shifted by the depth column; depth 1 gives z = 0.5 - 0.0625 +
        // 0.0016. The extra 0.0016 keeps the screen just off the block face so the two do not
        // flicker against each other.
        pose.translate(0, yc, 0.5 - r[4] * PX + 0.0016);

        // A single timestamp is shared by every layout, so blink phases and remaining times match
        // within a frame.
        long now = System.currentTimeMillis();
        // Packed light value with both block and sky light at their maximum of 15 (15 << 4 in each
        // half).
        int full = 0xF000F0; // les écrans s'éclairent eux-mêmes, pas le monde autour

        // The pose pushed above must be popped on this early return as well; otherwise the shared
        // pose stack is left unbalanced.
        if (!be.owned) { // hors ligne
            text(pose, buffers, "HORS LIGNE", 0, DIM, full, 1f);
            pose.popPose();
            return;
        }
        switch (block.type) {
            case CALCULATEUR -> calculator(be, pose, buffers, w, h, now, full);
            case GRAVEUR -> engraver(be, pose, buffers, w, h, now, full);
            default -> warehouse(be, pose, buffers, w, h, full);
        }
        pose.popPose();
    }

    // ===================================================================
    //  ÉCRANS, selon la machine
    // ===================================================================

    private void calculator(MachineBlockEntity be, PoseStack pose, MultiBufferSource buf,
                            float w, float h, long now, int light) {
        // A chip tier of 0 means no chip is inserted.
        if (be.chipTier == 0) {
            text(pose, buf, "AUCUNE PUCE", h * 0.12f, DIM, light, 1f);
            text(pose, buf, "insérez une puce", -h * 0.18f, DIM, light, 0.75f);
            return;
        }
        long left = be.chipLeftNow(now);
        if (be.burnt || left <= 0) {
            // now / 500 flips parity every 500 ms, so the label blinks once per second.
            boolean blink = (now / 500) % 2 == 0;
            text(pose, buf, L.f("PUCE T%s", be.chipTier), h * 0.28f, RED, light, 0.8f);
            text(pose, buf, "GRILLÉE", -h * 0.02f, blink ? RED : 0xFF8A3A30, light, 1.1f);
            bar(pose, buf, w * 0.8f, -h * 0.32f, 0.0, RED, light);
            return;
        }
        // Remaining life as a share of maximum life, capped at 1. A non-positive maximum counts as
        // full to avoid dividing by zero. Example: 30 minutes left of 120 gives 0.25, which is
        // amber because it is above 0.2 but not above 0.5.
        double frac = be.chipMax <= 0 ? 1.0 : Math.min(1.0, (double) left / be.chipMax);
        int col = frac > 0.5 ? GREEN : frac > 0.2 ? AMBER : RED;
        text(pose, buf, L.f("PUCE T%s", be.chipTier), h * 0.38f, CYAN, light, 0.8f);
        text(pose, buf, "durée de vie", h * 0.24f, DIM, light, 0.6f);
        text(pose, buf, duration(left), h * 0.08f, WHITE, light, 1.3f);
        bar(pose, buf, w * 0.8f, -h * 0.08f, frac, col, light);
        text(pose, buf, Math.round(frac * 100) + " %", -h * 0.2f, col, light, 0.7f);
        boolean blink = (now / 600) % 2 == 0;
        text(pose, buf, be.working ? (blink ? "● CALCUL" : "  CALCUL") : "EN VEILLE",
                -h * 0.36f, be.working ? GREEN : DIM, light, 0.7f);
    }

    private void engraver(MachineBlockEntity be, PoseStack pose, MultiBufferSource buf,
                          float w, float h, long now, int light) {
        // A job tier of 0 means no engraving is running.
        if (be.jobTier == 0) {
            text(pose, buf, "GRAVEUR", h * 0.14f, CYAN, light, 0.9f);
            text(pose, buf, "en attente", -h * 0.16f, DIM, light, 0.8f);
            return;
        }
        long left = be.jobLeftNow(now);
        // Progress is the elapsed share, clamped to 0..1. Example: 15 s left of 60 s gives 0.75. A
        // non-positive total counts as complete.
        double frac = be.jobTotal <= 0
                ? 1.0 : Math.min(1.0, Math.max(0.0, 1.0 - (double) left / be.jobTotal));
        // Once no time is left, the chip is shown as ready to collect and the progress figures are
        // not drawn.
        if (left <= 0) {
            boolean blink = (now / 500) % 2 == 0;
            text(pose, buf, L.f("PUCE T%s", be.jobTier), h * 0.26f, CYAN, light, 0.8f);
            text(pose, buf, "PRÊTE", -h * 0.02f, blink ? GREEN : 0xFF4E8A5A, light, 1.15f);
            bar(pose, buf, w * 0.8f, -h * 0.32f, 1.0, GREEN, light);
            return;
        }
        text(pose, buf, L.f("GRAVURE T%s", be.jobTier), h * 0.30f, CYAN, light, 0.75f);
        // Floor, unlike the rounding in calculator, so the percentage only reaches 100 when the
        // job is truly finished.
        text(pose, buf, (int) Math.floor(frac * 100) + " %", h * 0.04f, WHITE, light, 1.2f);
        bar(pose, buf, w * 0.8f, -h * 0.2f, frac, CYAN, light);
        text(pose, buf, duration(left), -h * 0.36f, DIM, light, 0.7f);
    }

    private void warehouse(MachineBlockEntity be, PoseStack pose, MultiBufferSource buf,
                           float w, float h, int light) {
        // An empty capacity counts as 0 instead of dividing by zero. Example: 48 of 64 gives 0.75,
        // which is amber, because green needs strictly less than 0.75.
        double frac = be.total == 0 ? 0.0 : (double) be.used / be.total;
        int col = frac < 0.75 ? GREEN : frac < 1.0 ? AMBER : RED;
        text(pose, buf, frac >= 1.0 ? "PLEIN" : "STOCK",
                h * 0.27f, frac >= 1.0 ? RED : CYAN, light, 0.75f);
        text(pose, buf, be.used + " / " + be.total, -h * 0.02f, WHITE, light, 1.05f);
        bar(pose, buf, w * 0.8f, -h * 0.32f, frac, col, light);
    }

    // ===================================================================
    //  PRIMITIVES
    // ===================================================================

    private void text(PoseStack pose, MultiBufferSource buf, String s, float y, int color, int light, float size) {
        pose.pushPose();
        // Text sits at z 0.0005, in front of the bar track (0.0002) and fill (0.0004).
        pose.translate(0f, y, 0.0005f);
        float k = S * size; // 0.8 = texte 20 % plus petit, 1.2 = 20 % plus gros
        // The negative y scale flips the font's downward y axis to world-up. With size 1, one font
        // pixel is 1/128 of a block.
        pose.scale(k, -k, k);
        String t = L.tr(s);
        // Width is measured on the same string that is drawn, so the text is centred on x = 0.
        float x = -font.width(t) / 2f;
        // Drawing at y = -4 shifts the line up by half a glyph height so it is centred on the
        // requested y. A background colour of 0 draws no backdrop.
        font.drawInBatch(t, x, -4, color, false, pose.last().pose(), buf,
                Font.DisplayMode.POLYGON_OFFSET, 0, light);
        pose.popPose();
    }

    private void bar(PoseStack pose, MultiBufferSource buf, float width, float y, double frac, int color, int light) {
        // Half-height of the bar, so the bar is 0.9 texture pixel tall.
        float hh = 0.45f / 16f;
        float x1 = -width / 2f, x2 = width / 2f;
        VertexConsumer vc = buf.getBuffer(RenderType.textBackground());
        Matrix4f m = pose.last().pose();
        quad(vc, m, x1, y - hh, x2, y + hh, 0.0002f, 0xFF0B1A1E, light);
        // The fill's right edge is clamped to the track. Example: width 0.6 with frac 0.25 ends
        // 0.15 to the right of x1.
        float fx = x1 + (float) (width * Math.max(0.0, Math.min(1.0, frac)));
        // When frac is 0 or below, no zero-width fill quad is emitted.
        if (fx > x1) quad(vc, m, x1, y - hh, fx, y + hh, 0.0004f, color, light);
    }

    private static void quad(VertexConsumer vc, Matrix4f m, float x1, float y1, float x2, float y2,
                             float z, int argb, int light) {
        // The four corners go round the rectangle in order, making one quad for the buffer's quad
        // primitive.
        vc.addVertex(m, x1, y1, z).setColor(argb).setLight(light);
        vc.addVertex(m, x2, y1, z).setColor(argb).setLight(light);
        vc.addVertex(m, x2, y2, z).setColor(argb).setLight(light);
        vc.addVertex(m, x1, y2, z).setColor(argb).setLight(light);
    }

    /** Durée lisible : jours et heures, heures et minutes, minutes ou secondes. */
    static String duration(long ms) {
        // Negative input is clamped to 0 seconds. Example: 93,784,000 ms is 93,784 s, so d = 1, h
        // = 2, m = 3 and the result is "1 j 2 h". Seconds are shown only when under a minute.
        long s = Math.max(0, ms / 1000);
        long d = s / 86400, h = (s % 86400) / 3600, m = (s % 3600) / 60;
        if (d > 0) return d + " j " + h + " h";
        // Minutes are zero-padded after hours; 3,900 s gives "1 h 05".
        if (h > 0) return h + " h " + (m < 10 ? "0" : "") + m;
        if (m > 0) return L.f("%s min", m);
        return s + " s";
    }
}
