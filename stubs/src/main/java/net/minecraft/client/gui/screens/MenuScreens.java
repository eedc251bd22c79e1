// Stand-in for Minecraft (not served): the client's table of the screen of each kind of menu (the chests' built in); opens them.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;

import java.util.HashMap;
import java.util.Map;

public class MenuScreens {

    /** Filled by RegisterMenuScreensEvent. */
    public static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    static {   // the game's own: the chests
        // Only the two chest menus have screens here; Minecraft registers one for every vanilla
        // menu type.
        SCREENS.put(MenuType.GENERIC_9x3, (ScreenConstructor<ChestMenu, ContainerScreen>) ContainerScreen::new);
        SCREENS.put(MenuType.GENERIC_9x6, (ScreenConstructor<ChestMenu, ContainerScreen>) ContainerScreen::new);
    }

    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> ScreenConstructor<T, ?> getConstructor(MenuType<T> type) {
        return (ScreenConstructor<T, ?>) SCREENS.get(type);
    }

    /** Opens the screen of the menu the server opened (the host is one process: the menu is shared). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T extends AbstractContainerMenu> boolean open(MenuType<T> type, T menu, Inventory inv, Component title) {
        ScreenConstructor c = SCREENS.get(type);
        if (c == null) return false;
        Minecraft.getInstance().setScreen((Screen) c.create(menu, inv, title));
        return true;
    }

    public static <T extends AbstractContainerMenu> void create(MenuType<T> type, Minecraft mc, int id, Component title) {
        ScreenConstructor<T, ?> c = getConstructor(type);
        if (c != null) c.fromPacket(title, type, mc, id);
    }

    /** U is bounded by Screen only (callers add MenuAccess), so that implicitly typed lambdas infer. */
    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        default void fromPacket(Component title, MenuType<T> type, Minecraft mc, int id) {
            mc.setScreen(create(type.create(id, mc.player.getInventory()), mc.player.getInventory(), title));
        }

        U create(T menu, Inventory inv, Component title);
    }
}
