// Stand-in for Minecraft (not served): a kind of weapon or armor item (ArmorItem).
package net.minecraft.world.item;

public class ArmorItem extends Item {
    public ArmorItem(Properties properties) { super(properties); }
}
