// Stand-in for Minecraft (not served): sky light or block light.
package net.minecraft.world.level;

public enum LightLayer { SKY, BLOCK }
