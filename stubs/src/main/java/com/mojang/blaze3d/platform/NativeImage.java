// Stand-in for Mojang Blaze3D (not served): an image in memory, its pixels kept (ABGR).
package com.mojang.blaze3d.platform;

public class NativeImage implements AutoCloseable {

    private final int width, height;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }

    public void setPixelRGBA(int x, int y, int abgr) { pixels[y * width + x] = abgr; }

    /**
     * Frees nothing here, unlike Blaze3D, which frees native memory.
     */
    @Override public void close() { }
}
