// Stand-in for Minecraft (not served): one slot of a menu, showing a slot of a container.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Slot {
    private final int slot;
    public final Container container;
    public int index;
    public final int x, y;

    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    public ItemStack getItem() { return container.getItem(slot); }
    public boolean hasItem() { return !getItem().isEmpty(); }
    public void set(ItemStack stack) { container.setItem(slot, stack); setChanged(); }
    public void setByPlayer(ItemStack stack) { set(stack); }
    public void setChanged() { container.setChanged(); }
    public int getMaxStackSize() { return container.getMaxStackSize(); }
    public int getMaxStackSize(ItemStack stack) { return Math.min(getMaxStackSize(), stack.getMaxStackSize()); }
    public boolean mayPlace(ItemStack stack) { return true; }
    public boolean mayPickup(Player player) { return true; }
    public boolean isActive() { return true; }
    public ItemStack remove(int n) { return container.removeItem(slot, n); }
    public void onTake(Player player, ItemStack stack) { setChanged(); }

    /** Puts as much of the stack as fits into this slot; returns what is left. */
    public ItemStack safeInsert(ItemStack stack) {
        if (stack.isEmpty() || !mayPlace(stack)) return stack;
        ItemStack in = getItem();
        int n = Math.min(stack.getCount(), getMaxStackSize(stack) - in.getCount());
        if (n <= 0) return stack;
        // Stores through set, where Minecraft's safeInsert calls setByPlayer, so a subclass that
        // overrides setByPlayer is skipped on this path.
        if (in.isEmpty()) set(stack.split(n));
        else if (ItemStack.isSameItemSameComponents(in, stack)) { stack.shrink(n); in.grow(n); set(in); }
        return stack;
    }
}
