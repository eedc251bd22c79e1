// Stand-in for Minecraft (not served): the game's damage type tags that the program names.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.resources.ResourceKey;

public final class DamageTypeTags {
    public static final TagKey<DamageType> IS_EXPLOSION = create("is_explosion");

    private DamageTypeTags() {}

    private static TagKey<DamageType> create(String name) { return TagKey.create(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("damage_type")), ResourceLocation.withDefaultNamespace(name)); }
}
