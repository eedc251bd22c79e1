// Stand-in for Mojang Blaze3D (not served): where a renderer sends its vertices (transforms applied here, nothing drawn).
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);
    VertexConsumer setColor(int r, int g, int b, int a);
    VertexConsumer setUv(float u, float v);
    VertexConsumer setUv1(int u, int v);
    VertexConsumer setUv2(int u, int v);
    VertexConsumer setNormal(float x, float y, float z);

    default void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light, float nx, float ny, float nz) {
        addVertex(x, y, z).setColor(color).setUv(u, v).setOverlay(overlay).setLight(light).setNormal(nx, ny, nz);
    }

    default VertexConsumer setColor(float r, float g, float b, float a) { return setColor((int) (r * 255), (int) (g * 255), (int) (b * 255), (int) (a * 255)); }
    default VertexConsumer setColor(int argb) { return setColor(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24); }
    default VertexConsumer setLight(int packed) { return setUv2(packed & 0xFFFF, packed >> 16 & 0xFFFF); }
    default VertexConsumer setOverlay(int packed) { return setUv1(packed & 0xFFFF, packed >> 16 & 0xFFFF); }

    default VertexConsumer addVertex(Matrix4f m, float x, float y, float z) {
        Vector3f v = m.transformPosition(x, y, z, new Vector3f());
        return addVertex(v.x, v.y, v.z);
    }

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) { return addVertex(pose.pose(), x, y, z); }

    /**
     * The normal goes through the normal matrix and is never renormalized; Minecraft's version
     * normalizes it once a non-uniform scale has marked the pose's normals untrusted.
     */
    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f n = pose.normal().transform(x, y, z, new Vector3f());
        return setNormal(n.x, n.y, n.z);
    }
}
