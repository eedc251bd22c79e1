// Stand-in for Minecraft (not served): something whose content can be emptied.
package net.minecraft.world;

public interface Clearable {
    void clearContent();
}
