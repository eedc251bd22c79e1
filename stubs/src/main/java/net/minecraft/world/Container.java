// Stand-in for Minecraft (not served): a fixed number of slots holding item stacks.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import java.util.function.Predicate;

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
    default boolean canTakeItem(Container target, int slot, ItemStack stack) { return true; }

    default int countItem(Item item) {
        int n = 0;
        for (int i = 0; i < getContainerSize(); i++) if (getItem(i).is(item)) n += getItem(i).getCount();
        return n;
    }

    default boolean hasAnyMatching(Predicate<ItemStack> p) {
        for (int i = 0; i < getContainerSize(); i++) if (p.test(getItem(i))) return true;
        return false;
    }

}
