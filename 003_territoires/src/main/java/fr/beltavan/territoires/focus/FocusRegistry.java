/*
 * Loads the focus trees from every JSON file in the pax_focus data folder each time datapacks are
 * reloaded. Each file becomes one FocusTree, keyed by its path without namespace. apply parses
 * every file into a fresh map and then publishes it in a single volatile write, which treeFor
 * reads from any thread. parse is public so tests and callers can build a tree from a JsonObject,
 * and setForTests replaces the whole map directly.
 */
package fr.beltavan.territoires.focus;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fr.beltavan.territoires.PaxTerritoires;
import fr.beltavan.territoires.country.RegimeType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Arbres de focus, en JSON (data/&lt;ns&gt;/pax_focus/*.json), rechargés avec les datapacks.
 * Chaque fichier décrit l'arbre d'UN pays ; "commun.json" fournit l'arbre par défaut.
 */
public class FocusRegistry extends SimpleJsonResourceReloadListener {

    /**
     * This is the Gson instance the parent listener uses to read each file into a JsonElement
     * before apply runs.
     */
    private static final Gson GSON = new Gson();
    /** Volatil : remplacé au rechargement serveur, lu depuis plusieurs threads. */
    private static volatile Map<String, FocusTree> trees = Collections.emptyMap();

    public FocusRegistry() {
        // "pax_focus" is the folder scanned under data/<ns>/ in each datapack.
        super(GSON, "pax_focus");
    }

    /** Arbre d'un pays, avec repli sur l'arbre commun. FocusTree.EMPTY en dernier recours. */
    public static FocusTree treeFor(String countryId) {
        // The lookup falls back in order: the country's own tree, then "commun", then the empty
        // tree. Callers therefore never receive null.
        FocusTree t = trees.get(countryId);
        if (t == null) t = trees.get("commun");
        return t == null ? FocusTree.EMPTY : t;
    }

    /** Réservé aux tests unitaires : installe un arbre sans lecture des datapacks. */
    public static void setForTests(Map<String, FocusTree> map) { trees = map; }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> files,
            ResourceManager manager, ProfilerFiller profiler) {
        // The new trees are collected in a separate map, so readers keep using the old map until
        // the swap below.
        Map<String, FocusTree> loaded = new HashMap<>();
        for (var e : files.entrySet()) {
            // The namespace is dropped from the key. Files with the same path in two namespaces
            // share one key, and only the last one put survives.
            String id = e.getKey().getPath();
            // A file that fails to parse is logged and skipped while the others load. Because the
            // whole map is replaced, that country loses its previous tree and treeFor falls back
            // to "commun".
            try {
                loaded.put(id, parse(id, GsonHelper.convertToJsonObject(e.getValue(), id)));
            } catch (Exception ex) {
                PaxTerritoires.LOGGER.error("Arbre de focus {} invalide : {}", id, ex.getMessage());
            }
        }
        // Wrapping the map as unmodifiable stops readers from changing the published map, and the
        // single assignment makes the reload visible all at once.
        trees = Collections.unmodifiableMap(loaded);
        PaxTerritoires.LOGGER.info("Pax Territoires : {} arbres de focus chargés", trees.size());
    }

    /**
     * The "focus" array, each node's "id" and "name", and each effect's "type" are required.
     * GsonHelper throws when one is missing, and apply then skips the whole file. Every other
     * field has a default: an empty string or list, 0, or 1 day.
     */
    public static FocusTree parse(String treeId, JsonObject root) {
        List<FocusDef> nodes = new ArrayList<>();
        for (JsonElement el : GsonHelper.getAsJsonArray(root, "focus")) {
            JsonObject o = el.getAsJsonObject();
            List<FocusEffect> effects = new ArrayList<>();
            for (JsonElement ef : GsonHelper.getAsJsonArray(o, "effects", new JsonArray())) {
                JsonObject eo = ef.getAsJsonObject();
                effects.add(new FocusEffect(
                        GsonHelper.getAsString(eo, "type"),
                        GsonHelper.getAsString(eo, "value", ""),
                        GsonHelper.getAsDouble(eo, "amount", 0),
                        GsonHelper.getAsString(eo, "name", ""),
                        GsonHelper.getAsString(eo, "text", "")));
            }
            // "hours" takes precedence over "days" and is converted to days, so "hours": 6 gives
            // 0.25. With neither key, a node lasts 1 day.
            double days = o.has("hours")
                    ? GsonHelper.getAsDouble(o, "hours") / 24.0
                    : GsonHelper.getAsDouble(o, "days", 1);
            nodes.add(new FocusDef(
                    GsonHelper.getAsString(o, "id"),
                    GsonHelper.getAsString(o, "name"),
                    GsonHelper.getAsString(o, "description", ""),
                    GsonHelper.getAsString(o, "branch", ""),
                    GsonHelper.getAsInt(o, "x", 0),
                    GsonHelper.getAsInt(o, "y", 0),
                    GsonHelper.getAsInt(o, "cost", 0),
                    days,
                    strings(o, "requires"),
                    strings(o, "requires_any"),
                    strings(o, "exclusive"),
                    regimes(o, "regimes"),
                    regimes(o, "regimes_not"),
                    effects,
                    GsonHelper.getAsInt(o, "min_members", 0),
                    strings(o, "requires_research"),
                    strings(o, "requires_decision")));
        }
        return new FocusTree(treeId, nodes);
    }

    /**
     * A missing key gives an empty list, which FocusService reads as "no constraint" for requires,
     * regimes and similar lists.
     */
    private static List<String> strings(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : GsonHelper.getAsJsonArray(o, key, new JsonArray())) out.add(e.getAsString());
        return out;
    }

    /**
     * Unknown regime ids are dropped silently. If every id in "regimes" is unknown, the list ends
     * up empty and the node is then allowed under any regime.
     */
    private static List<RegimeType> regimes(JsonObject o, String key) {
        List<RegimeType> out = new ArrayList<>();
        for (String s : strings(o, key)) {
            RegimeType r = RegimeType.byId(s);
            if (r != null) out.add(r);
        }
        return out;
    }
}
