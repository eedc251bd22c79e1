// Stand-in for Minecraft (not served): lists and finds registry entries; Provider gives the lookup of each registry.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

import java.util.Optional;
import java.util.stream.Stream;

public interface HolderLookup<T> extends HolderGetter<T> {

    Stream<Holder.Reference<T>> listElements();


    interface RegistryLookup<T> extends HolderLookup<T> {
        ResourceKey<? extends Registry<? extends T>> key();
    }

    interface Provider {
        <T> Optional<RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key);

        default <T> RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
            return this.<T>lookup(key).orElseThrow(() -> new IllegalStateException("Registry " + key.location() + " not found"));
        }
    }
}
