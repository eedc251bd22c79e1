// Stand-in for Minecraft (not served): a registry of game objects by id.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

public interface Registry<T> extends Iterable<T> {

    ResourceKey<? extends Registry<T>> key();

    ResourceLocation getKey(T value);

    Optional<ResourceKey<T>> getResourceKey(T value);

    int getId(T value);

    T byId(int id);

    T get(ResourceLocation id);

    T get(ResourceKey<T> key);

    Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);

    Set<ResourceLocation> keySet();

    Set<Map.Entry<ResourceKey<T>, T>> entrySet();

    Stream<Holder.Reference<T>> holders();

    int size();

    /** The holder a value keeps from its construction (items, blocks...); bound to its key when registered. */
    Holder.Reference<T> createIntrusiveHolder(T value);

    Holder.Reference<T> register(ResourceKey<T> key, T value);

    HolderLookup.RegistryLookup<T> asLookup();

    /** The tag's entries, from data/<namespace>/tags/<registry>/<name>.json of the packs; empty if no pack has it. */
    Optional<HolderSet.Named<T>> getTag(TagKey<T> tag);


    default Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(containsKey(id) ? get(id) : null); }

    default Optional<T> getOptional(ResourceKey<T> key) { return getOptional(key.location()); }


    default boolean containsKey(ResourceLocation id) { return keySet().contains(id); }

    default boolean containsKey(ResourceKey<T> key) { return containsKey(key.location()); }

    default Optional<Holder.Reference<T>> getHolder(ResourceLocation id) { return getHolder(ResourceKey.create(key(), id)); }

    default Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
        return getHolder(key).orElseThrow(() -> new IllegalStateException("Missing key in " + key() + ": " + key));
    }

    default Holder<T> wrapAsHolder(T value) {
        Optional<ResourceKey<T>> k = getResourceKey(value);
        return k.isPresent() ? getHolderOrThrow(k.get()) : Holder.direct(value);
    }

    default Stream<T> stream() { return holders().map(Holder.Reference::value); }


    static <T> T register(Registry<? super T> registry, String id, T value) {
        return register(registry, ResourceLocation.parse(id), value);
    }

    @SuppressWarnings("unchecked")
    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        registry.register(ResourceKey.create(registry.key(), id), value);
        return value;
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        registry.register(key, value);
        return value;
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceLocation id, T value) {
        return registry.register(ResourceKey.create(registry.key(), id), value);
    }
}
