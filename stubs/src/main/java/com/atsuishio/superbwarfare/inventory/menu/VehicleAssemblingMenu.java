// Stand-in for Superb Warfare (not served): the assembling table's menu: its table (level, position), its player and the selected recipe.
package com.atsuishio.superbwarfare.inventory.menu;

import com.atsuishio.superbwarfare.recipe.vehicle.VehicleAssemblingIngredient;
import com.atsuishio.superbwarfare.recipe.vehicle.VehicleAssemblingRecipe;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;

public class VehicleAssemblingMenu extends AbstractContainerMenu {
    private final ContainerLevelAccess access;
    /** Opened from a vehicle (a mobile table) rather than from a table block. */
    private final boolean isVehicleMenu;
    private final Player player;
    private ResourceLocation selectedRecipe;

    public VehicleAssemblingMenu(int containerId, Inventory inventory, ContainerLevelAccess access, boolean isVehicleMenu) {
        super(com.atsuishio.superbwarfare.init.SbwContent.VEHICLE_ASSEMBLING_MENU, containerId);
        this.access = access;
        this.isVehicleMenu = isVehicleMenu;
        this.player = inventory.player;
    }

    public Player getPlayer() { return player; }
    public boolean isVehicleMenu() { return isVehicleMenu; }
    public ResourceLocation getSelectedRecipe() { return selectedRecipe; }
    public void setSelectedRecipe(ResourceLocation id) { selectedRecipe = id; }

    public VehicleAssemblingRecipe getRecipeById(ResourceLocation id, RecipeManager recipes) {
        return recipes.byKey(id).map(RecipeHolder::value).orElse(null) instanceof VehicleAssemblingRecipe r ? r : null;
    }

    /** Takes the ingredients from the player, then spawns the vehicle at the table (or gives its item). */
    public void assembleVehicle(ResourceLocation id, ServerPlayer player) {
        Level level = player.level();
        VehicleAssemblingRecipe recipe = getRecipeById(id, level.getRecipeManager());
        if (recipe == null || !takeIngredients(player.getInventory(), recipe)) return;
        Entity vehicle = EntityType.byString(recipe.result.entityTypeString).map(t -> (Entity) t.create(level)).orElse(null);
        if (vehicle == null) {
            player.getInventory().placeItemBackInInventory(recipe.getResultItem(level.registryAccess()).copy());
            return;
        }
        BlockPos pos = access.evaluate((l, p) -> p).orElse(player.blockPosition());
        vehicle.moveTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, player.getYRot(), 0);
        level.addFreshEntity(vehicle);
    }

    private static boolean takeIngredients(Inventory inv, VehicleAssemblingRecipe recipe) {
        for (VehicleAssemblingIngredient ing : recipe.inputs) {
            int have = 0;
            for (int i = 0; i < inv.getContainerSize(); i++) {
                if (ing.getIngredient().test(inv.getItem(i))) have += inv.getItem(i).getCount();
            }
            if (have < ing.count) return false;
        }
        for (VehicleAssemblingIngredient ing : recipe.inputs) {
            int need = ing.count;
            for (int i = 0; i < inv.getContainerSize() && need > 0; i++) {
                ItemStack s = inv.getItem(i);
                if (!s.isEmpty() && ing.getIngredient().test(s)) need -= inv.removeItem(i, Math.min(need, s.getCount())).getCount();
            }
        }
        return true;
    }

    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }

    @Override public boolean stillValid(Player player) { return player.isAlive(); }
}
