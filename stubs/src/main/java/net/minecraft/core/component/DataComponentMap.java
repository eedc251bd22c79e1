// Stand-in for Minecraft (not served): data components by their type.
package net.minecraft.core.component;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

public interface DataComponentMap {

    DataComponentMap EMPTY = new Simple(Map.of());

    <T> T get(DataComponentType<? extends T> type);

    Set<DataComponentType<?>> keySet();

    default boolean has(DataComponentType<?> type) { return get(type) != null; }

    default <T> T getOrDefault(DataComponentType<? extends T> type, T def) {
        T v = get(type);
        return v != null ? v : def;
    }

    default int size() { return keySet().size(); }

    default boolean isEmpty() { return size() == 0; }

    static Builder builder() { return new Builder(); }

    class Builder {
        private final Map<DataComponentType<?>, Object> map = new IdentityHashMap<>();

        public <T> Builder set(DataComponentType<T> type, T value) {
            if (value == null) map.remove(type); else map.put(type, value);
            return this;
        }

        public Builder addAll(DataComponentMap other) {
            for (DataComponentType<?> t : other.keySet()) map.put(t, other.get(t));
            return this;
        }

        public DataComponentMap build() { return map.isEmpty() ? EMPTY : new Simple(new IdentityHashMap<>(map)); }
    }

    record Simple(Map<DataComponentType<?>, Object> map) implements DataComponentMap {
        @SuppressWarnings("unchecked")
        @Override public <T> T get(DataComponentType<? extends T> type) { return (T) map.get(type); }
        @Override public Set<DataComponentType<?>> keySet() { return Collections.unmodifiableSet(map.keySet()); }
    }
}
