// Stand-in for TaCZ (not served): what TaCZ registers: the gun smith table (block, menu and screen), the gun and ammo items, and
// the reader of its table's recipes (data/<ns>/recipe/*.json of type tacz:gun_smith_table_crafting).
package com.tacz.guns.init;

import com.tacz.guns.block.GunSmithTableBlock;
import com.tacz.guns.client.gui.GunSmithTableScreen;
import com.tacz.guns.crafting.GunSmithTableRecipe;
import com.tacz.guns.inventory.GunSmithTableMenu;
import com.tacz.guns.item.ModernKineticGunItem;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class TaczContent {
    public static final GunSmithTableBlock GUN_SMITH_TABLE = Registry.register(BuiltInRegistries.BLOCK, "tacz:gun_smith_table",
            new GunSmithTableBlock(BlockBehaviour.Properties.of().strength(2f).noOcclusion()));
    public static final MenuType<GunSmithTableMenu> GUN_SMITH_TABLE_MENU = Registry.register(BuiltInRegistries.MENU, "tacz:gun_smith_table_menu",
            new MenuType<>(GunSmithTableMenu::new));
    public static final ModernKineticGunItem MODERN_KINETIC_GUN = Registry.register(BuiltInRegistries.ITEM, "tacz:modern_kinetic_gun",
            new ModernKineticGunItem(new Item.Properties().stacksTo(1)));
    /**
     * A plain item here with no ammo id, unlike TaCZ's ammo item, which tells its ammo type from
     * its own data.
     */
    public static final Item AMMO = Registry.register(BuiltInRegistries.ITEM, "tacz:ammo", new Item(new Item.Properties()));

    static {
        MenuScreens.SCREENS.put(GUN_SMITH_TABLE_MENU, (MenuScreens.ScreenConstructor<GunSmithTableMenu, GunSmithTableScreen>) GunSmithTableScreen::new);
        RecipeManager.READERS.put(GunSmithTableRecipe.TYPE_ID, GunSmithTableRecipe::fromJson);
    }

    private TaczContent() {}
}
