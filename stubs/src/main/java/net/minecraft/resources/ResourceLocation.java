// Stand-in for Minecraft (not served): a namespaced id, "namespace:path".
package net.minecraft.resources;

public final class ResourceLocation implements Comparable<ResourceLocation> {

    private final String namespace, path;

    private ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        return new ResourceLocation(namespace, path);
    }

    public static ResourceLocation withDefaultNamespace(String path) {
        return new ResourceLocation("minecraft", path);
    }

    public static ResourceLocation parse(String id) {
        int i = id.indexOf(':');
        return i < 0 ? withDefaultNamespace(id) : new ResourceLocation(id.substring(0, i), id.substring(i + 1));
    }

    public static ResourceLocation tryParse(String id) {
        if (id == null || !id.matches("([a-z0-9_.-]+:)?[a-z0-9_./-]+")) return null;
        return parse(id);
    }

    public String getNamespace() { return namespace; }
    public String getPath() { return path; }

    public ResourceLocation withPath(String p) { return new ResourceLocation(namespace, p); }
    public ResourceLocation withPrefix(String p) { return new ResourceLocation(namespace, p + path); }

    @Override public String toString() { return namespace + ":" + path; }
    @Override public boolean equals(Object o) {
        return o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path);
    }
    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
    @Override public int compareTo(ResourceLocation o) { return toString().compareTo(o.toString()); }
}
