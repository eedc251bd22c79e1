// Stand-in for Minecraft (not served): a registry held in maps, with an optional default entry (as Items' air).
package net.minecraft.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.util.GsonHelper;


import java.io.IOException;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

public class MappedRegistry<T> implements Registry<T> {

    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<T, Holder.Reference<T>> intrusive = new IdentityHashMap<>();
    private final List<Holder.Reference<T>> byId = new ArrayList<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this(key, null); }

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultKey) {
        this.key = key;
        this.defaultKey = defaultKey;
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override public synchronized Holder.Reference<T> createIntrusiveHolder(T value) {
        // Any registry hands out intrusive holders here; Minecraft throws unless the registry was
        // made to support them.
        return intrusive.computeIfAbsent(value, v -> new Holder.Reference<>(this, null, v));
    }

    @Override public synchronized Holder.Reference<T> register(ResourceKey<T> k, T value) {
        // No frozen state is kept, so entries can be registered at any time; Minecraft throws when
        // registering into a frozen registry.
        if (byLocation.containsKey(k.location())) throw new IllegalStateException("Adding duplicate key '" + k + "' to registry");
        if (byValue.containsKey(value)) throw new IllegalStateException("Adding duplicate value '" + value + "' to registry");
        Holder.Reference<T> ref = intrusive.remove(value);
        if (ref == null) ref = new Holder.Reference<>(this, k, value);
        ref.key = k;
        byLocation.put(k.location(), ref);
        byValue.put(value, ref);
        byId.add(ref);
        return ref;
    }

    private T defaultValue() {
        Holder.Reference<T> d = defaultKey == null ? null : byLocation.get(defaultKey);
        return d == null ? null : d.value;
    }


    @Override public ResourceLocation getKey(T value) {
        Holder.Reference<T> r = byValue.get(value);
        return r != null ? r.key.location() : defaultKey;
    }

    @Override public Optional<ResourceKey<T>> getResourceKey(T value) {
        Holder.Reference<T> r = byValue.get(value);
        return r == null ? Optional.empty() : Optional.of(r.key);
    }

    /**
     * An unregistered value gives -1 even when a default key is set; Minecraft's defaulted
     * registry gives the default entry's id in that case.
     */
    @Override public int getId(T value) { Holder.Reference<T> r = byValue.get(value); return r == null ? -1 : byId.indexOf(r); }

    @Override public T byId(int id) { return id >= 0 && id < byId.size() ? byId.get(id).value : defaultValue(); }

    @Override public T get(ResourceLocation id) {
        Holder.Reference<T> r = id == null ? null : byLocation.get(id);
        return r != null ? r.value : defaultValue();
    }

    @Override public T get(ResourceKey<T> k) { return k == null ? defaultValue() : get(k.location()); }

    @Override public Optional<T> getOptional(ResourceLocation id) {
        Holder.Reference<T> r = id == null ? null : byLocation.get(id);
        return r == null ? Optional.empty() : Optional.of(r.value);
    }

    @Override public boolean containsKey(ResourceLocation id) { return byLocation.containsKey(id); }

    @Override public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> k) { return Optional.ofNullable(byLocation.get(k.location())); }

    @Override public Set<ResourceLocation> keySet() { return java.util.Collections.unmodifiableSet(byLocation.keySet()); }

    @Override public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Set<Map.Entry<ResourceKey<T>, T>> s = new LinkedHashSet<>();
        for (Holder.Reference<T> r : byId) s.add(new AbstractMap.SimpleImmutableEntry<>(r.key, r.value));
        return s;
    }

    @Override public Stream<Holder.Reference<T>> holders() { return new ArrayList<>(byId).stream(); }

    @Override public int size() { return byId.size(); }

    @Override public Iterator<T> iterator() { return stream().iterator(); }

    @Override public HolderLookup.RegistryLookup<T> asLookup() {
        MappedRegistry<T> self = this;
        return new HolderLookup.RegistryLookup<>() {
            @Override public ResourceKey<? extends Registry<? extends T>> key() { return key; }
            @Override public Stream<Holder.Reference<T>> listElements() { return holders(); }
            @Override public Optional<Holder.Reference<T>> get(ResourceKey<T> k) { return self.getHolder(k); }
            @Override public Optional<HolderSet.Named<T>> get(TagKey<T> tag) { return self.getTag(tag); }
        };
    }

    private static final ResourceManager DATA = new MultiPackResourceManager(PackType.SERVER_DATA);
    private Map<ResourceLocation, List<String>> rawTags;

    /** Each tag's values as written ("ns:id" or "#ns:tag"), the packs read from the lowest up. */
    private synchronized Map<ResourceLocation, List<String>> rawTags() {
        // Tags are read from the packs on first use and cached for the registry's life; Minecraft
        // loads and binds them with the rest of the data.
        if (rawTags != null) return rawTags;
        rawTags = new HashMap<>();
        ResourceLocation k = key.location();
        String dir = "tags/" + (k.getNamespace().equals("minecraft") ? k.getPath() : k.getNamespace() + "/" + k.getPath());
        for (var e : DATA.listResourceStacks(dir, id -> id.getPath().endsWith(".json")).entrySet()) {
            String p = e.getKey().getPath();
            List<String> values = new ArrayList<>();
            for (Resource r : e.getValue()) {
                try (var in = r.openAsReader()) {
                    JsonObject o = JsonParser.parseReader(in).getAsJsonObject();
                    if (GsonHelper.getAsBoolean(o, "replace", false)) values.clear();
                    for (JsonElement v : GsonHelper.getAsJsonArray(o, "values"))
                        values.add(v.isJsonObject() ? GsonHelper.getAsString(v.getAsJsonObject(), "id") : v.getAsString());
                } catch (IOException | RuntimeException ex) {
                    throw new IllegalStateException("Couldn't read tag " + e.getKey() + " from " + r.sourcePackId(), ex);
                }
            }
            rawTags.put(e.getKey().withPath(p.substring(dir.length() + 1, p.length() - ".json".length())), values);
        }
        return rawTags;
    }

    @Override public Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) {
        if (!rawTags().containsKey(tag.location())) return Optional.empty();
        Set<Holder<T>> out = new LinkedHashSet<>();
        resolve(tag.location(), out, new HashSet<>());
        return Optional.of(new HolderSet.Named<>(tag, List.copyOf(out)));
    }

    private void resolve(ResourceLocation tag, Set<Holder<T>> out, Set<ResourceLocation> seen) {
        if (!seen.add(tag)) return;
        for (String v : rawTags().getOrDefault(tag, List.of())) {
            if (v.startsWith("#")) resolve(ResourceLocation.parse(v.substring(1)), out, seen);
            else {
                // An id or nested tag that does not exist is dropped silently, and the object
                // form's required flag is ignored. Minecraft fails the tag for a missing required
                // entry.
                Holder.Reference<T> r = byLocation.get(ResourceLocation.parse(v));
                if (r != null) out.add(r);
            }
        }
    }

    @Override public String toString() { return "Registry[" + key.location() + "]"; }
}
