// Stand-in for Minecraft (not served): a fixed number of slots holding item stacks.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;


public interface Container extends Clearable {
    int getContainerSize();
    boolean isEmpty();
    ItemStack getItem(int slot);
    ItemStack removeItem(int slot, int count);
    ItemStack removeItemNoUpdate(int slot);
    void setItem(int slot, ItemStack stack);
    void setChanged();
    boolean stillValid(Player player);

    default int getMaxStackSize() { return 99; }
    default int getMaxStackSize(ItemStack stack) { return Math.min(getMaxStackSize(), stack.getMaxStackSize()); }
    default void startOpen(Player player) { }
    default void stopOpen(Player player) { }
    default boolean canPlaceItem(int slot, ItemStack stack) { return true; }



}
