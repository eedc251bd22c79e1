// Stand-in for NeoForge (not served): posted on each mod bus once per registry (blocks first, then items...);
// mods put their entries into the registry the event is for.
package net.neoforged.neoforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class RegisterEvent extends Event implements IModBusEvent {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final Registry<?> registry;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, Registry<?> registry) {
        this.registryKey = registryKey;
        this.registry = registry;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() { return registryKey; }

    /** The registry when the event is for that key, else null. */
    @SuppressWarnings("unchecked")
    public <T> Registry<T> getRegistry(ResourceKey<? extends Registry<T>> key) {
        return key.equals(registryKey) ? (Registry<T>) registry : null;
    }

    /** Registers the supplied value when the event is for that registry. */
    public <T> void register(ResourceKey<? extends Registry<T>> key, ResourceLocation name, Supplier<T> valueSupplier) {
        Registry<T> r = getRegistry(key);
        if (r != null) Registry.register(r, name, valueSupplier.get());
    }

    /** Runs the consumer with a helper registering into the registry, when the event is for it. */
    public <T> void register(ResourceKey<? extends Registry<T>> key, Consumer<RegisterHelper<T>> consumer) {
        Registry<T> r = getRegistry(key);
        if (r != null) consumer.accept((name, value) -> Registry.register(r, name, value));
    }

    @FunctionalInterface
    public interface RegisterHelper<T> {
        void register(ResourceLocation name, T value);
    }
}
