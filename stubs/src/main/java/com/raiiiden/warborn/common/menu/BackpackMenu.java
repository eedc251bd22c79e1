// Stand-in for Warborn (not served): the backpack's menu: its slots (dynamic backpack slots) over the player's inventory.
package com.raiiiden.warborn.common.menu;

import com.raiiiden.warborn.Warborn;
import com.raiiiden.warborn.common.item.BackpackItem;
import com.raiiiden.warborn.common.object.slot.DynamicBackpackSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

public class BackpackMenu extends AbstractContainerMenu {
    public BackpackMenu(int containerId, Inventory inv, ItemStack backpack) {
        super(Warborn.BACKPACK_MENU, containerId);
        ItemStackHandler handler = BackpackItem.handler(backpack);
        for (int c = 0; c < BackpackItem.SIZE; c++) {
            int i = c;
            addSlot(new DynamicBackpackSlot(handler, () -> i, 8 + c * 18, 18));
        }
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++) addSlot(new Slot(inv, c + r * 9 + 9, 8 + c * 18, 50 + r * 18));
        for (int c = 0; c < 9; c++) addSlot(new Slot(inv, c, 8 + c * 18, 108));
    }

    @Override public boolean stillValid(Player player) { return true; }

    @Override public ItemStack quickMoveStack(Player player, int index) {
        Slot s = slots.get(index);
        if (!s.hasItem()) return ItemStack.EMPTY;
        ItemStack st = s.getItem(), copy = st.copy();
        int n = BackpackItem.SIZE;
        if (index < n ? !moveItemStackTo(st, n, slots.size(), true) : !moveItemStackTo(st, 0, n, false)) return ItemStack.EMPTY;
        if (st.isEmpty()) s.set(ItemStack.EMPTY); else s.setChanged();
        return copy;
    }
}
