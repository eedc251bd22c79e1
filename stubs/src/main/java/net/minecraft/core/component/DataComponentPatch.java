// Stand-in for Minecraft (not served): changes to an item's default components: values set, components removed.
package net.minecraft.core.component;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class DataComponentPatch {

    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());

    /** A value set, or Optional.empty() for a component removed. */
    private final Map<DataComponentType<?>, Optional<?>> map;

    DataComponentPatch(Map<DataComponentType<?>, Optional<?>> map) { this.map = map; }

    public static Builder builder() { return new Builder(); }

    /** The value set by the patch, Optional.empty() if it removes the component, null if it leaves it. */
    @SuppressWarnings("unchecked")
    public <T> Optional<? extends T> get(DataComponentType<? extends T> type) { return (Optional<? extends T>) map.get(type); }

    public Set<Map.Entry<DataComponentType<?>, Optional<?>>> entrySet() { return Collections.unmodifiableMap(map).entrySet(); }

    public int size() { return map.size(); }

    public boolean isEmpty() { return map.isEmpty(); }

    @Override public boolean equals(Object o) { return o instanceof DataComponentPatch p && p.map.equals(map); }
    @Override public int hashCode() { return map.hashCode(); }
    @Override public String toString() { return map.toString(); }

    public static class Builder {
        private final Map<DataComponentType<?>, Optional<?>> map = new IdentityHashMap<>();

        public <T> Builder set(DataComponentType<T> type, T value) { map.put(type, Optional.of(value)); return this; }

        public <T> Builder remove(DataComponentType<T> type) { map.put(type, Optional.empty()); return this; }

        public DataComponentPatch build() { return map.isEmpty() ? EMPTY : new DataComponentPatch(new IdentityHashMap<>(map)); }
    }
}
