// Stand-in for Minecraft (not served): the stacks an item holds (shulker box, wallet...), slot by slot.
package net.minecraft.world.item.component;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public final class ItemContainerContents {
    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());

    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items) { this.items = items; }

    public static ItemContainerContents fromItems(List<ItemStack> stacks) {
        int last = stacks.size() - 1;
        while (last >= 0 && stacks.get(last).isEmpty()) last--;
        if (last < 0) return EMPTY;
        List<ItemStack> l = new ArrayList<>();
        for (int i = 0; i <= last; i++) l.add(stacks.get(i).copy());
        return new ItemContainerContents(List.copyOf(l));
    }

    public void copyInto(NonNullList<ItemStack> into) {
        for (int i = 0; i < into.size(); i++) into.set(i, i < items.size() ? items.get(i).copy() : ItemStack.EMPTY);
    }

    public Stream<ItemStack> stream() { return items.stream().map(ItemStack::copy); }
    public Iterable<ItemStack> nonEmptyItems() { return items.stream().filter(s -> !s.isEmpty()).toList(); }
    /** NeoForge: the number of slots, and one slot's stack (a copy). */
    public int getSlots() { return items.size(); }
    public ItemStack getStackInSlot(int i) { return items.get(i).copy(); }

    @Override public boolean equals(Object o) {
        if (!(o instanceof ItemContainerContents c) || c.items.size() != items.size()) return false;
        for (int i = 0; i < items.size(); i++) if (!ItemStack.matches(items.get(i), c.items.get(i))) return false;
        return true;
    }
    /**
     * The hash is only the slot count in this stub, unlike Minecraft, which hashes the stacks
     * themselves.
     */
    @Override public int hashCode() { return items.size(); }
}
