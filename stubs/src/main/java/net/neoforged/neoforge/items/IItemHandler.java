// Stand-in for NeoForge (not served): an inventory seen by slots, to insert into and extract from.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

public interface IItemHandler {
    int getSlots();

    ItemStack getStackInSlot(int slot);

    /** Puts what fits in the slot; returns the rest (nothing changes when simulating). */
    ItemStack insertItem(int slot, ItemStack stack, boolean simulate);

    /** Takes up to amount items from the slot; returns them (nothing changes when simulating). */
    ItemStack extractItem(int slot, int amount, boolean simulate);
}
