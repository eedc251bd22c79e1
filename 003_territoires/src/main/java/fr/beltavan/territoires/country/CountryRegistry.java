/*
 * Reads every JSON file under the pax_countries data pack directory on each reload and turns each
 * one into a CountryDef. It then publishes the result as one unmodifiable map that the static
 * lookups read. A file that throws is logged and left out while the others still load, and each
 * reload replaces the whole previous catalogue.
 */
package fr.beltavan.territoires.country;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fr.beltavan.territoires.PaxTerritoires;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;

/** Charge les fichiers pax_countries/*.json du pack de données dans un cache mémoire. */
public class CountryRegistry extends SimpleJsonResourceReloadListener {
    private static final Gson GSON = new Gson();
    /**
     * Volatile and swapped as a whole at the end of apply, so readers on other threads see either
     * the old catalogue or the new one, never a partly filled map.
     */
    private static volatile Map<String, CountryDef> countries = Collections.emptyMap();

    public CountryRegistry() {
        super(GSON, "pax_countries");
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
        // Sorted by id so the published map lists countries alphabetically. The id is the resource
        // path without its namespace, so files sharing a path in different namespaces land on one
        // key and the later put wins.
        Map<String, CountryDef> loaded = new TreeMap<>();
        for (Map.Entry<ResourceLocation, JsonElement> e : files.entrySet()) {
            String id = e.getKey().getPath();
            try {
                JsonObject o = GsonHelper.convertToJsonObject(e.getValue(), id);
                String name = GsonHelper.getAsString(o, "name", id);
                // An unknown or misspelled default_regime falls back to DEMOCRATIE instead of
                // rejecting the file.
                RegimeType def = RegimeType.byId(GsonHelper.getAsString(o, "default_regime", "democratie"));
                if (def == null) def = RegimeType.DEMOCRATIE;
                Map<RegimeType, CountryDef.Regime> regimes = CountryDef.newRegimeMap();
                JsonObject regimesJson = GsonHelper.getAsJsonObject(o, "regimes", new JsonObject());
                for (Map.Entry<String, JsonElement> r : regimesJson.entrySet()) {
                    RegimeType type = RegimeType.byId(r.getKey());
                    if (type == null) { PaxTerritoires.LOGGER.warn("Pays {} : régime inconnu '{}' ignoré", id, r.getKey()); continue; }
                    // A regime entry whose value is not a JSON object throws here, which rejects
                    // the whole country file.
                    JsonObject ro = GsonHelper.convertToJsonObject(r.getValue(), r.getKey());
                    regimes.put(type, new CountryDef.Regime(
                            GsonHelper.getAsString(ro, "name", name),
                            parseColor(GsonHelper.getAsString(ro, "color", "#808080")),
                            GsonHelper.getAsString(ro, "flag", ""),
                            GsonHelper.getAsBoolean(ro, "founding", true)));
                }
                CountryDef.Capital cap = CountryDef.Capital.NONE;
                // Once a capital object is present, x and z have no defaults, so a capital missing
                // either coordinate rejects the file.
                if (o.has("capital")) {
                    JsonObject co = GsonHelper.getAsJsonObject(o, "capital");
                    cap = new CountryDef.Capital(GsonHelper.getAsString(co, "name", name),
                            GsonHelper.getAsInt(co, "x"), GsonHelper.getAsInt(co, "z"), true);
                }
                loaded.put(id, new CountryDef(id, name, def, regimes, cap));
            } catch (Exception ex) {
                PaxTerritoires.LOGGER.error("Pays {} : fichier invalide ({})", id, ex.getMessage());
            }
        }
        countries = Collections.unmodifiableMap(new LinkedHashMap<>(loaded));
        PaxTerritoires.LOGGER.info("Pax Territoires : {} pays chargés", countries.size());
    }

    private static int parseColor(String s) {
        // Example: "#FF8800" gives 0xFF8800 and "7FFF8800" is masked down to 0xFF8800. Text that
        // is not hex, or is too large for an int such as "80FF8800", becomes gray 0x808080.
        String hex = s.startsWith("#") ? s.substring(1) : s;
        try { return Integer.parseInt(hex, 16) & 0xFFFFFF; } catch (NumberFormatException ex) { return 0x808080; }
    }

    /** Tests : injecte directement le catalogue (sans parser le JSON). */
    public static void setForTests(Map<String, CountryDef> map) { countries = map; }

    /**
     * Returns null for an unknown id. ids and all return views of the map current at call time,
     * which a later reload does not update.
     */
    public static CountryDef get(String id) { return countries.get(id); }
    public static Collection<String> ids() { return countries.keySet(); }
    public static Collection<CountryDef> all() { return countries.values(); }
}
