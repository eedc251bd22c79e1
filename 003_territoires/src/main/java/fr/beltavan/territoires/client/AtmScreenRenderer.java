/*
 * Draws the animated screen of a cash-machine block entity in the world, using only filled quads
 * and font glyphs. render picks a screen rectangle by block type and rotates the pose to the
 * block's facing. It then pushes the pose onto the face and paints the background. Next it shows a
 * greeting when a player is within 3 blocks, or otherwise an idle cycle of three pages timed by
 * the system clock. A blinking corner pixel is drawn last. The text and quad helpers place
 * everything relative to the screen's centre.
 */
package fr.beltavan.territoires.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import fr.beltavan.territoires.registry.AtmBlockEntity;
import fr.beltavan.territoires.registry.DistributeurColonneBlock;
import fr.beltavan.territoires.registry.DistributeurMuralBlock;

import java.time.LocalTime;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.joml.Matrix4f;

/**
 * Écran animé des distributeurs (muraux, colonnes et autres).
 * Rendu dans le monde via les Font de Minecraft — aucune texture requise.
 */
public class AtmScreenRenderer implements BlockEntityRenderer<AtmBlockEntity> {

    private final Font font;

    public AtmScreenRenderer(BlockEntityRendererProvider.Context ctx) {
        this.font = ctx.getFont();
    }

    @Override
    public void render(AtmBlockEntity be, float partialTick, PoseStack pose,
                       MultiBufferSource buf, int light, int overlay) {
        BlockState state = be.getBlockState();
        // Scale 2 marks the two-block column: it gets larger text and extra lines, and only its
        // upper half draws anything.
        int scale = 1;
        if (state.getBlock() instanceof DistributeurColonneBlock) {
            if (state.getValue(DistributeurColonneBlock.HALF) != DoubleBlockHalf.UPPER)
                return; // un seul écran, sur le haut
            scale = 2;
        }
        // Écran en pixels : x1, y1, x2, y2, recul de la face.
        float[] r = state.getBlock() instanceof DistributeurMuralBlock ? new float[]{3, 7, 13, 12, 11}
                : state.getBlock() instanceof DistributeurColonneBlock ? new float[]{3, 2, 13, 10, 2}
                : new float[]{3, 10, 13, 15, 2};
        Direction facing = state.getValue(HorizontalDirectionalBlock.FACING);

        // Converted to block units: for the wall screen, w = 0.625 and h = 0.3125.
        float w = (r[2] - r[0]) * PX;
        float h = (r[3] - r[1]) * PX;
        // The screen's centre height relative to the block centre. For the wall screen, 9.5 px
        // gives 0.59375 − 0.5 = 0.09375.
        float yc = ((r[1] + r[3]) / 2f) * PX - 0.5f;

        pose.pushPose();
        // Moving to the block centre first makes the Y rotation turn the screen around the block
        // instead of around a corner.
        pose.translate(0.5, 0.5, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));
        // Moves out to the face at +0.5, then back by the recess. The extra 0.0016 keeps the
        // screen just in front of that surface.
        pose.translate(0, yc, 0.5 - r[4] * PX + 0.0016);
        // 0xF000F0 is full block and sky light, so the screen looks lit whatever the light around
        // it.
        int full = 0xF000F0;

        // Fond.
        VertexConsumer vc = buf.getBuffer(RenderType.textBackground());
        // The background is inset by 0.01875 (0.3 pixel) on every side, at z 0.0001.
        quad(vc, pose.last().pose(), -w / 2 + 0.01875f, -h / 2 + 0.01875f,
                w / 2 - 0.01875f, h / 2 - 0.01875f, 0.0001f, BG, full);

        long now = System.currentTimeMillis();
        // Looks for the nearest player within 3 blocks. For a column the search point is half a
        // block below the upper block, which is the middle of the two-block column. When there is
        // no level, the idle pages are shown.
        Player near = be.getLevel() == null ? null : be.getLevel().getNearestPlayer(
                be.getBlockPos().getX() + 0.5, be.getBlockPos().getY() + (scale > 1 ? -0.5 : 0.5),
                be.getBlockPos().getZ() + 0.5, 3.0, false);
        // Uses the client's local time. The first five characters of LocalTime.toString, such as
        // "14:07:33.120", give "14:07".
        String hhmm = LocalTime.now().toString().substring(0, 5);

        if (near != null) {
            // Joueur reconnu : écran de bienvenue.
            boolean blink = (now / 600) % 2 == 0;
            text(pose, buf, "BONJOUR", 0.22f * h, GOLD, full, scale == 2 ? 1.0f : 0.75f);
            // The player name is cut to 14 characters on a column and 11 on other machines.
            text(pose, buf, fit(near.getGameProfile().getName(), scale == 2 ? 14 : 11),
                    scale == 2 ? -0.02f * h : -0.12f * h, WHITE, full, scale == 2 ? 0.9f : 0.7f);
            if (scale == 2)
                text(pose, buf, blink ? "▶ clic droit" : "  clic droit",
                        -0.30f * h, CYAN, full, 0.6f);
        } else {
            // Veille : trois pages, 3,5 s chacune.
            int page = (int) ((now / 3500) % 3);
            switch (page) {
                case 0 -> {
                    text(pose, buf, "PAX IMPERIA", 0.18f * h, GOLD, full, scale == 2 ? 0.95f : 0.7f);
                    text(pose, buf, "BANQUE", -0.16f * h, CYAN, full, scale == 2 ? 0.9f : 0.65f);
                }
                case 1 -> {
                    text(pose, buf, hhmm, 0.05f * h, WHITE, full, scale == 2 ? 1.6f : 1.1f);
                    if (scale == 2)
                        text(pose, buf, "HEURE", -0.30f * h, DIM, full, 0.6f);
                }
                default -> {
                    int n = scale == 2 ? 13 : 11;
                    // The offset moves one character every 180 ms and wraps at the marquee length.
                    // Doubling the text keeps an n-character window in bounds even when it starts
                    // near the end.
                    int off = (int) ((now / 180) % MARQUEE.length());
                    String loop = MARQUEE + MARQUEE;
                    text(pose, buf, loop.substring(off, off + n), 0, CYAN, full,
                            scale == 2 ? 0.75f : 0.6f);
                }
            }
            // On a column, the clock is added under pages 0 and 2, since page 1 already shows it.
            if (scale == 2 && page != 1)
                text(pose, buf, hhmm, -0.38f * h, DIM, full, 0.55f);
        }

        // Pixel vert en bas à droite : l'écran "vit" (clignote toutes les 0,8 s).
        if ((now / 800) % 2 == 0)
            quad(buf.getBuffer(RenderType.textBackground()), pose.last().pose(),
                    w / 2 - 0.08125f, -h / 2 + 0.03125f, w / 2 - 0.04375f, -h / 2 + 0.06875f,
                    0.0006f, 0xFF5AE678, full);
        // Restores the pose pushed at the start, so the rotation and translation do not leak to
        // other renderers.
        pose.popPose();
    }

    private static final int BG = 0xFF0C2530;
    private static final int GOLD = 0xFFF0CC6A;
    private static final int CYAN = 0xFF7FD8E8;
    private static final int WHITE = 0xFFEFF6FA;
    private static final int DIM = 0xFF4E7A88;
    private static final String MARQUEE =
            "RETRAITS · DÉPÔTS · VIREMENTS · LE PAX, MONNAIE DE L'EUROPE · ";

    private static final float PX = 1 / 16f;
    /**
     * At size 1, one font pixel is an eighth of a block pixel.
     */
    private static final float S = 1 / 128f; // bloc par pixel de police, à la taille 1

    /**
     * Keeps max − 1 characters plus "…". For example, a 15-character name with max 11 becomes 10
     * characters and the ellipsis.
     */
    private String fit(String s, int max) {
        return s.length() <= max ? s : s.substring(0, max - 1) + "…";
    }

    private void text(PoseStack pose, MultiBufferSource buf, String s, float y, int color,
                      int light, float size) {
        pose.pushPose();
        pose.translate(0, y, 0.0005f);
        float k = S * size;
        // The negative Y scale turns the text upright, because font coordinates grow downward. The
        // z of 0.0005 puts it in front of the background at 0.0001.
        pose.scale(k, -k, k);
        // Half the text width moves it left, so each line is centred horizontally on the screen.
        // The −4 offset roughly centres it vertically on y.
        font.drawInBatch(s, -font.width(s) / 2f, -4, color, false, pose.last().pose(), buf,
                Font.DisplayMode.POLYGON_OFFSET, 0, light);
        pose.popPose();
    }

    /**
     * Adds one quad's four corners in order with one colour and light value. The caller supplies
     * the buffer and matrix.
     */
    private static void quad(VertexConsumer vc, Matrix4f m,
                             float x1, float y1, float x2, float y2, float z, int argb, int light) {
        vc.addVertex(m, x1, y1, z).setColor(argb).setLight(light);
        vc.addVertex(m, x2, y1, z).setColor(argb).setLight(light);
        vc.addVertex(m, x2, y2, z).setColor(argb).setLight(light);
        vc.addVertex(m, x1, y2, z).setColor(argb).setLight(light);
    }
}
