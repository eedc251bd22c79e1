// Stand-in for Warborn (not served): a slot of the worn backpack, whose index in the backpack's handler can change.
package com.raiiiden.warborn.common.object.slot;

import java.util.function.IntSupplier;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

public class DynamicBackpackSlot {
    private final ItemStackHandler handler;
    private final IntSupplier index;

    public DynamicBackpackSlot(ItemStackHandler handler, IntSupplier index) {
        this.handler = handler;
        this.index = index;
    }

    private boolean valid() { int i = index.getAsInt(); return i >= 0 && i < handler.getSlots(); }

    public ItemStack getItem() { return valid() ? handler.getStackInSlot(index.getAsInt()) : ItemStack.EMPTY; }

    public void set(ItemStack stack) {
        if (valid()) handler.setStackInSlot(index.getAsInt(), stack);
        setChanged();
    }

    /** The slot's content changed (nothing more to do here: the handler holds it). */
    public void setChanged() { }
}
