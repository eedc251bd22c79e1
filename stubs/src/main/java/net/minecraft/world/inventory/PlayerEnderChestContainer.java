// Stand-in for Minecraft (not served): a player's ender chest.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;

public class PlayerEnderChestContainer extends SimpleContainer {
    public PlayerEnderChestContainer() { super(27); }
}
