// Stand-in for Mojang Blaze3D (not served): the game window (none is opened: handle 0, the GUI's size).
package com.mojang.blaze3d.platform;

public class Window {
    private final int guiWidth, guiHeight;

    public Window(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public long getWindow() { return 0L; }
}
