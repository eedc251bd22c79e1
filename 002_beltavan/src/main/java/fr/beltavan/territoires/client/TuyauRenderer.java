package fr.beltavan.territoires.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fr.beltavan.territoires.pompe.PompeBlock;
import fr.beltavan.territoires.pompe.PompeBlockEntity;
import fr.beltavan.territoires.pompe.PompeStationBlock;
import fr.beltavan.territoires.pompe.PompesCarburant;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import org.joml.Matrix4f;

/**
 * Tuyau du pistolet de pompe : un flexible en vrai tube
 * (anneau de {@value #N} segments × 4 faces), qui part de la sortie de la pompe et
 * rejoint la main du joueur, en pendant sous la gravité d'autant plus qu'il est long.
 *
 * <p>Les coordonnées de départ sont celles des cubes du modèle (espace bloc)
 * que l’on tourne selon {@code FACING} ; la main suit le joueur.</p>
 */
public class TuyauRenderer implements BlockEntityRenderer<PompeBlockEntity> {

    private static final ResourceLocation TEX = ResourceLocation.fromNamespaceAndPath(
        "paxterritoires", "textures/entity/tuyau_carburant.png");

    private static final int   N = 28;      // segments du tube
    private static final float R = 0.04F;   // rayon du tube (en blocs)

    @EventBusSubscriber(modid = "paxterritoires", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Enregistrement {
        @SubscribeEvent
        static void onRenderers(EntityRenderersEvent.RegisterRenderers e) {
            e.registerBlockEntityRenderer(PompesCarburant.TYPE, c -> new TuyauRenderer());
        }
    }

    @Override
    public boolean shouldRenderOffScreen(PompeBlockEntity be) {
        // The hose runs from the pump to the player's hand, far outside the block. Without this,
        // it would disappear whenever the pump itself is off screen.
        return true; 
    }

    @Override
    public int getViewDistance() {
        return 96;
    }

    @Override
    public AABB getRenderBoundingBox(PompeBlockEntity be) {
        // The box extends 12 blocks on every side of the pump, so the hose is not culled while the
        // hand is within that range.
        return new AABB(be.getBlockPos()).inflate(12.0);
    }

    /** Point de sortie du tuyau (après rotation), dans le repère monde relatif au bloc. */
    private static Vec3 sortie(BlockState s) {
        boolean station = s.getBlock() instanceof PompeStationBlock;
        // Nozzle position in model pixels (1/16 block), different for the station and the plain
        // pump.
        double mx = station ? 13.4D : 12.0D;
        double my = station ? 6.0D : 8.8D;
        double mz = station ? 8.0D : 10.9D;
        // Shift to the block centre so the quarter turns below pivot around it. For example, 12/16
        // − 0.5 = 0.25.
        double x = mx / 16.0D - 0.5D;          // recentré (cube 16³ centré en 8)
        double z = mz / 16.0D - 0.5D;
        Direction f = s.getValue(PompeBlock.FACING);
        // Number of quarter turns around Y. SOUTH and any other value need no turn.
        int tours = switch (f) {
            case WEST -> 1; case NORTH -> 2; case EAST -> 3; default -> 0;
        };
        for (int i = 0; i < tours; i++) {       // rotation y
            // One quarter turn maps (x, z) to (−z, x). For the plain pump, (0.25, 0.18125) becomes
            // (−0.18125, 0.25) for WEST.
            double ox = x; x = -z; z = ox;
        }
        // Only x and z are turned. Height is just scaled from pixels to blocks.
        return new Vec3(x + 0.5D, my / 16.0D, z + 0.5D);   // ré-origine au coin du bloc
    }

    private static boolean pistolet(ItemStack st) {
        return st.is(PompesCarburant.PISTOLET);
    }

    /** Point d’attache du tuyau à la main du porteur (espace monde, via l’API publique). */
    private static Vec3 main(Player p, float pt) {
        // la main qui tient le PISTOLET
        boolean droite = (p.getMainArm() == HumanoidArm.RIGHT) == (pistolet(p.getMainHandItem()) || !pistolet(p.getOffhandItem()));
        // This picks the hand that holds the nozzle. The main arm is used when the main hand holds
        // it or the offhand does not; otherwise the other arm is used. With a right main arm and
        // the nozzle only in the offhand, the result is left.
        Minecraft mc = Minecraft.getInstance();
        // The camera-based point applies only to the local player in first person. Other players,
        // and third person, use the body-based point.
        if (p == mc.player && mc.options.getCameraType().isFirstPerson()) {
            // 1re personne : accroche à la main visible, calculée sur la caméra.
            Camera cam = mc.gameRenderer.getMainCamera();
            Vec3 o = cam.getPosition();
            Vec3 avant = new Vec3(cam.getLookVector());
            Vec3 haut  = new Vec3(cam.getUpVector());
            // The left vector is negated for the right hand.
            Vec3 cote  = new Vec3(cam.getLeftVector()).scale(droite ? -1D : 1D);
            return o.add(avant.scale(0.55D)).add(cote.scale(0.38D)).add(haut.scale(-0.42D));
        }
        // tiers : point devant le corps, décalé du côté de la main, tourné avec le corps
        float corps = Mth.lerp(pt, p.yBodyRotO, p.yBodyRot) * Mth.DEG_TO_RAD;
        double cx = droite ? -0.36D : 0.36D;
        double h  = p.isCrouching() ? 0.62D : 0.80D;          // main ≈ à hauteur de poitrine
        Vec3 local = new Vec3(cx, h, 0.42D).yRot(-corps);
        // The interpolated feet position plus the offset turned with the body.
        return p.getPosition(pt).add(local);
    }

    @Override
    public void render(PompeBlockEntity be, float pt, PoseStack ps, MultiBufferSource buf,
                       int lumiere, int overlay) {
        // With no holder there is no hose to draw.
        if (be.porteur() == null || be.getLevel() == null) return;
        // tuyau visible dès que le joueur tient le pistolet dans l'une des mains
        Player p = be.getLevel().getPlayerByUUID(be.porteur());
        if (p == null || (!pistolet(p.getMainHandItem()) && !pistolet(p.getOffhandItem()))) return;

        BlockPos bp = be.getBlockPos();
        Vec3 a = sortie(be.getBlockState());
        // The hand point is made relative to the block corner, the same frame as the outlet and
        // the pose stack.
        Vec3 b = main(p, pt).subtract(bp.getX(), bp.getY(), bp.getZ());
        double dist = a.distanceTo(b);
        // Beyond 40 blocks nothing is drawn.
        if (dist > 40.0D) return;

        // flèche sous la gravité, croissant avec la distance (plafonnée)
        double fleche = Math.min(1.6D, 0.12D + 0.22D * dist);

        // points du câble (en repère local au bloc)
        Vec3[] pts = new Vec3[N + 1];
        for (int i = 0; i <= N; i++) {
            double t = i / (double) N;
            Vec3 q = a.lerp(b, t);
            // The term 4t(1−t) is 0 at both ends and 1 at t = 0.5. The ends stay on the outlet and
            // the hand, and the middle drops by the full sag.
            double y = q.y - fleche * 4.0D * t * (1.0D - t);
            // Keeps the tube at least one radius above the pump block's floor level.
            pts[i] = new Vec3(q.x, Math.max(y, R + 0.01D), q.z); // pas sous terre
        }
        // Pulls the second point halfway back to the outlet and never above it, so the hose leaves
        // the nozzle without a sharp kink. This must come after the loop, which would otherwise
        // overwrite it.
        pts[1] = new Vec3(pts[1].x * 0.5D + a.x * 0.5D, Math.min(pts[1].y, a.y), pts[1].z * 0.5D + a.z * 0.5D);

        // repère local (u, v) perpendiculaire au câble sur chaque section
        Vec3[] u = new Vec3[N + 1];
        Vec3[] v = new Vec3[N + 1];
        Vec3 up = new Vec3(0, 1, 0);
        for (int i = 0; i <= N; i++) {
            // Central difference for the tangent, clamped to one-sided differences at both ends.
            Vec3 d = pts[Math.min(N, i + 1)].subtract(pts[Math.max(0, i - 1)]);
            // A zero-length tangent would give NaN when normalised, so a fixed axis is used
            // instead.
            if (d.lengthSqr() < 1e-8) d = new Vec3(1, 0, 0);
            d = d.normalize();
            Vec3 uu = d.cross(up);
            // A tangent parallel to up makes the cross product zero, so the X axis is crossed
            // instead.
            if (uu.lengthSqr() < 1e-6) uu = d.cross(new Vec3(1, 0, 0)); // câble vertical
            uu = uu.normalize();
            u[i] = uu;
            // u, v and the tangent form an orthonormal frame. The ring's square is built in the
            // u/v plane.
            v[i] = uu.cross(d).normalize();
        }

        // lumière échantillonnée le long (une par section)
        int[] lum = new int[N + 1];
        for (int i = 0; i <= N; i++) {
            // Light is sampled per section at its world position, because the hose crosses blocks
            // with different light.
            lum[i] = net.minecraft.client.renderer.LevelRenderer.getLightColor(
                be.getLevel(), net.minecraft.core.BlockPos.containing(
                    pts[i].x + bp.getX(), pts[i].y + bp.getY(), pts[i].z + bp.getZ()));
        }

        VertexConsumer vc = buf.getBuffer(RenderType.entitySolid(TEX));
        PoseStack.Pose pose = ps.last();
        Matrix4f m = pose.pose();
        // Consecutive corner pairs give the four sides of a square cross-section with side 2R =
        // 0.08 block.
        double[][] coins = {{1, 1}, {-1, 1}, {-1, -1}, {1, -1}};
        for (int c = 0; c < 4; c++) {
            double[] c0 = coins[c], c1 = coins[(c + 1) % 4];
            for (int i = 0; i < N; i++) {
                Vec3 p00 = coin(pts[i], u[i], v[i], c0);
                Vec3 p01 = coin(pts[i], u[i], v[i], c1);
                Vec3 p10 = coin(pts[i + 1], u[i + 1], v[i + 1], c0);
                Vec3 p11 = coin(pts[i + 1], u[i + 1], v[i + 1], c1);
                // The sum of two adjacent corners points to the middle of their side. For example,
                // (1,1) + (−1,1) = (0,2), which is along v. That gives the face normal, taken from
                // section i for the whole quad.
                Vec3 n = u[i].scale(c0[0] + c1[0]).add(v[i].scale(c0[1] + c1[1])).normalize();
                // U gives each of the four faces a quarter of the texture. V alternates halves
                // from one segment to the next.
                float v0 = (i % 2) * 0.5F, v1 = v0 + 0.5F;       // alterne 2 bandes UV
                float u0 = c * 0.25F, u1 = u0 + 0.25F;
                // The four vertices go around the quad in order. Another order would twist it or
                // reverse its winding.
                sommet(vc, m, pose, p00, u0, v0, lum[i],     n);
                sommet(vc, m, pose, p10, u0, v1, lum[i + 1], n);
                sommet(vc, m, pose, p11, u1, v1, lum[i + 1], n);
                sommet(vc, m, pose, p01, u1, v0, lum[i],     n);
            }
        }
    }

    private static Vec3 coin(Vec3 p, Vec3 u, Vec3 v, double[] c) {
        return p.add(u.scale(c[0] * R)).add(v.scale(c[1] * R));
    }

    private static void sommet(VertexConsumer vc, Matrix4f m, PoseStack.Pose pose, Vec3 p, float u, float v,
                               int lum, Vec3 n) {
        vc.addVertex(m, (float) p.x, (float) p.y, (float) p.z)
            .setColor(255, 255, 255, 255).setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(lum)
            .setNormal(pose, (float) n.x, (float) n.y, (float) n.z);
    }
}
