// Stand-in for Warborn (not served): the mod and what it registers here: the backpack (item, menu and screen).
package com.raiiiden.warborn;

import com.raiiiden.warborn.client.screen.BackpackScreen;
import com.raiiiden.warborn.common.item.BackpackItem;
import com.raiiiden.warborn.common.menu.BackpackMenu;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.common.Mod;

@Mod("warborn")
public class Warborn {
    public static final BackpackItem BACKPACK = Registry.register(BuiltInRegistries.ITEM, "warborn:backpack",
            new BackpackItem(new Item.Properties().stacksTo(1)));
    public static final MenuType<BackpackMenu> BACKPACK_MENU = Registry.register(BuiltInRegistries.MENU, "warborn:backpack",
            new MenuType<>((id, inv) -> new BackpackMenu(id, inv, ItemStack.EMPTY)));

    static {
        MenuScreens.SCREENS.put(BACKPACK_MENU, (MenuScreens.ScreenConstructor<BackpackMenu, BackpackScreen>) BackpackScreen::new);
    }

    public Warborn() { }
}
