// Stand-in for Minecraft (not served): a texture drawn by the code, pixel by pixel (kept in memory).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {

    private NativeImage pixels;
    public int uploads;

    public DynamicTexture(NativeImage image) { this.pixels = image; }

    public DynamicTexture(int width, int height, boolean clear) { this(new NativeImage(width, height, clear)); }

    public NativeImage getPixels() { return pixels; }


    /**
     * Only counts calls in this stub, unlike Minecraft, which sends the pixels to the GPU.
     */
    public void upload() { uploads++; }

    @Override public void close() { if (pixels != null) pixels.close(); pixels = null; }
}
