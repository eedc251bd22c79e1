// Stand-in for Minecraft (not served): the resource manager over the packs of the classpath: each directory
// or jar of java.class.path is a pack, and its assets/ or data/ folder holds the files.
package net.minecraft.server.packs.resources;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.zip.ZipFile;

public class MultiPackResourceManager implements ResourceManager {

    private final PackType type;
    private Map<ResourceLocation, List<Resource>> files;

    /**
     * Minecraft's constructor also takes the list of packs; this stub takes only the type and
     * indexes the classpath once, at the first lookup.
     */
    public MultiPackResourceManager(PackType type) { this.type = type; }

    private synchronized Map<ResourceLocation, List<Resource>> files() {
        if (files == null) {
            files = new TreeMap<>();
            for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
                try {
                    index(new File(entry));
                } catch (IOException e) {
                    throw new UncheckedIOException("Reading pack " + entry, e);
                }
            }
        }
        return files;
    }

    private void add(String pack, String relative, IoSupplier<InputStream> open) {
        int slash = relative.indexOf('/');
        if (slash <= 0) return;
        ResourceLocation id = ResourceLocation.tryBuild(relative.substring(0, slash), relative.substring(slash + 1));
        if (id != null) files.computeIfAbsent(id, k -> new ArrayList<>()).add(new Resource(pack, open));
    }

    private void index(File f) throws IOException {
        String root = type.getDirectory() + "/";
        if (f.isDirectory()) {
            Path base = f.toPath().resolve(type.getDirectory());
            if (!Files.isDirectory(base)) return;
            try (var walk = Files.walk(base)) {
                for (Path p : (Iterable<Path>) walk::iterator)
                    if (Files.isRegularFile(p)) add(f.getName(), base.relativize(p).toString().replace(File.separatorChar, '/'), () -> Files.newInputStream(p));
            }
        } else if (f.isFile() && f.getName().endsWith(".jar")) {
            try (ZipFile z = new ZipFile(f)) {
                var it = z.entries();
                while (it.hasMoreElements()) {
                    var e = it.nextElement();
                    String name = e.getName();
                    if (e.isDirectory() || !name.startsWith(root)) continue;
                    add(f.getName(), name.substring(root.length()), () -> {
                        ZipFile zz = new ZipFile(f);
                        InputStream in = zz.getInputStream(zz.getEntry(name));
                        return new java.io.FilterInputStream(in) {
                            @Override public void close() throws IOException { super.close(); zz.close(); }
                        };
                    });
                }
            }
        }
    }

    @Override public Optional<Resource> getResource(ResourceLocation id) {
        List<Resource> l = files().get(id);
        return l == null ? Optional.empty() : Optional.of(l.get(l.size() - 1));
    }

    @Override public Set<String> getNamespaces() {
        Set<String> s = new TreeSet<>();
        for (ResourceLocation id : files().keySet()) s.add(id.getNamespace());
        return s;
    }

    @Override public List<Resource> getResourceStack(ResourceLocation id) { return files().getOrDefault(id, List.of()); }

    @Override public Map<ResourceLocation, Resource> listResources(String folder, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> m = new TreeMap<>();
        listResourceStacks(folder, filter).forEach((id, l) -> m.put(id, l.get(l.size() - 1)));
        return m;
    }

    @Override public Map<ResourceLocation, List<Resource>> listResourceStacks(String folder, Predicate<ResourceLocation> filter) {
        String prefix = folder.endsWith("/") ? folder : folder + "/";
        Map<ResourceLocation, List<Resource>> m = new TreeMap<>();
        files().forEach((id, l) -> { if (id.getPath().startsWith(prefix) && filter.test(id)) m.put(id, l); });
        return m;
    }
}
