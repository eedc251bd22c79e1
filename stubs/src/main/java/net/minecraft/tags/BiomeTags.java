// Stand-in for Minecraft (not served): the game's biome tags that the program names.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.resources.ResourceKey;

public final class BiomeTags {
    public static final TagKey<Biome> IS_OCEAN = create("is_ocean");

    private BiomeTags() {}

    private static TagKey<Biome> create(String name) { return TagKey.create(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("worldgen/biome")), ResourceLocation.withDefaultNamespace(name)); }
}
