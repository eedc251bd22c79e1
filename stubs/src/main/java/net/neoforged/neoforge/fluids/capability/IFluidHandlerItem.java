// Stand-in for NeoForge (not served): the fluid handler of an item (a bucket...); the container is the
// item after the fill or drain.
package net.neoforged.neoforge.fluids.capability;

import net.minecraft.world.item.ItemStack;

public interface IFluidHandlerItem extends IFluidHandler {
    ItemStack getContainer();
}
