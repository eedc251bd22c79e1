/*
 * Loads research trees from JSON files in the "pax_research" data directory on every resource
 * reload and parses each file into a ResearchTree. The results are published as one shared map
 * keyed by file path. treeFor reads that map and falls back to the "commun" tree, then to the
 * empty tree. A file that fails to parse is logged and skipped, so the other files still load.
 */
package fr.beltavan.territoires.research;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fr.beltavan.territoires.PaxTerritoires;
import fr.beltavan.territoires.focus.FocusEffect;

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

public class ResearchRegistry extends SimpleJsonResourceReloadListener {

    private static final Gson GSON = new Gson();
    /**
     * Volatile so that readers on other threads see the complete new map once apply assigns it; it
     * stays empty until the first reload.
     */
    private static volatile Map<String, ResearchTree> trees = Collections.emptyMap();

    public ResearchRegistry() {
        super(GSON, "pax_research");
    }

    /**
     * Never returns null: with only "commun" loaded, treeFor("x") gives that tree, and with
     * neither key present it gives ResearchTree.EMPTY.
     */
    public static ResearchTree treeFor(String countryId) {
        ResearchTree t = trees.get(countryId);
        if (t == null) t = trees.get("commun");
        return t == null ? ResearchTree.EMPTY : t;
    }

    /**
     * Replaces the shared map directly, without any JSON parsing.
     */
    public static void setForTests(Map<String, ResearchTree> map) {
        trees = map;
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> files,
                         ResourceManager manager, ProfilerFiller profiler) {
        Map<String, ResearchTree> loaded = new HashMap<>();
        for (Map.Entry<ResourceLocation, JsonElement> e : files.entrySet()) {
            // Only the path is used as the key, not the namespace, so same-path files from two
            // namespaces share one key and the later put wins.
            String id = e.getKey().getPath();
            try {
                // Any exception, such as a missing required field or a wrong element type, rejects
                // only this file.
                loaded.put(id, parse(GsonHelper.convertToJsonObject(e.getValue(), id)));
            } catch (Exception ex) {
                PaxTerritoires.LOGGER.error("Arbre de recherche {} invalide : {}", id, ex.getMessage());
            }
        }
        // The map is filled locally and then swapped in with a single assignment, so lookups never
        // see a partly loaded map.
        trees = Collections.unmodifiableMap(loaded);
        PaxTerritoires.LOGGER.info("Pax Territoires : {} arbres de recherche chargés", trees.size());
    }

    public static ResearchTree parse(JsonObject root) {
        List<ResearchTree.Line> lines = new ArrayList<>();
        for (JsonElement el : GsonHelper.getAsJsonArray(root, "lines", new JsonArray())) {
            JsonObject o = el.getAsJsonObject();
            lines.add(new ResearchTree.Line(GsonHelper.getAsString(o, "id"),
                    GsonHelper.getAsString(o, "name"),
                    GsonHelper.getAsString(o, "mod", "")));
        }
        List<ResearchDef> techs = new ArrayList<>();
        // Unlike "lines", the "research" array has no default, so a file without it throws and is
        // skipped.
        for (JsonElement el : GsonHelper.getAsJsonArray(root, "research")) {
            JsonObject o = el.getAsJsonObject();
            List<String> req = new ArrayList<>();
            for (JsonElement r : GsonHelper.getAsJsonArray(o, "requires", new JsonArray()))
                req.add(r.getAsString());
            List<FocusEffect> effects = new ArrayList<>();
            for (JsonElement ef : GsonHelper.getAsJsonArray(o, "effects", new JsonArray())) {
                JsonObject eo = ef.getAsJsonObject();
                effects.add(new FocusEffect(GsonHelper.getAsString(eo, "type"),
                        GsonHelper.getAsString(eo, "value", ""),
                        GsonHelper.getAsDouble(eo, "amount", 0),
                        GsonHelper.getAsString(eo, "name", ""),
                        GsonHelper.getAsString(eo, "text", "")));
            }
            // "id", "name" and "line" are required, while gen defaults to 1 and cost to 200; ids
            // listed in requires are not checked against this tree.
            techs.add(new ResearchDef(GsonHelper.getAsString(o, "id"),
                    GsonHelper.getAsString(o, "name"),
                    GsonHelper.getAsString(o, "description", ""),
                    GsonHelper.getAsString(o, "line"),
                    GsonHelper.getAsInt(o, "gen", 1),
                    GsonHelper.getAsInt(o, "cost", 200),
                    req, effects));
        }
        return new ResearchTree(lines, techs);
    }
}
