// Stand-in for Minecraft (not served): a container backed by a list of stacks.
package net.minecraft.world;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {

    private final int size;
    private final NonNullList<ItemStack> items;

    public SimpleContainer(int size) {
        this.size = size;
        this.items = NonNullList.withSize(size, ItemStack.EMPTY);
    }

    public SimpleContainer(ItemStack... stacks) {
        this.size = stacks.length;
        this.items = NonNullList.of(ItemStack.EMPTY, stacks);
    }

    public NonNullList<ItemStack> getItems() { return items; }

    @Override public int getContainerSize() { return size; }
    @Override public boolean isEmpty() { for (ItemStack s : items) if (!s.isEmpty()) return false; return true; }
    @Override public ItemStack getItem(int slot) { return slot >= 0 && slot < size ? items.get(slot) : ItemStack.EMPTY; }

    @Override public ItemStack removeItem(int slot, int count) {
        if (slot < 0 || slot >= size || items.get(slot).isEmpty() || count <= 0) return ItemStack.EMPTY;
        ItemStack out = items.get(slot).split(count);
        if (items.get(slot).isEmpty()) items.set(slot, ItemStack.EMPTY);
        setChanged();
        return out;
    }

    @Override public ItemStack removeItemNoUpdate(int slot) {
        ItemStack s = items.get(slot);
        if (s.isEmpty()) return ItemStack.EMPTY;
        items.set(slot, ItemStack.EMPTY);
        return s;
    }

    @Override public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        stack.limitSize(getMaxStackSize(stack));
        setChanged();
    }

    /** Puts the stack in: first onto stacks of the same item, then into empty slots. Returns what did not fit. */
    public ItemStack addItem(ItemStack stack) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack rest = stack.copy();
        for (int i = 0; i < size && !rest.isEmpty(); i++) {
            ItemStack s = items.get(i);
            if (s.isEmpty() || !ItemStack.isSameItemSameComponents(s, rest)) continue;
            int move = Math.min(rest.getCount(), getMaxStackSize(s) - s.getCount());
            if (move > 0) { s.grow(move); rest.shrink(move); setChanged(); }
        }
        for (int i = 0; i < size && !rest.isEmpty(); i++) {
            if (items.get(i).isEmpty()) { items.set(i, rest.split(getMaxStackSize(rest))); setChanged(); }
        }
        return rest.isEmpty() ? ItemStack.EMPTY : rest;
    }

    /**
     * Does nothing here, unlike Minecraft's SimpleContainer, where it notifies each added
     * listener; this stub has no listeners at all.
     */
    @Override public void setChanged() { }
    @Override public boolean stillValid(Player player) { return true; }
    @Override public void clearContent() { items.clear(); setChanged(); }

    @Override public String toString() { return items.stream().filter(s -> !s.isEmpty()).toList().toString(); }
}
