// Stand-in for Minecraft (not served): the one-slot container of a crafting result.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;

public class ResultContainer extends SimpleContainer {
    public ResultContainer() { super(1); }
}
