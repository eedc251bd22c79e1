// Stand-in for Minecraft (not served): the stacks a bundle holds.
package net.minecraft.world.item.component;

import net.minecraft.world.item.ItemStack;

import java.util.List;

public final class BundleContents {
    public static final BundleContents EMPTY = new BundleContents(List.of());

    private final List<ItemStack> items;

    public BundleContents(List<ItemStack> items) { this.items = List.copyOf(items); }

    public Iterable<ItemStack> items() { return items; }
    public int size() { return items.size(); }
    public boolean isEmpty() { return items.isEmpty(); }
}
