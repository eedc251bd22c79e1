// Stand-in for Minecraft (not served): a kind of weapon or armor item (TridentItem).
package net.minecraft.world.item;

/**
 * Cannot be thrown here, unlike Minecraft's trident.
 */
public class TridentItem extends Item {
    public TridentItem(Properties properties) { super(properties); }
}
