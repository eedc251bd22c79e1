// Stand-in for NeoForge (not served): the capabilities NeoForge itself gives to the game's objects: a bucket's fluid handler.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.fluids.capability.wrappers.FluidBucketWrapper;

public final class CapabilityHooks {
    private CapabilityHooks() {}

    /**
     * Only buckets here; NeoForge registers many more.
     */
    public static void registerVanillaProviders(RegisterCapabilitiesEvent event) {
        for (Item item : BuiltInRegistries.ITEM)
            if (item instanceof BucketItem) event.registerItem(Capabilities.FluidHandler.ITEM, (stack, ctx) -> new FluidBucketWrapper(stack), item);
    }
}
