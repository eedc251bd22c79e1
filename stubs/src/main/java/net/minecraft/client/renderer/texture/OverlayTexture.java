// Stand-in for Minecraft (not served): the packed overlay coordinates (hurt flash, white flash).
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    public static final int NO_WHITE_U = 0, RED_OVERLAY_V = 3, WHITE_OVERLAY_V = 10;
    public static final int NO_OVERLAY = pack(NO_WHITE_U, WHITE_OVERLAY_V);

    public static int pack(int u, int v) { return u | v << 16; }
}
