// Stand-in for Minecraft (not served): a kind of weapon or armor item (SwordItem).
package net.minecraft.world.item;

/**
 * No tier or attack damage, unlike Minecraft's SwordItem.
 */
public class SwordItem extends Item {
    public SwordItem(Properties properties) { super(properties); }
}
