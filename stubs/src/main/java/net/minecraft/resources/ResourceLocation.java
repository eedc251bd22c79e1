// Stand-in for Minecraft (not served): a namespaced id, "namespace:path".
package net.minecraft.resources;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.network.chat.Component;

public final class ResourceLocation implements Comparable<ResourceLocation> {

    private final String namespace, path;

    private ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /**
     * Checks no characters, unlike Minecraft, which throws ResourceLocationException on an invalid
     * id.
     */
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

    public static ResourceLocation tryBuild(String namespace, String path) {
        return namespace.matches("[a-z0-9_.-]+") && path.matches("[a-z0-9_./-]+") ? new ResourceLocation(namespace, path) : null;
    }

    public static ResourceLocation tryParse(String id) {
        if (id == null || !id.matches("([a-z0-9_.-]+:)?[a-z0-9_./-]+")) return null;
        return parse(id);
    }

    public static final SimpleCommandExceptionType ERROR_INVALID =
            new SimpleCommandExceptionType(Component.translatableWithFallback("argument.id.invalid", "Invalid ID"));

    /** Reads an id at the reader's cursor, as typed in a command. */
    public static ResourceLocation read(StringReader r) throws CommandSyntaxException {
        int start = r.getCursor();
        while (r.canRead() && isAllowedInResourceLocation(r.peek())) r.skip();
        ResourceLocation id = tryParse(r.getString().substring(start, r.getCursor()));
        if (id == null) {
            r.setCursor(start);
            throw ERROR_INVALID.createWithContext(r);
        }
        return id;
    }

    public static boolean isAllowedInResourceLocation(char c) {
        return c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c == '_' || c == ':' || c == '/' || c == '.' || c == '-';
    }

    public String getNamespace() { return namespace; }
    public String getPath() { return path; }

    public ResourceLocation withPath(String p) { return new ResourceLocation(namespace, p); }

    @Override public String toString() { return namespace + ":" + path; }
    @Override public boolean equals(Object o) {
        return o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path);
    }
    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
    /**
     * Orders by the whole string; Minecraft compares path first, then namespace.
     */
    @Override public int compareTo(ResourceLocation o) { return toString().compareTo(o.toString()); }
}
