// Stand-in for TaCZ (not served): the gun smith table's menu, which crafts a recipe for its player.
package com.tacz.guns.inventory;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class GunSmithTableMenu extends AbstractContainerMenu {
    public GunSmithTableMenu(int containerId, Inventory inventory) { super(com.tacz.guns.init.TaczContent.GUN_SMITH_TABLE_MENU, containerId); }

    /** Gives the player what the recipe makes. */
    public void doCraft(ResourceLocation recipeId, Player player) {
        Level level = player.level();
        level.getRecipeManager().byKey(recipeId).ifPresent(h ->
                player.getInventory().placeItemBackInInventory(h.value().getResultItem(level.registryAccess()).copy()));
    }

    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }

    @Override public boolean stillValid(Player player) { return player.isAlive(); }
}
