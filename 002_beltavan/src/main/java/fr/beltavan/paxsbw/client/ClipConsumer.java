package fr.beltavan.paxsbw.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;

/** Clips every emitted quad to y <= {@link #cutY}: quads fully above are skipped, the rest are clamped. */
final class ClipConsumer implements VertexConsumer {

    private final VertexConsumer out;
    private final float cutY;

    // current quad buffer (4 vertices)
    private final float[] x = new float[4], y = new float[4], z = new float[4];
    private final float[] u = new float[4], v = new float[4];
    private final float[] nx = new float[4], ny = new float[4], nz = new float[4];
    private final int[] color = new int[4], overlay = new int[4], light = new int[4];
    private int count = 0;
    /**
     * Marks a vertex opened by the short addVertex and still open to the setters below. It joins
     * the quad only when the next vertex starts or finish runs. Setters called with nothing
     * pending are ignored.
     */
    private boolean pending = false;

    ClipConsumer(VertexConsumer out, float cutY) {
        this.out = out;
        this.cutY = cutY;
    }

    @Override
    public VertexConsumer addVertex(float px, float py, float pz) {
        completePending();
        int i = count;
        x[i] = px; y[i] = py; z[i] = pz;
        // These defaults apply to attributes the caller never sets: opaque white, no overlay,
        // full-bright light and an upward normal.
        color[i] = 0xFFFFFFFF;
        u[i] = 0; v[i] = 0;
        overlay[i] = OverlayTexture.NO_OVERLAY;
        light[i] = 0xF000F0;
        nx[i] = 0; ny[i] = 1; nz[i] = 0;
        pending = true;
        return this;
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        if (pending) {
            color[count] = (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF);
        }
        return this;
    }

    @Override
    public VertexConsumer setUv(float pu, float pv) {
        if (pending) {
            u[count] = pu; v[count] = pv;
        }
        return this;
    }

    @Override
    public VertexConsumer setUv1(int pu, int pv) {
        if (pending) {
            // The two 16-bit values are packed low-first into one int, the same packed form the
            // full-vertex path receives.
            overlay[count] = (pu & 0xFFFF) | ((pv & 0xFFFF) << 16);
        }
        return this;
    }

    @Override
    public VertexConsumer setUv2(int pu, int pv) {
        if (pending) {
            light[count] = (pu & 0xFFFF) | ((pv & 0xFFFF) << 16);
        }
        return this;
    }

    @Override
    public VertexConsumer setNormal(float px, float py, float pz) {
        if (pending) {
            nx[count] = px; ny[count] = py; nz[count] = pz;
        }
        return this;
    }

    // Full-vertex path: commits any pending vertex first, stores this one,
    // then emits the quad once it holds 4 vertices.
    @Override
    public void addVertex(float px, float py, float pz, int pColor, float pu, float pv,
                          int pOverlay, int pLight, float pnx, float pny, float pnz) {
        completePending();
        int i = count;
        x[i] = px; y[i] = py; z[i] = pz;
        color[i] = pColor;
        u[i] = pu; v[i] = pv;
        overlay[i] = pOverlay;
        light[i] = pLight;
        nx[i] = pnx; ny[i] = pny; nz[i] = pnz;
        count++;
        if (count == 4) {
            flushQuad();
        }
    }

    /** Commits the pending vertex (if any) into the quad buffer. */
    private void completePending() {
        if (!pending) {
            return;
        }
        pending = false;
        count++;
        if (count == 4) {
            flushQuad();
        }
    }

    /** Drop any dangling quad and reset state, ready for the next part. */
    void finish() {
        // A quad with fewer than 4 vertices is discarded here, never emitted.
        completePending();
        count = 0;
    }

    private void flushQuad() {
        // The count is reset before the skip test, so the next vertex always starts a fresh quad.
        count = 0;
        // Entirely above the cut plane: skip the quad.
        if (y[0] > cutY && y[1] > cutY && y[2] > cutY && y[3] > cutY) {
            return;
        }
        for (int i = 0; i < 4; i++) {
            out.addVertex(x[i], Math.min(y[i], cutY), z[i], color[i], u[i], v[i],
                    overlay[i], light[i], nx[i], ny[i], nz[i]);
        }
    }
}
