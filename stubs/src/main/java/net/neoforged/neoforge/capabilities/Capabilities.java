// Stand-in for NeoForge (not served): the capabilities NeoForge defines.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Only the block and entity item handlers, the block and item fluid handlers and the block energy
 * storage exist in this stub; NeoForge's class also defines item and entity variants of these
 * capabilities.
 */
public final class Capabilities {
    private Capabilities() {}

    public static final class ItemHandler {
        public static final BlockCapability<IItemHandler, Direction> BLOCK = BlockCapability.createSided(id("item_handler"), IItemHandler.class);
        public static final EntityCapability<IItemHandler, Void> ENTITY = EntityCapability.createVoid(id("item_handler"), IItemHandler.class);
    }

    public static final class FluidHandler {
        public static final BlockCapability<IFluidHandler, Direction> BLOCK = BlockCapability.createSided(id("fluid_handler"), IFluidHandler.class);
        public static final ItemCapability<IFluidHandlerItem, Void> ITEM = ItemCapability.createVoid(id("fluid_handler"), IFluidHandlerItem.class);
    }

    public static final class EnergyStorage {
        public static final BlockCapability<IEnergyStorage, Direction> BLOCK = BlockCapability.createSided(id("energy"), IEnergyStorage.class);
    }

    private static ResourceLocation id(String path) { return ResourceLocation.fromNamespaceAndPath("neoforge", path); }
}
