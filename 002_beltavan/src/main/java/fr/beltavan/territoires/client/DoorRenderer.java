package fr.beltavan.territoires.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fr.beltavan.territoires.door.DoorBlock;
import fr.beltavan.territoires.door.DoorBlockEntity;
import fr.beltavan.territoires.door.DoorType;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Rendu client des portes : quads bakés une fois par partie (orientation fixe),
 * puis émis chaque frame via une pose qui anime l'ouverture selon la progression
 * client de la BlockEntity.
 */
public class DoorRenderer implements BlockEntityRenderer<DoorBlockEntity> {

    // -Dpaxterritoires.portesSansOpti désactive le cull des quads (arrière et trop petits).
    static boolean OPTIMISE = !Boolean.getBoolean("paxterritoires.portesSansOpti");

    public DoorRenderer(BlockEntityRendererProvider.Context ctx) {}

    /** Cache de géométrie par porte (WeakHashMap : libéré avec la BlockEntity). */
    private static final Map<DoorBlockEntity, Map<String, DoorModels.Baked>> BAKED = new WeakHashMap<>();

    @Override
    public void render(DoorBlockEntity be, float partial, PoseStack pose,
                       MultiBufferSource buf, int light, int overlay) {
        // Skips when there is no level or the block is no longer a DoorBlock.
        if (be.getLevel() == null || !(be.getBlockState().getBlock() instanceof DoorBlock)) return;

        DoorType t = be.type();
        DoorModels.Model m = DoorModels.get(t.id);
        // Also covers a model that failed to load.
        if (m.parts().isEmpty()) return;

        Direction facing = be.getBlockState().getValue(DoorBlock.FACING);
        Direction right = facing.getClockWise();
        float p = be.clientProgress();
        // Lateral offset applied to every part through Frame.ox.
        float side = t.left() - 0.5f;
        // Local x runs along the clockwise neighbour of facing; local y runs along facing.
        DoorModels.Frame f = new DoorModels.Frame(right.getStepX(), right.getStepZ(),
                facing.getStepX(), facing.getStepZ(), side, 0f, 0f);

        Map<String, DoorModels.Baked> parts =
                BAKED.computeIfAbsent(be, k -> new HashMap<>());
        // Unique while there are fewer than 64 door types. For example, facing ordinal 2 with type
        // 5 gives 133.
        Object key = facing.ordinal() * 64 + t.ordinal(); // orientation×type dans la géométrie
        long now = be.getLevel().getGameTime();
        VertexConsumer vc = buf.getBuffer(RenderType.entityCutout(InventoryMenu.BLOCK_ATLAS));
        // With SLIDE2, each leaf travels half the width: width 4 at p = 1 moves each leaf 2
        // blocks.
        float half = t.width / 2f;
        Vec3 cam = Minecraft.getInstance()
                .gameRenderer.getMainCamera().getPosition();
        double ddx = cam.x - (be.getBlockPos().getX() + 0.5);
        double ddy = cam.y - be.getBlockPos().getY(), ddz = cam.z - (be.getBlockPos().getZ() + 0.5);
        // Aire minimale d'un quad, croissant avec le carré de la distance : en deçà il est ignoré.
        float minArea = (float) ((ddx * ddx + ddy * ddy + ddz * ddz) * 4.0e-6);
        if (!OPTIMISE) minArea = 0f;

        pose.pushPose();
        pose.translate(0.5, 0, 0.5); // origine au centre du bloc
        for (DoorModels.Part part : m.parts().values()) {
            DoorModels.Baked baked = parts.computeIfAbsent(part.name(), k -> new DoorModels.Baked());
            // La géométrie ne dépend que de l'orientation : l'ouverture passe par la pose.
            if (!baked.valid(m, 0f, key)) {
                baked.begin(m, 0f, key);
                DoorModels.bake(part, m.mats(), f, 0f, 0f, be.getBlockPos(), baked);
            }
            // Relight toutes les 10 unités de temps de jeu ; now < litAt = retour en
            // arrière de l'horloge : relit.
            if (!baked.lit || now - baked.litAt >= 10L || now < baked.litAt)
                DoorModels.relight(baked, be.getLevel(), now);
            String name = part.name();
            boolean leftLeaf = name.equals("gauche");
            boolean rightLeaf = name.equals("droit");

            pose.pushPose();
            // Parts not matched by their motion case are drawn in place.
            switch (t.motion) {
                case SWING -> {
                    if (leftLeaf || rightLeaf) {
                        // Les battants pivotent de 90° en sens opposés autour de leur charnière.
                        float ang = (float) Math.toRadians(90) * p * (leftLeaf ? -1 : 1);
                        pose.mulPose(pivot(f, part.px() + f.ox(), part.py() + f.oy(), ang));
                    }
                }
                case SLIDE2 -> {
                    if (leftLeaf || rightLeaf) {
                        float off = half * p * (leftLeaf ? -1 : 1);
                        pose.translate(off * f.rx(), 0, off * f.rz());
                    }
                }
                case SLIDE1 -> {
                    if (name.equals("battant")) {
                        // Coulisse latéralement de toute la largeur de la porte.
                        float off = -t.width * p;
                        pose.translate(off * f.rx(), 0, off * f.rz());
                    }
                }
                case LIFT -> {
                    if (name.equals("bras")) {
                        // Bascule autour de l'axe horizontal d, passant par le pivot du bras.
                        float hx = part.px() + f.ox(), hy = part.py() + f.oy();
                        // Same local-to-world mapping as bake(), applied to the arm pivot.
                        float cx = hx * f.rx() + hy * f.dx();
                        float cz = hx * f.rz() + hy * f.dz();
                        // Negative angle; at p = 1 this is −85°.
                        float ang = -(float) Math.toRadians(LIFT_DEG) * p;
                        pose.rotateAround(new Quaternionf().rotationAxis(ang, f.dx(), 0, f.dz()),
                                cx, part.pz() + f.oz(), cz);
                    }
                }
                case SINK -> {
                    // Translation pure vers le bas.
                    if (name.equals("mobile")) pose.translate(0, -SINK_DEPTH * p, 0);
                }
                default -> { }
            }
            // With OPTIMISE off, −1 disables back-face culling as well as the area test.
            DoorModels.emit(baked, pose.last(), vc, -1, OPTIMISE ? minArea : -1f);
            // Per-part push/pop keeps one part's motion from carrying into the next.
            pose.popPose();
        }
        pose.popPose();
    }

    /** Angle de bascule du bras à l'ouverture complète, en degrés. */
    private static final float LIFT_DEG = 85f;

    /** Descente de la partie mobile à l'ouverture complète, en blocs. */
    private static final float SINK_DEPTH = 1f;

    /** Matrice pivot : rotation de {@code a} autour d'un axe vertical passant par le
     *  point local (px, py) du repère {@code f}, exprimée en monde local. */
    static Matrix4f pivot(DoorModels.Frame f, float px, float py, float a) {
        float c = (float) Math.cos(a), s = (float) Math.sin(a);
        // A = F·R(a)·F⁻¹, F = base horizontale du repère.
        float fxx = f.rx(), fxz = f.dx(), fzx = f.rz(), fzz = f.dz();
        // Right is facing's clockwise neighbour, so det is ±1 for horizontal facings. For example,
        // NORTH gives 1·(−1) − 0·0 = −1.
        float det = fxx * fzz - fxz * fzx;
        float ixx = fzz / det, ixz = -fxz / det, izx = -fzx / det, izz = fxx / det;
        float Rxx = fxx * c + fxz * s, Rxz = -fxx * s + fxz * c;
        float Rzx = fzx * c + fzz * s, Rzz = -fzx * s + fzz * c;
        float axx = Rxx * ixx + Rxz * izx, axz = Rxx * ixz + Rxz * izz;
        float azx = Rzx * ixx + Rzz * izx, azz = Rzx * ixz + Rzz * izz;
        // Translation : P − A·P, P = pivot en monde local.
        float cpx = px * fxx + py * fxz, cpz = px * fzx + py * fzz;
        float tx = cpx - (axx * cpx + axz * cpz);
        float tz = cpz - (azx * cpx + azz * cpz);
        Matrix4f m = new Matrix4f();
        // JOML's mCR is column C, row R, so row 0 is (axx, 0, axz, tx) and row 2 is (azx, 0, azz,
        // tz). y and the other entries stay identity.
        m.m00(axx).m20(axz).m30(tx)
         .m02(azx).m22(azz).m32(tz);
        return m;
    }

    @Override
    public AABB getRenderBoundingBox(DoorBlockEntity be) {
        // Enveloppe de la porte ouverte : latéral (reach), profondeur (depth), hauteur (up).
        DoorType t = be.type();
        Direction facing = be.getBlockState().getValue(DoorBlock.FACING);
        Direction right = facing.getClockWise();
        BlockPos p = be.getBlockPos();
        // For example, width 3 gives reach 4; with SLIDE1, reach is 2·3 + 1 = 7.
        float reach = t.width + 1, depth = t.swing ? t.width / 2f + 1 : 2f,
              up = t.motion == DoorType.Motion.LIFT ? t.width + 2f : t.height + 1f;
        if (t.motion == DoorType.Motion.SLIDE1) reach = 2f * t.width + 1;
        // The two opposite lateral expansions cover both sides whatever the signs of right's
        // steps.
        return new AABB(p)
                .expandTowards(right.getStepX() * reach, up, right.getStepZ() * reach)
                .expandTowards(-right.getStepX() * reach, 0, -right.getStepZ() * reach)
                .expandTowards(-facing.getStepX() * depth, 0, -facing.getStepZ() * depth)
                .expandTowards(facing.getStepX(), 0, facing.getStepZ());
    }

    @Override
    public boolean shouldRenderOffScreen(DoorBlockEntity be) {
        // The open door's geometry can extend well beyond its own block.
        return true;
    }

    /**
     * Distance in blocks.
     */
    public int getViewDistance() { return 192; }
}
