// Stand-in for Minecraft (not served): a kind of weapon or armor item (BowItem).
package net.minecraft.world.item;

public class BowItem extends Item {
    public BowItem(Properties properties) { super(properties); }
}
