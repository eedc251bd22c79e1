// Stand-in for Minecraft (not served): a kind of weapon or armor item (CrossbowItem).
package net.minecraft.world.item;

public class CrossbowItem extends Item {
    public CrossbowItem(Properties properties) { super(properties); }
}
