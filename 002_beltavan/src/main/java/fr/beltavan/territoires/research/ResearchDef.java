package fr.beltavan.territoires.research;

import fr.beltavan.territoires.focus.FocusEffect;

import java.util.List;

/** Une technologie d'un arbre de recherche. */
public record ResearchDef(String id, String name, String description,
        String line, int gen, int cost,
        List<String> requires, List<FocusEffect> effects) {
}
