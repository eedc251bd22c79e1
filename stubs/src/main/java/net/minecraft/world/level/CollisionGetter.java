// Stand-in for Minecraft (not served): something whose blocks have collision shapes.
package net.minecraft.world.level;

public interface CollisionGetter extends BlockGetter {
}
