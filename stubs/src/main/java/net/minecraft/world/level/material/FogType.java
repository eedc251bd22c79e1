// Stand-in for Minecraft (not served): what the camera is in, for fog.
package net.minecraft.world.level.material;

public enum FogType { LAVA, WATER, POWDER_SNOW, NONE }
