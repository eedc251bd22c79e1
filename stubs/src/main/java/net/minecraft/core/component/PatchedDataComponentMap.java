// Stand-in for Minecraft (not served): an item's default components with the changes of its stack.
package net.minecraft.core.component;

import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class PatchedDataComponentMap implements DataComponentMap {

    private final DataComponentMap prototype;
    private final Map<DataComponentType<?>, Optional<?>> patch;

    public PatchedDataComponentMap(DataComponentMap prototype) { this(prototype, new IdentityHashMap<>()); }

    private PatchedDataComponentMap(DataComponentMap prototype, Map<DataComponentType<?>, Optional<?>> patch) {
        this.prototype = prototype;
        this.patch = patch;
    }

    public static PatchedDataComponentMap fromPatch(DataComponentMap prototype, DataComponentPatch p) {
        PatchedDataComponentMap m = new PatchedDataComponentMap(prototype);
        m.applyPatch(p);
        return m;
    }

    @SuppressWarnings("unchecked")
    @Override public <T> T get(DataComponentType<? extends T> type) {
        Optional<?> o = patch.get(type);
        return o != null ? (T) o.orElse(null) : prototype.get(type);
    }

    /** Sets the value (null removes it); returns the previous one. */
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        Object old = get(type);
        if (value == null) unset(type);
        else if (value.equals(prototype.get(type))) patch.remove(type);
        else patch.put(type, Optional.of(value));
        return (T) old;
    }

    public <T> T remove(DataComponentType<? extends T> type) {
        T old = get(type);
        unset(type);
        return old;
    }

    private void unset(DataComponentType<?> type) {
        if (prototype.has(type)) patch.put(type, Optional.empty()); else patch.remove(type);
    }

    public void applyPatch(DataComponentPatch p) {
        for (var e : p.entrySet()) {
            // Unlike Minecraft, which drops a patched value equal to the prototype's, this keeps
            // it, so asPatch lists it and equals tells such maps apart.
            if (e.getValue().isPresent()) patch.put(e.getKey(), e.getValue());
            else if (prototype.has(e.getKey())) patch.put(e.getKey(), Optional.empty());
            else patch.remove(e.getKey());
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataComponentPatch asPatch() {
        DataComponentPatch.Builder b = DataComponentPatch.builder();
        patch.forEach((t, v) -> { if (v.isPresent()) b.set((DataComponentType) t, v.get()); else b.remove(t); });
        return b.build();
    }

    public PatchedDataComponentMap copy() { return new PatchedDataComponentMap(prototype, new IdentityHashMap<>(patch)); }

    @Override public Set<DataComponentType<?>> keySet() {
        Set<DataComponentType<?>> s = new LinkedHashSet<>(prototype.keySet());
        patch.forEach((t, v) -> { if (v.isPresent()) s.add(t); else s.remove(t); });
        return s;
    }

    @Override public boolean equals(Object o) {
        return o instanceof PatchedDataComponentMap m && m.prototype.equals(prototype) && m.patch.equals(patch);
    }

    @Override public int hashCode() { return prototype.hashCode() * 31 + patch.hashCode(); }

    @Override public String toString() { return "{" + prototype + " + " + patch + "}"; }
}
