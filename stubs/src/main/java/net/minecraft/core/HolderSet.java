// Stand-in for Minecraft (not served): a set of registry entries: a tag's (Named) or a direct list.
package net.minecraft.core;

import net.minecraft.tags.TagKey;

import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

public interface HolderSet<T> extends Iterable<Holder<T>> {

    List<Holder<T>> contents();

    default Stream<Holder<T>> stream() { return contents().stream(); }
    default int size() { return contents().size(); }
    default Holder<T> get(int i) { return contents().get(i); }
    default boolean contains(Holder<T> h) { return contents().contains(h); }
    default Optional<TagKey<T>> unwrapKey() { return Optional.empty(); }
    @Override default Iterator<Holder<T>> iterator() { return contents().iterator(); }

    @SafeVarargs
    static <T> HolderSet<T> direct(Holder<T>... holders) { return direct(List.of(holders)); }

    static <T> HolderSet<T> direct(List<? extends Holder<T>> holders) {
        List<Holder<T>> l = List.copyOf(holders);
        return () -> l;
    }

    /** The entries of a tag. */
    record Named<T>(TagKey<T> key, List<Holder<T>> contents) implements HolderSet<T> {
        @Override public Optional<TagKey<T>> unwrapKey() { return Optional.of(key); }
    }
}
