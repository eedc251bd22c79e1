// Stand-in for Minecraft (not served): a reference to a registry entry (or a direct value).
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

import java.util.Optional;

public interface Holder<T> {

    T value();

    default boolean isBound() { return true; }

    Optional<ResourceKey<T>> unwrapKey();

    default boolean is(ResourceLocation id) { return unwrapKey().map(k -> k.location().equals(id)).orElse(false); }

    default boolean is(ResourceKey<T> key) { return unwrapKey().map(key::equals).orElse(false); }

    /** Whether the entry is in the tag of its registry (read from the packs' tags/ folders). */
    @SuppressWarnings("unchecked")
    default boolean is(TagKey<T> tag) {
        Optional<ResourceKey<T>> k = unwrapKey();
        // Looks the tag up on each call through the registry that BuiltInRegistries.REGISTRY holds
        // for the tag's registry, and gives false if there is none. Minecraft's references answer
        // from the tags bound to them when data is loaded.
        Registry<T> r = (Registry<T>) BuiltInRegistries.REGISTRY.get(tag.registry().location());
        return k.isPresent() && r != null && r.getTag(tag).map(s -> s.stream().anyMatch(h -> h.is(k.get()))).orElse(false);
    }

    default String getRegisteredName() { return unwrapKey().map(k -> k.location().toString()).orElse("[unregistered]"); }

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    record Direct<T>(T value) implements Holder<T> {
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }
    }

    /** An entry of a registry: its key is bound when it is registered. */
    class Reference<T> implements Holder<T> {
        final Registry<T> owner;
        ResourceKey<T> key;
        T value;

        Reference(Registry<T> owner, ResourceKey<T> key, T value) {
            this.owner = owner;
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() {
            if (key == null) throw new IllegalStateException("Trying to access unbound value '" + value + "' from registry " + owner);
            return key;
        }

        @Override public T value() {
            if (value == null) throw new IllegalStateException("Trying to access unbound value '" + key + "' from registry " + owner);
            return value;
        }

        @Override public boolean isBound() { return key != null && value != null; }
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.ofNullable(key); }
        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
