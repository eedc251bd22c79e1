/*
 * Loads focus trees from the "pax_focus" JSON resources each time data is reloaded and serves them
 * by branch name. Each file is parsed into one FocusTree keyed by its resource path, and any file
 * that fails to parse is logged and skipped. The results go into a fresh map that then replaces
 * the shared static one in one assignment, so treeFor callers see either the old set or the new
 * set, never a partial one.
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
 * Registre des arbres de focus, chargés depuis {@code data/<ns>/pax_focus/*.json} (un fichier
 * par arbre). Un pays sans arbre propre retombe sur l'arbre {@code commun}, sinon sur un arbre vide.
 */
public class FocusRegistry extends SimpleJsonResourceReloadListener {

    private static final Gson GSON = new Gson();
    /**
     * Starts empty, so treeFor returns FocusTree.EMPTY until the first reload (or setForTests)
     * fills it.
     */
    private static volatile Map<String, FocusTree> trees = Collections.emptyMap();

    public FocusRegistry() { super(GSON, "pax_focus"); }

    /**
     * Fallback order: for branch "fr" with no "fr" tree, the "commun" tree is returned; if that is
     * missing too, EMPTY is returned, so the result is never null.
     */
    public static FocusTree treeFor(String branch) {
        FocusTree t = trees.get(branch);
        if (t == null) t = trees.get("commun");
        return t == null ? FocusTree.EMPTY : t;
    }

    /** Remplace les arbres chargés (tests uniquement). */
    public static void setForTests(Map<String, FocusTree> map) { trees = map; }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager m, ProfilerFiller p) {
        // Built in a local map and published only at the end, so a reload that is still running
        // never exposes a half-filled registry.
        Map<String, FocusTree> loaded = new HashMap<>();
        for (var e : files.entrySet()) {
            // Only the path is kept, without the namespace, so two namespaces with the same path
            // collide and the later one in iteration order replaces the earlier.
            String id = e.getKey().getPath();
            try {
                JsonObject o = GsonHelper.convertToJsonObject(e.getValue(), id);
                loaded.put(id, parse(id, o));
            } catch (Exception ex) {
                PaxTerritoires.LOGGER.error("Arbre de focus {} invalide : {}", id, ex.getMessage());
            }
        }
        trees = Collections.unmodifiableMap(loaded);
        PaxTerritoires.LOGGER.info("Pax Territoires : {} arbres de focus chargés", trees.size());
    }

    /**
     * The "focus" array, and each node's "id" and "name", are required: GsonHelper throws if one
     * is missing. Every other field has a default. A "hours" value of 12 becomes 0.5 days.
     */
    public static FocusTree parse(String branch, JsonObject root) {
        List<FocusDef> nodes = new ArrayList<>();
        for (JsonElement el : GsonHelper.getAsJsonArray(root, "focus")) {
            JsonObject o = el.getAsJsonObject();
            List<FocusEffect> effects = new ArrayList<>();
            // "effects" is optional, but each effect needs "type".
            for (JsonElement ef : GsonHelper.getAsJsonArray(o, "effects", new JsonArray())) {
                JsonObject eo = ef.getAsJsonObject();
                effects.add(new FocusEffect(
                        GsonHelper.getAsString(eo, "type"),
                        GsonHelper.getAsString(eo, "value", ""),
                        GsonHelper.getAsDouble(eo, "amount", 0),
                        GsonHelper.getAsString(eo, "name", ""),
                        GsonHelper.getAsString(eo, "text", "")));
            }
            // Durée : "hours" est accepté à la place de "days" et converti en jours, sans facteur
            // de vitesse : celui-ci est appliqué en aval (FocusDef.durationMillis).
            double days = o.has("hours") ? GsonHelper.getAsDouble(o, "hours") / 24.0
                    : GsonHelper.getAsDouble(o, "days", 1);
            // Nodes keep the order they have in the file.
            nodes.add(new FocusDef(
                    GsonHelper.getAsString(o, "id"),
                    GsonHelper.getAsString(o, "name"),
                    GsonHelper.getAsString(o, "description", ""),
                    GsonHelper.getAsString(o, "branch", ""),
                    GsonHelper.getAsInt(o, "x", 0),
                    GsonHelper.getAsInt(o, "y", 0),
                    GsonHelper.getAsInt(o, "cost", 0),
                    days,
                    strings(o, "requires"), strings(o, "requires_any"), strings(o, "exclusive"),
                    regimes(o, "regimes"), regimes(o, "regimes_not"), effects,
                    GsonHelper.getAsInt(o, "min_members", 0),
                    strings(o, "requires_research"), strings(o, "requires_decision"),
                    strings(o, "requires_world"),
                    GsonHelper.getAsBoolean(o, "hidden", false)));
        }
        return new FocusTree(branch, nodes);
    }

    /**
     * A missing key gives an empty list. An element that is not a string makes getAsString throw,
     * which rejects the whole tree.
     */
    private static List<String> strings(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : GsonHelper.getAsJsonArray(o, key, new JsonArray())) out.add(e.getAsString());
        return out;
    }

    /**
     * Unknown regime ids are dropped without any log entry.
     */
    private static List<RegimeType> regimes(JsonObject o, String key) {
        List<RegimeType> out = new ArrayList<>();
        for (String s : strings(o, key)) {
            var r = RegimeType.byId(s);
            if (r != null) out.add(r);
        }
        return out;
    }
}
