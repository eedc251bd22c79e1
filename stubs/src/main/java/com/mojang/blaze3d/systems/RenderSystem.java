// Stand-in for Mojang Blaze3D (not served): the render state (nothing is drawn). The render thread is the one that
// first asks for the client.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private static Thread renderThread;

    private RenderSystem() { }

    public static void initRenderThread() { if (renderThread == null) renderThread = Thread.currentThread(); }

    public static boolean isOnRenderThread() { return renderThread == null || Thread.currentThread() == renderThread; }

}
