/*
 * Keeps a focus tree's nodes both as a read-only list in their given order and in an id-keyed map
 * filled once in the constructor; lookups use the map and fall back to null or to the raw id.
 */
package fr.beltavan.territoires.focus;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Un arbre de focus : ses branches, indexées par id. */
public final class FocusTree {

    public static final FocusTree EMPTY = new FocusTree("vide", List.of());

    public final String id;
    public final List<FocusDef> nodes;
    private final Map<String, FocusDef> byId = new LinkedHashMap<>();

    public FocusTree(String id, List<FocusDef> nodes) {
        this.id = id;
        this.nodes = Collections.unmodifiableList(nodes);
        // On a duplicate id the map keeps the last node while the list keeps both.
        for (FocusDef f : nodes) byId.put(f.id(), f);
    }

    public FocusDef get(String id) { return id == null ? null : byId.get(id); }

    public String nameOf(String id) {
        FocusDef f = get(id);
        return f == null ? id : f.name();
    }
}
