// Stand-in for Minecraft (not served): a kind of weapon or armor item (MaceItem).
package net.minecraft.world.item;

/**
 * Adds no smash attack, unlike Minecraft's mace.
 */
public class MaceItem extends Item {
    public MaceItem(Properties properties) { super(properties); }
}
