// Stand-in for Minecraft (not served): the menu of a chest: rows of 9 slots over the player's inventory.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Unlike Minecraft's, it takes a container of any size without checking that it holds rows × 9
 * slots.
 */
public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final int containerRows;

    public ChestMenu(MenuType<?> type, int containerId, Inventory inv, Container container, int rows) {
        super(type, containerId);
        this.container = container;
        this.containerRows = rows;
        container.startOpen(inv.player);
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < 9; c++) addSlot(new Slot(container, c + r * 9, 8 + c * 18, 18 + r * 18));
        int y = (rows - 4) * 18;
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++) addSlot(new Slot(inv, c + r * 9 + 9, 8 + c * 18, 103 + r * 18 + y));
        for (int c = 0; c < 9; c++) addSlot(new Slot(inv, c, 8 + c * 18, 161 + y));
    }

    public static ChestMenu threeRows(int id, Inventory inv) { return new ChestMenu(MenuType.GENERIC_9x3, id, inv, new SimpleContainer(27), 3); }
    public static ChestMenu sixRows(int id, Inventory inv) { return new ChestMenu(MenuType.GENERIC_9x6, id, inv, new SimpleContainer(54), 6); }
    public static ChestMenu threeRows(int id, Inventory inv, Container c) { return new ChestMenu(MenuType.GENERIC_9x3, id, inv, c, 3); }
    public static ChestMenu sixRows(int id, Inventory inv, Container c) { return new ChestMenu(MenuType.GENERIC_9x6, id, inv, c, 6); }

    public Container getContainer() { return container; }
    public int getRowCount() { return containerRows; }

    @Override public boolean stillValid(Player player) { return container.stillValid(player); }

    @Override public ItemStack quickMoveStack(Player player, int index) {
        Slot s = slots.get(index);
        if (!s.hasItem()) return ItemStack.EMPTY;
        ItemStack st = s.getItem(), copy = st.copy();
        int n = containerRows * 9;
        if (index < n ? !moveItemStackTo(st, n, slots.size(), true) : !moveItemStackTo(st, 0, n, false)) return ItemStack.EMPTY;
        if (st.isEmpty()) s.set(ItemStack.EMPTY); else s.setChanged();
        return copy;
    }

    @Override public void removed(Player player) {
        super.removed(player);
        container.stopOpen(player);
    }
}
