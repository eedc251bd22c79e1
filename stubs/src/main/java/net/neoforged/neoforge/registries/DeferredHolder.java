// Stand-in for NeoForge (not served): a registry entry named before it exists; get() finds it in its
// registry once registered.
package net.neoforged.neoforge.registries;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import java.util.Optional;
import java.util.function.Supplier;

/**
 * Equality here is Object identity, unlike NeoForge's DeferredHolder, which compares by registry
 * key, so two holders of one key are unequal.
 */
public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    protected final ResourceKey<R> key;
    private R value;

    protected DeferredHolder(ResourceKey<R> key) { this.key = key; }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation valueName) {
        return new DeferredHolder<>(ResourceKey.create(registryKey, valueName));
    }

    @SuppressWarnings("unchecked")
    @Override
    public T get() {
        if (value == null) {
            Registry<R> registry = (Registry<R>) BuiltInRegistries.REGISTRY.get(key.registry());
            if (registry == null || !registry.containsKey(key)) throw new IllegalStateException("Trying to access unbound value: " + key);
            value = registry.get(key);
        }
        return (T) value;
    }

    @Override public R value() { return get(); }

    @Override public boolean isBound() {
        Registry<?> registry = BuiltInRegistries.REGISTRY.get(key.registry());
        return value != null || registry != null && registry.containsKey(key.location());
    }

    @Override public Optional<ResourceKey<R>> unwrapKey() { return Optional.of(key); }

    public ResourceLocation getId() { return key.location(); }

    public ResourceKey<R> getKey() { return key; }

    @Override public String toString() { return "DeferredHolder{" + key + "}"; }
}
