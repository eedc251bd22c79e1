// Stand-in for Superb Warfare (not served): what SBW registers: the assembling table, its menu and screen, two
// vehicles, the container that holds one, and the reader of its vehicle recipes (data/<ns>/recipe/*.json of type superbwarfare:vehicle_assembling).
package com.atsuishio.superbwarfare.init;

import com.atsuishio.superbwarfare.block.VehicleAssemblingTableBlock;
import com.atsuishio.superbwarfare.client.screens.VehicleAssemblingScreen;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.inventory.menu.VehicleAssemblingMenu;
import com.atsuishio.superbwarfare.recipe.vehicle.VehicleAssemblingRecipe;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class SbwContent {
    public static final VehicleAssemblingTableBlock VEHICLE_ASSEMBLING_TABLE = Registry.register(BuiltInRegistries.BLOCK,
            "superbwarfare:vehicle_assembling_table", new VehicleAssemblingTableBlock(BlockBehaviour.Properties.of().strength(2f).noOcclusion()));
    public static final MenuType<VehicleAssemblingMenu> VEHICLE_ASSEMBLING_MENU = Registry.register(BuiltInRegistries.MENU,
            "superbwarfare:vehicle_assembling_menu", new MenuType<>((id, inv) -> new VehicleAssemblingMenu(id, inv, ContainerLevelAccess.NULL, false)));
    public static final EntityType<Vehicle> BRADLEY = vehicle("bradley", 3f, 2f);
    public static final EntityType<Vehicle> MK_42 = vehicle("mk_42", 2f, 2f);
    /** The container that holds a vehicle (its entity type in the stack's block entity data). */
    public static final Item CONTAINER = Registry.register(BuiltInRegistries.ITEM, "superbwarfare:container", new Item(new Item.Properties().stacksTo(1)));

    static {
        MenuScreens.SCREENS.put(VEHICLE_ASSEMBLING_MENU, (MenuScreens.ScreenConstructor<VehicleAssemblingMenu, VehicleAssemblingScreen>) VehicleAssemblingScreen::new);
        RecipeManager.READERS.put(VehicleAssemblingRecipe.TYPE_ID, VehicleAssemblingRecipe::fromJson);
    }

    private static EntityType<Vehicle> vehicle(String name, float width, float height) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, "superbwarfare:" + name,
                EntityType.Builder.of(Vehicle::new, MobCategory.MISC).sized(width, height).build(name));
    }

    /** A vehicle of SBW's, with nothing of its own. */
    public static class Vehicle extends VehicleEntity {
        public Vehicle(EntityType<?> type, Level level) { super(type, level); }
    }

    private SbwContent() {}
}
