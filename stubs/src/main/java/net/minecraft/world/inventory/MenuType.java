// Stand-in for Minecraft (not served): a kind of menu, with the way the client builds it.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<ChestMenu> GENERIC_9x3 = new MenuType<>(ChestMenu::threeRows);
    public static final MenuType<ChestMenu> GENERIC_9x6 = new MenuType<>(ChestMenu::sixRows);

    private final MenuSupplier<T> constructor;

    public MenuType(MenuSupplier<T> constructor) { this.constructor = constructor; }

    public T create(int containerId, Inventory inventory) { return constructor.create(containerId, inventory); }

    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory);
    }
}
