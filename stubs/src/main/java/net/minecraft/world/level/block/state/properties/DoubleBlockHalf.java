// Stand-in for Minecraft (not served): the upper or lower half of a two-block-high block.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

public enum DoubleBlockHalf implements StringRepresentable {
    UPPER, LOWER;

    @Override public String getSerializedName() { return name().toLowerCase(java.util.Locale.ROOT); }
    @Override public String toString() { return getSerializedName(); }
}
