// Stand-in for Mojang Blaze3D (not served): a stack of transforms (real matrices, no drawing).
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {

    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() { stack.push(new Pose(new Matrix4f(), new Matrix3f())); }

    public void pushPose() { stack.push(new Pose(new Matrix4f(last().pose), new Matrix3f(last().normal))); }
    public void popPose() { stack.pop(); }
    public Pose last() { return stack.peek(); }

    public void translate(double x, double y, double z) { last().pose.translate((float) x, (float) y, (float) z); }
    public void translate(float x, float y, float z) { last().pose.translate(x, y, z); }
    /**
     * Only the position matrix is scaled; Minecraft's PoseStack also scales the normal matrix when
     * the scale is non-uniform or flips a sign.
     */
    public void scale(float x, float y, float z) { last().pose.scale(x, y, z); }
    public void mulPose(Quaternionf q) { last().pose.rotate(q); last().normal.rotate(q); }
    public void mulPose(Matrix4f m) { last().pose.mul(m); last().normal.mul(new Matrix3f(m).invert().transpose()); }
    public void rotateAround(Quaternionf q, float x, float y, float z) { last().pose.rotateAround(q, x, y, z); last().normal.rotate(q); }

    public static final class Pose {
        private final Matrix4f pose;
        private final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose() { return pose; }
        public Matrix3f normal() { return normal; }
    }
}
