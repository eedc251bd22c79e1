// Stand-in for Minecraft (not served): the key of an entry in a registry.
package net.minecraft.resources;

import net.minecraft.core.Registry;

public final class ResourceKey<T> {

    private final ResourceLocation registry, location;

    private ResourceKey(ResourceLocation registry, ResourceLocation location) {
        this.registry = registry;
        this.location = location;
    }

    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        // A new key each call; Minecraft interns keys, so == works there.
        return new ResourceKey<>(registry.location, location);
    }

    public static <T> ResourceKey<Registry<T>> createRegistryKey(ResourceLocation location) {
        return new ResourceKey<>(ResourceLocation.withDefaultNamespace("root"), location);
    }

    public ResourceLocation location() { return location; }

    public ResourceLocation registry() { return registry; }


    @Override public boolean equals(Object o) {
        return o instanceof ResourceKey<?> k && k.registry.equals(registry) && k.location.equals(location);
    }
    @Override public int hashCode() { return 31 * registry.hashCode() + location.hashCode(); }
    @Override public String toString() { return "ResourceKey[" + registry + " / " + location + "]"; }
}
