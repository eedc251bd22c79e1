// Stand-in for NeoForge (not served): helpers to move items into inventories.
package net.neoforged.neoforge.items;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import java.util.function.Consumer;

public class ItemHandlerHelper {
    /** Into the player's inventory; what does not fit is dropped at the player's feet. */
    public static void giveItemToPlayer(Player player, ItemStack stack) {
        if (stack.isEmpty()) return;
        ItemStack rest = stack.copy();
        player.getInventory().add(rest);
        if (!rest.isEmpty()) player.drop(rest, false);
    }

    /** Puts stack onto current (a slot of at most limit items); set takes the slot's new stack; returns the rest. */
    public static ItemStack insert(ItemStack stack, ItemStack current, int limit, boolean simulate, Consumer<ItemStack> set) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        if (!current.isEmpty() && !ItemStack.isSameItemSameComponents(stack, current)) return stack;
        int moved = Math.min(Math.min(limit, stack.getMaxStackSize()) - current.getCount(), stack.getCount());
        if (moved <= 0) return stack;
        if (!simulate) set.accept(stack.copyWithCount(current.getCount() + moved));
        return moved == stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - moved);
    }

    /** Takes up to amount items off current; set takes the slot's new stack; returns what was taken. */
    public static ItemStack extract(ItemStack current, int amount, boolean simulate, Consumer<ItemStack> set) {
        if (amount <= 0 || current.isEmpty()) return ItemStack.EMPTY;
        int taken = Math.min(amount, current.getCount());
        if (!simulate) set.accept(taken == current.getCount() ? ItemStack.EMPTY : current.copyWithCount(current.getCount() - taken));
        return current.copyWithCount(taken);
    }
}
