// Stand-in for Minecraft (not served): the keys of the game's point-of-interest types that the program names.
package net.minecraft.world.entity.ai.village.poi;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class PoiTypes {
    private static final ResourceKey<Registry<PoiType>> REGISTRY = ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("point_of_interest_type"));

    public static final ResourceKey<PoiType> LIGHTNING_ROD = ResourceKey.create(REGISTRY, ResourceLocation.withDefaultNamespace("lightning_rod"));
}
