// Stand-in for Minecraft (not served): draws entities with their renderers (nothing is drawn): an entity is drawn as
// its box, and the host prints what it was handed and how high the box reached the frame's buffers.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public class EntityRenderDispatcher {

    /** Draws the entity's box (its four sides, x y z from the camera) through {@code buffers}. */
    public <E extends Entity> void render(E entity, double x, double y, double z, float yRot, float partialTick,
                                          PoseStack pose, MultiBufferSource buffers, int light) {
        // yRot and partialTick are ignored here, unlike Minecraft, whose renderers turn and
        // interpolate the entity with them.
        MultiBufferSource.BufferSource frame = Minecraft.getInstance().renderBuffers().bufferSource();
        frame.top = Float.NEGATIVE_INFINITY;
        float w = entity.getBbWidth() / 2, h = entity.getBbHeight();
        Matrix4f m = pose.last().pose();
        VertexConsumer v = buffers.getBuffer(RenderType.entitySolid(null));
        float[][] sides = { { -w, -w, w, -w }, { w, -w, w, w }, { w, w, -w, w }, { -w, w, -w, -w } };
        for (float[] s : sides)
            for (float[] c : new float[][] { { s[0], 0, s[1] }, { s[2], 0, s[3] }, { s[2], h, s[3] }, { s[0], h, s[1] } }) {
                Vector3f p = m.transformPosition((float) x + c[0], (float) y + c[1], (float) z + c[2], new Vector3f());
                v.addVertex(p.x, p.y, p.z, 0xFFFFFFFF, 0, 0, OverlayTexture.NO_OVERLAY, light, 0, 1, 0);
            }
        Minecraft.getInstance().out.accept("[world] " + EntityType.getKey(entity.getType()) + " at "
                + String.format(java.util.Locale.ROOT, "%.1f, %.1f, %.1f", entity.getX(), entity.getY(), entity.getZ()) + ": "
                + (frame.top == Float.NEGATIVE_INFINITY ? "nothing drawn"
                        : String.format(java.util.Locale.ROOT, "drawn %.2f of %.2f blocks high", frame.top - y, h)));
    }
}
