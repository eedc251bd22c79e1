/*
 * Draws a dark display panel on the front face of each ATM block entity, sized and placed by block
 * type. When a player is within 3 blocks, it greets them by name. Otherwise it cycles through
 * three pages every 3.5 seconds. A small indicator light blinks on every variant. Everything is
 * drawn at full brightness, and every animation is driven by wall-clock time rather than game
 * ticks.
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
 * Écran du distributeur : un panneau sombre sur la face avant du bloc.
 *   - joueur proche → « BONJOUR » et son nom
 *   - sinon         → carrousel (PAX IMPERIA / heure / message défilant)
 */
public class AtmScreenRenderer implements BlockEntityRenderer<AtmBlockEntity> {

    /**
     * One block pixel in block units; S is the text scale at size 1, 1/128 block per font unit.
     */
    private static final float PX = 1f / 16f;
    private static final float S = 1f / 128f;
    private static final int BG = 0xFF0C2530;
    private static final int GOLD = 0xFFF0CC6A;

    private static final int CYAN = 0xFF7FD8E8;
    private static final int WHITE = 0xFFEFF6FA;
    private static final int DIM = 0xFF4E7A88;

    private static final String MARQUEE =
            "RETRAITS · DÉPÔTS · VIREMENTS · LE PAX, MONNAIE DE L'EUROPE · ";

    private final Font font;

    public AtmScreenRenderer(BlockEntityRendererProvider.Context ctx) {
        this.font = ctx.getFont();
    }

    @Override
    public void render(AtmBlockEntity be, float partialTick, PoseStack pose, MultiBufferSource buf,
                       int light, int overlay) {
        BlockState state = be.getBlockState();
        // {x1, y1, x2, y2, profondeur}, en pixels de bloc
        float[] r;
        boolean tall = false;
        if (state.getBlock() instanceof DistributeurColonneBlock) {
            // The column spans two blocks and only its upper half draws the screen.
            if (state.getValue(DistributeurColonneBlock.HALF) != DoubleBlockHalf.UPPER) {
                return; // seule la moitié haute porte l'écran
            }
            // Depth counts pixels in from the front face: 2 puts the panel at z = 0.5 - 2/16 =
            // 0.375 from the centre, while the wall model's 11 gives -0.1875.
            r = new float[]{3f, 2f, 13f, 10f, 2f};
            tall = true;
        } else if (state.getBlock() instanceof DistributeurMuralBlock) {
            r = new float[]{3f, 7f, 13f, 12f, 11f};
        } else {
            r = new float[]{3f, 10f, 13f, 15f, 2f};
        }
        Direction facing =
                state.getValue(HorizontalDirectionalBlock.FACING);

        float w = (r[2] - r[0]) * PX;
        float h = (r[3] - r[1]) * PX;
        // Centre vertical du panneau, relatif au centre du bloc.
        float yc = ((r[1] + r[3]) / 2f) * PX - 0.5f;
        pose.pushPose();
        pose.translate(0.5, 0.5, 0.5);
        // The rotation is applied about the block centre so the panel turns with FACING; the extra
        // 0.0016 lifts it off the model face to avoid z-fighting.
        pose.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));
        pose.translate(0.0, yc, 0.5 - r[4] * PX + 0.0016);
        // Packed maximum block and sky light, so the screen glows in the dark.
        int full = 0xF000F0;
        VertexConsumer vc = buf.getBuffer(RenderType.textBackground());
        // The background is inset 0.3 pixel (0.01875 block) from each edge of the panel area.
        quad(vc, pose.last().pose(),
                -w / 2f + 0.01875f, -h / 2f + 0.01875f,
                w / 2f - 0.01875f, h / 2f - 0.01875f, 0.0001f,
                BG, full);

        // One timestamp feeds every animation in this frame; for the column, the player search
        // centre is the seam between its two halves.
        long now = System.currentTimeMillis();
        // Joueur proche : accueil ; sinon carrousel.
        Player near = be.getLevel() == null ? null
                : be.getLevel().getNearestPlayer(
                        be.getBlockPos().getX() + 0.5,
                        be.getBlockPos().getY() + (tall ? -0.5 : 0.5),
                        be.getBlockPos().getZ() + 0.5, 3.0, false);
        // LocalTime.toString always starts with "HH:mm", so the first five characters give hours
        // and minutes.
        String hhmm = LocalTime.now().toString().substring(0, 5);
        if (near != null) {
            // Toggles every 600 ms; names are cut to 14 characters on the column and 11 elsewhere.
            boolean blink = (now / 600) % 2 == 0;
            text(pose, buf, "BONJOUR", h * 0.22f, GOLD, full, tall ? 1.0f : 0.75f);
            text(pose, buf, fit(near.getGameProfile().getName(), tall ? 14 : 11),
                    -h * (tall ? 0.02f : 0.12f), WHITE, full, tall ? 0.9f : 0.7f);
            if (tall) text(pose, buf, blink ? "▶ clic droit" : "  clic droit",
                    -h * 0.30f, CYAN, full, 0.6f);
        } else {
            // Each page lasts 3500 ms, cycling 0, 1, 2.
            int page = (int) ((now / 3500) % 3);
            switch (page) {
                case 0 -> {
                    text(pose, buf, "PAX IMPERIA", h * 0.18f, GOLD, full, tall ? 0.95f : 0.7f);
                    text(pose, buf, "BANQUE", -h * 0.16f, CYAN, full, tall ? 0.9f : 0.65f);
                }
                case 1 -> {
                    text(pose, buf, hhmm, h * 0.05f, WHITE, full, tall ? 1.6f : 1.1f);
                    if (tall) text(pose, buf, "HEURE", -h * 0.30f, DIM, full, 0.6f);
                }
                default -> {
                    int n = tall ? 13 : 11;
                    // The offset advances one character every 180 ms. Doubling the text lets off +
                    // n run past the end without an index error, because n is never longer than
                    // MARQUEE.
                    int off = (int) ((now / 180) % MARQUEE.length());
                    String loop = MARQUEE + MARQUEE;
                    text(pose, buf, loop.substring(off, off + n), 0f, CYAN, full, tall ? 0.75f : 0.6f);
                }
            }
            // On the column, the time also appears as a footer except on the clock page.
            if (tall && page != 1) {
                text(pose, buf, hhmm, -h * 0.38f, DIM, full, 0.55f);
            }
        }
        // Voyant clignotant.
        if ((now / 800) % 2 == 0) {
            // A 0.6 pixel green square near the bottom-right corner, shown during alternate 800 ms
            // periods, sitting slightly above the text.
            quad(buf.getBuffer(RenderType.textBackground()), pose.last().pose(),
                    w / 2f - 0.08125f, -h / 2f + 0.03125f,
                    w / 2f - 0.04375f, -h / 2f + 0.06875f, 0.0006f,
                    0xFF5AE678, full);
        }

        pose.popPose();
    }

    private String fit(String s, int max) {
        // Example: max 11 with a 15-character name keeps 10 characters plus "…", 11 in all; max
        // must be at least 1.
        return s.length() <= max ? s : s.substring(0, max - 1) + "…";
    }

    private void text(PoseStack pose, MultiBufferSource buf, String s, float y, int color,
                      int light, float size) {
        pose.pushPose();
        pose.translate(0f, y, 0.0005f);
        float k = S * size;
        // The negative y scale flips the font's downward y axis to match the pose's upward one.
        // The x offset centres the text horizontally, and -4 roughly centres the line vertically.
        pose.scale(k, -k, k);
        String t = L.tr(s);
        font.drawInBatch(t, -font.width(t) / 2f, -4f, color, false,
                pose.last().pose(), buf, Font.DisplayMode.POLYGON_OFFSET, 0, light);
        pose.popPose();
    }

    private static void quad(VertexConsumer vc, Matrix4f m, float x1, float y1, float x2, float y2,
                             float z, int argb, int light) {
        // Four corners in order, drawn as one quad with a single colour and light value.
        vc.addVertex(m, x1, y1, z).setColor(argb).setLight(light);
        vc.addVertex(m, x2, y1, z).setColor(argb).setLight(light);
        vc.addVertex(m, x2, y2, z).setColor(argb).setLight(light);
        vc.addVertex(m, x1, y2, z).setColor(argb).setLight(light);
    }
}
