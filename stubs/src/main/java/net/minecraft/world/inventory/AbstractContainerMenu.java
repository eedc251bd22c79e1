// Stand-in for Minecraft (not served): an open menu: its slots, the stack the cursor carries, and clicks.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The two broadcast methods do nothing here, so no slot change is synced, unlike Minecraft's
 * menus.
 */
public abstract class AbstractContainerMenu {

    public final NonNullList<Slot> slots = NonNullList.create();
    public final int containerId;
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public Slot getSlot(int i) { return slots.get(i); }

    public NonNullList<ItemStack> getItems() {
        NonNullList<ItemStack> l = NonNullList.create();
        for (Slot s : slots) l.add(s.getItem());
        return l;
    }

    /**
     * The state id is ignored here; Minecraft's menu stores it.
     */
    public void setItem(int slot, int stateId, ItemStack stack) { getSlot(slot).set(stack); }

    public ItemStack getCarried() { return carried; }
    public void setCarried(ItemStack s) { carried = s; }

    public abstract ItemStack quickMoveStack(Player player, int index);
    public abstract boolean stillValid(Player player);

    public void broadcastChanges() { }
    public void broadcastFullState() { }

    /** A click on a slot (-999: outside the window). */
    public void clicked(int slotId, int button, ClickType type, Player player) {
        // Only quick move, pickup and swap on a slot act here; a click outside (-999) does not
        // drop the carried stack, and other click types do nothing, unlike Minecraft.
        if (type == ClickType.QUICK_MOVE && slotId >= 0) {
            quickMoveStack(player, slotId);
        } else if (type == ClickType.PICKUP && slotId >= 0) {
            Slot s = getSlot(slotId);
            ItemStack in = s.getItem();
            if (carried.isEmpty()) {
                if (!in.isEmpty() && s.mayPickup(player)) { carried = s.remove(button == 0 ? in.getCount() : (in.getCount() + 1) / 2); s.onTake(player, carried); }
            } else if (s.mayPlace(carried)) {
                // A right click puts the whole carried stack in, where Minecraft puts one item.
                if (in.isEmpty() || ItemStack.isSameItemSameComponents(in, carried)) carried = s.safeInsert(carried);
                else if (s.mayPickup(player)) { s.set(carried); carried = in; }
            }
        } else if (type == ClickType.SWAP && slotId >= 0) {
            Slot s = getSlot(slotId);
            ItemStack hot = player.getInventory().getItem(button), in = s.getItem();
            if (s.mayPickup(player) && (hot.isEmpty() || s.mayPlace(hot))) { player.getInventory().setItem(button, in); s.set(hot); }
        }
    }

    /** Closing: the carried stack goes back to the player. */
    public void removed(Player player) {
        if (!carried.isEmpty()) {
            player.getInventory().placeItemBackInInventory(carried);
            carried = ItemStack.EMPTY;
        }
    }


    /** Moves the stack into the slots [start, end): onto stacks of the same item first, then into empty slots. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int i = reverse ? end - 1 : start; !stack.isEmpty() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
                Slot s = slots.get(i);
                ItemStack in = s.getItem();
                if (in.isEmpty() || !ItemStack.isSameItemSameComponents(stack, in)) continue;
                int max = s.getMaxStackSize(in), n = Math.min(stack.getCount(), max - in.getCount());
                if (n > 0) { in.grow(n); stack.shrink(n); s.setChanged(); moved = true; }
            }
        }
        for (int i = reverse ? end - 1 : start; !stack.isEmpty() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
            Slot s = slots.get(i);
            if (!s.getItem().isEmpty() || !s.mayPlace(stack)) continue;
            s.setByPlayer(stack.split(s.getMaxStackSize(stack)));
            moved = true;
            break;
        }
        return moved;
    }
}
