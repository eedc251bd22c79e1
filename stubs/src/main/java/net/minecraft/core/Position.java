// Stand-in for Minecraft (not served): a point in space.
package net.minecraft.core;

public interface Position {
    double x();
    double y();
    double z();
}
