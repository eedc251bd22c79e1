// Stand-in for Minecraft (not served): a value with a name for saving.
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
