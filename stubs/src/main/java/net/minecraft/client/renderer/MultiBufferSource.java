// Stand-in for Minecraft (not served): hands out a vertex buffer for each kind of drawing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {

    VertexConsumer getBuffer(RenderType type);

    /** The frame's buffers: they take the vertices and drop them (nothing is drawn); count them, and keep the highest y. */
    class BufferSource implements MultiBufferSource {
        public int vertices;
        public float top = Float.NEGATIVE_INFINITY;

        private final VertexConsumer sink = new VertexConsumer() {
            @Override public VertexConsumer addVertex(float x, float y, float z) { vertices++; top = Math.max(top, y); return this; }
            @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
            @Override public VertexConsumer setUv(float u, float v) { return this; }
            @Override public VertexConsumer setUv1(int u, int v) { return this; }
            @Override public VertexConsumer setUv2(int u, int v) { return this; }
            @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
        };

        /**
         * Ignores the type: one sink for all, unlike Minecraft's per-type buffers.
         */
        @Override public VertexConsumer getBuffer(RenderType type) { return sink; }

        public void endBatch() { }

        public void endBatch(RenderType type) { }
    }
}
