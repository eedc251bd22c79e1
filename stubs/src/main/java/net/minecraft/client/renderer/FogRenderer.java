// Stand-in for Minecraft (not served): the fog (nothing is drawn).
package net.minecraft.client.renderer;

public class FogRenderer {
    public enum FogMode { FOG_SKY, FOG_TERRAIN }
}
