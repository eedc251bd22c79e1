// Stand-in for Minecraft (not served): a player's inventory: 36 main slots (the first 9 the hotbar), 4 armor, 1 off hand.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

import java.util.List;

/**
 * Slots 0–35 are the main inventory, 36–39 armor and 40 the off hand, as in Minecraft; setChanged
 * here does nothing, where Minecraft's counts changes.
 */
public class Inventory implements Container {

    public static final int INVENTORY_SIZE = 36, SLOT_OFFHAND = 40;

    public final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;
    public final Player player;

    public Inventory(Player player) { this.player = player; }

    public static boolean isHotbarSlot(int slot) { return slot >= 0 && slot < 9; }

    public ItemStack getSelected() { return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY; }

    @Override public int getContainerSize() { return items.size() + armor.size() + offhand.size(); }

    @Override public boolean isEmpty() {
        for (List<ItemStack> l : compartments) for (ItemStack s : l) if (!s.isEmpty()) return false;
        return true;
    }

    private NonNullList<ItemStack> compartment(int[] slot) {
        for (NonNullList<ItemStack> l : compartments) {
            if (slot[0] < l.size()) return l;
            slot[0] -= l.size();
        }
        return null;
    }

    @Override public ItemStack getItem(int slot) {
        int[] i = {slot};
        // A negative slot gives EMPTY here, where Minecraft's lookup throws an index error;
        // setItem likewise ignores it.
        NonNullList<ItemStack> l = slot < 0 ? null : compartment(i);
        return l == null ? ItemStack.EMPTY : l.get(i[0]);
    }

    @Override public void setItem(int slot, ItemStack stack) {
        int[] i = {slot};
        NonNullList<ItemStack> l = slot < 0 ? null : compartment(i);
        if (l != null) l.set(i[0], stack);
    }

    @Override public ItemStack removeItem(int slot, int count) {
        int[] i = {slot};
        NonNullList<ItemStack> l = slot < 0 ? null : compartment(i);
        if (l == null || l.get(i[0]).isEmpty()) return ItemStack.EMPTY;
        ItemStack out = l.get(i[0]).split(count);
        if (l.get(i[0]).isEmpty()) l.set(i[0], ItemStack.EMPTY);
        return out;
    }

    @Override public ItemStack removeItemNoUpdate(int slot) {
        ItemStack s = getItem(slot);
        if (s.isEmpty()) return ItemStack.EMPTY;
        setItem(slot, ItemStack.EMPTY);
        return s;
    }

    public void removeItem(ItemStack stack) {
        for (NonNullList<ItemStack> l : compartments)
            for (int i = 0; i < l.size(); i++) if (l.get(i) == stack) { l.set(i, ItemStack.EMPTY); return; }
    }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i;
        return -1;
    }


    public boolean contains(ItemStack stack) {
        for (List<ItemStack> l : compartments)
            for (ItemStack s : l) if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack)) return true;
        return false;
    }

    private boolean hasRemainingSpaceForItem(ItemStack into, ItemStack stack) {
        return !into.isEmpty() && ItemStack.isSameItemSameComponents(into, stack) && into.isStackable() && into.getCount() < getMaxStackSize(into);
    }

    public int getSlotWithRemainingSpace(ItemStack stack) {
        if (hasRemainingSpaceForItem(getItem(selected), stack)) return selected;
        if (hasRemainingSpaceForItem(getItem(SLOT_OFFHAND), stack)) return SLOT_OFFHAND;
        for (int i = 0; i < items.size(); i++) if (hasRemainingSpaceForItem(items.get(i), stack)) return i;
        return -1;
    }

    private int addResource(ItemStack stack) {
        int slot = getSlotWithRemainingSpace(stack);
        if (slot == -1) slot = getFreeSlot();
        return slot == -1 ? stack.getCount() : addResource(slot, stack);
    }

    private int addResource(int slot, ItemStack stack) {
        int count = stack.getCount();
        ItemStack in = getItem(slot);
        if (in.isEmpty()) {
            in = stack.copyWithCount(0);
            setItem(slot, in);
        }
        int move = Math.min(count, getMaxStackSize(in) - in.getCount());
        if (move <= 0) return count;
        in.grow(move);
        return count - move;
    }

    /** Puts the stack in (onto stacks of the same item first, then into free slots); what does not fit stays in the
     *  given stack. False when nothing more could be put in. */
    public boolean add(ItemStack stack) { return add(-1, stack); }

    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (stack.isDamaged()) {
            if (slot == -1) slot = getFreeSlot();
            // No pop animation time is set on the stored stack, unlike Minecraft.
            if (slot >= 0) { items.set(slot, stack.copyAndClear()); return true; }
            if (player.hasInfiniteMaterials()) { stack.setCount(0); return true; }
            return false;
        }
        int before;
        do {
            before = stack.getCount();
            stack.setCount(slot == -1 ? addResource(stack) : addResource(slot, stack));
        } while (!stack.isEmpty() && stack.getCount() < before);
        if (stack.getCount() == before && player.hasInfiniteMaterials()) { stack.setCount(0); return true; }
        return stack.getCount() < before;
    }

    /** Puts the stack back; what does not fit is dropped at the player's feet. */
    public void placeItemBackInInventory(ItemStack stack) {
        // Minecraft's version fills slots directly and drops the rest; going through add means a
        // player with infinite materials, when nothing fits, loses the stack instead of dropping
        // it.
        add(stack);
        if (!stack.isEmpty()) player.drop(stack, false);
    }


    @Override public void setChanged() { }
    @Override public boolean stillValid(Player p) { return p == player && player.isAlive(); }
    @Override public void clearContent() { for (List<ItemStack> l : compartments) l.clear(); }

    public void dropAll() {
        for (List<ItemStack> l : compartments)
            for (int i = 0; i < l.size(); i++) if (!l.get(i).isEmpty()) { player.drop(l.get(i), true); l.set(i, ItemStack.EMPTY); }
    }
}
