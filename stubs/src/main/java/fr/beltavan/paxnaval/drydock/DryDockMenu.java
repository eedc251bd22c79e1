// Stand-in for PaxNaval (not served): the dry dock's menu: the dock it was opened on.
package fr.beltavan.paxnaval.drydock;

import fr.beltavan.paxnaval.PaxNavalContent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class DryDockMenu extends AbstractContainerMenu {
    private final DryDockBlockEntity dock;

    public DryDockMenu(int containerId, Inventory inventory, DryDockBlockEntity dock) {
        super(PaxNavalContent.DRY_DOCK_MENU, containerId);
        this.dock = dock;
    }

    public DryDockBlockEntity getDock() { return dock; }

    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }

    @Override public boolean stillValid(Player player) { return dock != null && !dock.isRemoved(); }
}
