// Stand-in for Minecraft (not served): one combination of property values of an owner (a block...).
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.state.properties.Property;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class StateHolder<O, S> {

    protected final O owner;
    private final Map<Property<?>, Comparable<?>> values;
    Map<Map<Property<?>, Comparable<?>>, S> table;

    protected StateHolder(O owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = java.util.Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public Map<Property<?>, Comparable<?>> getValues() { return values; }
    public boolean hasProperty(Property<?> p) { return values.containsKey(p); }

    public <T extends Comparable<T>> T getValue(Property<T> p) {
        Comparable<?> v = values.get(p);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + p + " as it does not exist in " + owner);
        return p.getValueClass().cast(v);
    }

    public <T extends Comparable<T>, V extends T> S setValue(Property<T> p, V v) {
        if (!values.containsKey(p)) throw new IllegalArgumentException("Cannot set property " + p + " as it does not exist in " + owner);
        Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(values);
        m.put(p, v);
        S s = table.get(m);
        if (s == null) throw new IllegalArgumentException("Cannot set property " + p + " to " + v + " on " + owner + ", it is not an allowed value");
        return s;
    }

    public <T extends Comparable<T>> S cycle(Property<T> p) {
        List<T> all = p.getPossibleValues();
        return setValue(p, all.get((all.indexOf(getValue(p)) + 1) % all.size()));
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder(String.valueOf(owner));
        if (!values.isEmpty()) {
            b.append('[');
            values.forEach((k, v) -> b.append(b.charAt(b.length() - 1) == '[' ? "" : ",").append(k.getName()).append('=').append(name(k, v)));
            b.append(']');
        }
        return b.toString();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String name(Property p, Comparable v) { return p.getName(v); }
}
