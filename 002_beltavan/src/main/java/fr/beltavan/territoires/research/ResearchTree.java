/*
 * Holds one tree's lines and technologies as unmodifiable copies, with an insertion-ordered index
 * from id to technology.
 */
package fr.beltavan.territoires.research;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Un arbre de recherche (lignes et technologies), chargé depuis un fichier pax_research. */
public final class ResearchTree {

    public record Line(String id, String name, String mod) {}

    public static final ResearchTree EMPTY = new ResearchTree(List.of(), List.of());

    public final List<Line> lines;
    public final List<ResearchDef> techs;
    private final Map<String, ResearchDef> byId = new LinkedHashMap<>();

    public ResearchTree(List<Line> lines, List<ResearchDef> techs) {
        this.lines = List.copyOf(lines);
        this.techs = List.copyOf(techs);
        // With duplicate ids, techs keeps both but byId keeps the later one.
        for (ResearchDef t : techs) byId.put(t.id(), t);
    }

    public ResearchDef get(String id) {
        return id == null ? null : byId.get(id);
    }

    /**
     * An unknown or null id is returned as is instead of a name.
     */
    public String nameOf(String id) {
        ResearchDef t = get(id);
        return t == null ? id : t.name();
    }
}
