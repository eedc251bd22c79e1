// Stand-in for NeoForge (not served): an item handler over a game Container.
package net.neoforged.neoforge.items.wrapper;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.ItemHandlerHelper;

public class InvWrapper implements IItemHandlerModifiable {
    private final Container inv;

    public InvWrapper(Container inv) { this.inv = inv; }


    @Override public int getSlots() { return inv.getContainerSize(); }

    @Override public ItemStack getStackInSlot(int slot) { return inv.getItem(slot); }

    @Override public void setStackInSlot(int slot, ItemStack stack) {
        inv.setItem(slot, stack);
        inv.setChanged();
    }

    @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (!inv.canPlaceItem(slot, stack)) return stack;
        return ItemHandlerHelper.insert(stack, inv.getItem(slot), inv.getMaxStackSize(), simulate, s -> setStackInSlot(slot, s));
    }

    @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
        // Extraction sets the slot's remaining stack directly, whereas NeoForge's wrapper takes
        // the items through the container's removeItem.
        return ItemHandlerHelper.extract(inv.getItem(slot), amount, simulate, s -> setStackInSlot(slot, s));
    }
}
