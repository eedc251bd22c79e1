package fr.beltavan.territoires.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import fr.beltavan.territoires.registry.FlagBlock;
import fr.beltavan.territoires.registry.FlagBlockEntity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Rendu d'un drapeau : maillage 16×8 dont les sommets ondulent avec le temps.
 * Trois formes : étendard (mât en fer et pomme dorée), drapeau hissé sur son bloc,
 * drapeau mural. Repli « couleur pleine » si la texture du drapeau manque.
 */
public class FlagRenderer implements BlockEntityRenderer<FlagBlockEntity> {

    /** Subdivisions du maillage en largeur et en hauteur. */
    private static final int NX = 16;
    private static final int NY = 8;

    public FlagRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    /** Cache nom→ressource. PLAIN = repli si le PNG manque. */
    private static final Map<String, ResourceLocation> TEX = new HashMap<>();
    private static final ResourceLocation PLAIN =
            ResourceLocation.withDefaultNamespace("textures/block/white_wool.png");

    static final ResourceLocation POLE_TEX =
            ResourceLocation.withDefaultNamespace("textures/block/iron_block.png");
    static final ResourceLocation TIP_TEX =
            ResourceLocation.withDefaultNamespace("textures/block/gold_block.png");
    /** Hauteur (blocs) du mât de l'étendard. */
    static final float STANDARD_POLE = 3.2f;

    /** Texture du drapeau pour une clé (null sans clé), PLAIN si la ressource est
     *  introuvable. Le résultat est mis en cache. */
    static ResourceLocation texture(String key) {
        if (key == null || key.isEmpty()) return null;
        return TEX.computeIfAbsent(key, k -> {
            // tryBuild renvoie null si la clé ne forme pas un chemin valide.
            var t = ResourceLocation.tryBuild("paxterritoires", "textures/flags/" + k + ".png");
            // Existence is checked once, on the first lookup of each key.
            return (t != null && Minecraft.getInstance().getResourceManager().getResource(t).isPresent()) ? t : PLAIN;
        });
    }

    @Override
    public void render(FlagBlockEntity be, float partial, PoseStack pose, MultiBufferSource buf,
                       int light, int overlay) {
        if (!(be.getBlockState().getBlock() instanceof FlagBlock block)) return;
        Direction facing = be.getBlockState().getValue(FlagBlock.FACING);
        ResourceLocation tex = texture(be.shown());
        // A real flag texture is drawn untinted. With no key, or with the white-wool fallback, the
        // block colour tints the wool.
        int rgb = (tex != null && tex != PLAIN) ? 0xFFFFFF : be.color();
        if (tex == null) tex = PLAIN;

        float w = be.width(), h = be.height();
        // Temps global de la partie (+ désynchronisation par position).
        double t = (be.getLevel() == null ? 0L : be.getLevel().getGameTime())
                + partial + ((be.getBlockPos().asLong() & 0xFF) * 7L);
        // Réduit modulo 200π, période commune des deux ondes (0.16 et 0.05).
        float time = (float) (t % (200.0 * Math.PI));

        VertexConsumer vc = buf.getBuffer(RenderType.entityCutoutNoCull(tex));
        pose.pushPose();
        pose.translate(0.5, 0.0, 0.5); // au centre de la case
        if (block.standard) {
            // Étendard : toile accrochée en haut du mât.
            pose.mulPose(Axis.YP.rotationDegrees(270F - facing.toYRot()));
            // The cloth starts at 0.06, just outside the 0.05 half-thickness of the pole.
            mesh(vc, pose, 0.06f, STANDARD_POLE, w, h, time, true, rgb, light);
            standardPole(pose, buf, STANDARD_POLE, light);
        } else if (!block.wall) {
            // Drapeau hissé sur son bloc.
            pose.mulPose(Axis.YP.rotationDegrees(270F - facing.toYRot()));
            mesh(vc, pose, 0.1f, 1.0f, w, h, time, true, rgb, light);
        } else {
            // Drapeau mural : centré, plaqué contre le mur, sans mât.
            pose.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));
            // The cloth is pushed toward the wall side of the cell.
            pose.translate(0.0, 0.0, -0.42); // recul vers le mur
            // Starting at -w/2 centres the cloth horizontally on the block.
            mesh(vc, pose, -w / 2.0f, 1.0f, w, h, time, false, rgb, light);
        }
        pose.popPose();
    }

    /**
     * Mât de l'étendard : hampe en fer du sol jusqu'à {@code top}, surmontée d'une
     * pomme dorée.
     */
    static void standardPole(PoseStack pose, MultiBufferSource buf, float top, int light) {
        VertexConsumer h = buf.getBuffer(RenderType.entityCutout(POLE_TEX));
        PoseStack.Pose p = pose.last();
        float s = 0.05f; // demi-épaisseur de la hampe
        box(h, p, -s, 0.0f, -s, s, top, s, light);
        VertexConsumer g = buf.getBuffer(RenderType.entityCutout(TIP_TEX));
        float gs = 0.08f; // demi-largeur de la pomme dorée
        box(g, p, -gs, top, -gs, gs, top + 0.14f, gs, light);
    }

    /** Boîte (6 faces), normales selon les axes. */
    static void box(VertexConsumer vc, PoseStack.Pose p,
                    float x0, float y0, float z0, float x1, float y1, float z1, int light) {
        // v runs along the box height so the texture is not squashed on tall faces. The top and
        // bottom faces use a fixed 0.1.
        float h = y1 - y0;
        quad(vc, p, x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0, 0, 0, -1, h, light);
        quad(vc, p, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, 0, 0, 1, h, light);
        quad(vc, p, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, -1, 0, 0, h, light);
        quad(vc, p, x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1, 1, 0, 0, h, light);
        quad(vc, p, x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0, 0, 1, 0, 0.1f, light);
        quad(vc, p, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, 0, -1, 0, 0.1f, light);
    }

    /** Quadrilatère dont la coordonnée v suit la longueur {@code vLen} (au moins 0,1). */
    private static void quad(VertexConsumer vc, PoseStack.Pose p, float ax, float ay, float az,
                             float bx, float by, float bz, float cx, float cy, float cz,
                             float dx, float dy, float dz, float nx, float ny, float nz,
                             float vLen, int light) {
        float v = Math.max(0.1f, vLen);
        corner(vc, p, ax, ay, az, 0, v, nx, ny, nz, light);
        corner(vc, p, bx, by, bz, 0.1f, v, nx, ny, nz, light);
        corner(vc, p, cx, cy, cz, 0.1f, 0, nx, ny, nz, light);
        corner(vc, p, dx, dy, dz, 0, 0, nx, ny, nz, light);
    }

    private static void corner(VertexConsumer vc, PoseStack.Pose p, float x, float y, float z,
                               float u, float v, float nx, float ny, float nz, int light) {
        vc.addVertex(p.pose(), x, y, z).setColor(255, 255, 255, 255).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(p, nx, ny, nz);
    }

    /** Déplacement en profondeur : sur mât, 0.06·w·u^0.8·sin(t·0.16 − u·7 + v·0.6) ;
     *  au mur, 0.025·v·sin(t·0.05 − u·9). */
    private static float wave(boolean pole, float u, float v, float w, float time) {
        // Amplitude is zero at u = 0, so the edge on the pole stays fixed and the free edge moves
        // most. On a wall, amplitude grows with v, so the top edge (v = 0) stays still.
        if (pole) return (float) (0.06 * w * Math.pow(u, 0.8) * Math.sin(time * 0.16 - u * 7.0 + v * 0.6));
        return (float) (0.025 * v * Math.sin(time * 0.05 - u * 9.0));
    }

    /** Maillage 16×8 avec ondulation animée dans les sommets. */
    static void mesh(VertexConsumer vc, PoseStack pose, float x0, float top,
                     float w, float h, float time, boolean pole, int rgb, int light) {
        PoseStack.Pose p = pose.last();
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, bb = rgb & 0xFF;
        for (int i = 0; i < NX; i++) {
            for (int j = 0; j < NY; j++) {
                float u0 = i / (float) NX, u1 = (i + 1) / (float) NX;
                float v0 = j / (float) NY, v1 = (j + 1) / (float) NY;
                // The corners go u0v0, u0v1, u1v1, u1v0 to keep one winding for every cell.
                vertex(vc, p, x0, top, w, h, u0, v0, time, pole, r, g, bb, light);
                vertex(vc, p, x0, top, w, h, u0, v1, time, pole, r, g, bb, light);
                vertex(vc, p, x0, top, w, h, u1, v1, time, pole, r, g, bb, light);
                vertex(vc, p, x0, top, w, h, u1, v0, time, pole, r, g, bb, light);
            }
        }
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose p, float x0, float top,
                               float w, float h, float u, float v, float time, boolean pole,
                               int r, int g, int bb, int light) {
        float z = wave(pole, u, v, w, time);
        // Normale approchée de la pente de l'onde (éclairage cohérent avec le tombé).
        float du = 0.02f;
        // The slope is a central difference, clamped to 0..1 at the cloth edges. Dividing by du·w
        // turns the step in u into world distance.
        float dz = (wave(pole, Math.min(1f, u + du), v, w, time) - wave(pole, Math.max(0f, u - du), v, w, time)) / (2f * du * w);
        Vec3 n = new Vec3(-dz, 0, 1).normalize();
        // Shade runs from 0.82 on steep slopes up to 1.0 on flat cloth.
        float shade = (float) (0.82 + 0.18 * n.z);
        // v grows downward from top, so the texture's top row sits at the top of the flag.
        vc.addVertex(p.pose(), x0 + u * w, top - v * h, z)
                .setColor((int) (r * shade), (int) (g * shade), (int) (bb * shade), 255)
                .setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(p, (float) n.x, (float) n.y, (float) n.z);
    }

    @Override
    public AABB getRenderBoundingBox(FlagBlockEntity be) {
        // Boîte élargie : la toile et le mât dépassent largement du bloc.
        return new AABB(be.getBlockPos()).inflate(5.0);
    }

    @Override
    public boolean shouldRenderOffScreen(FlagBlockEntity be) {
        // La toile déborde du bloc : rendue même quand le bloc est hors écran.
        return true;
    }

    public int getViewDistance() {
        // Portée de rendu en blocs.
        return 128;
    }
}
