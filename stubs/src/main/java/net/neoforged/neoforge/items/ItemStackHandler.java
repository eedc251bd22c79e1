// Stand-in for NeoForge (not served): an item handler over its own list of stacks.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

import java.util.ArrayList;
import java.util.List;

public class ItemStackHandler implements IItemHandlerModifiable {
    protected final List<ItemStack> stacks = new ArrayList<>();

    public ItemStackHandler() { this(1); }

    public ItemStackHandler(int size) { for (int i = 0; i < size; i++) stacks.add(ItemStack.EMPTY); }

    @Override public int getSlots() { return stacks.size(); }

    /**
     * A slot out of range throws the list's IndexOutOfBoundsException here, whereas NeoForge
     * checks the index first and throws its own RuntimeException.
     */
    @Override public ItemStack getStackInSlot(int slot) { return stacks.get(slot); }

    @Override public void setStackInSlot(int slot, ItemStack stack) {
        stacks.set(slot, stack);
        onContentsChanged(slot);
    }

    @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        return ItemHandlerHelper.insert(stack, stacks.get(slot), 99, simulate, s -> setStackInSlot(slot, s));
    }

    @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
        return ItemHandlerHelper.extract(stacks.get(slot), amount, simulate, s -> setStackInSlot(slot, s));
    }

    protected void onContentsChanged(int slot) { }
}
