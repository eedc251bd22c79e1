// Stand-in for Warborn (not served): a slot of the backpack's menu, whose index in the backpack's handler can change.
package com.raiiiden.warborn.common.object.slot;

import java.util.function.IntSupplier;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

public class DynamicBackpackSlot extends Slot {
    private final ItemStackHandler handler;
    private final IntSupplier index;

    public DynamicBackpackSlot(ItemStackHandler handler, IntSupplier index, int x, int y) {
        super(new SimpleContainer(0), 0, x, y);
        this.handler = handler;
        this.index = index;
    }

    private boolean valid() { int i = index.getAsInt(); return i >= 0 && i < handler.getSlots(); }

    @Override
    public ItemStack getItem() { return valid() ? handler.getStackInSlot(index.getAsInt()) : ItemStack.EMPTY; }

    @Override
    public void set(ItemStack stack) {
        if (valid()) handler.setStackInSlot(index.getAsInt(), stack);
        setChanged();
    }

    /** The slot's content changed (nothing more to do here: the handler holds it). */
    @Override
    public void setChanged() { }
}
