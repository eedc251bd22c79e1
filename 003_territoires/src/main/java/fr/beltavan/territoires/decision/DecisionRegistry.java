/*
 * Loads every JSON file under pax_decisions on reload, converts each one with parse into a
 * DecisionDef, and publishes them as one unmodifiable list sorted by file path. The public parse
 * also works on its own with any JSON object. A file that fails to parse is logged and skipped
 * without stopping the others.
 */
package fr.beltavan.territoires.decision;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fr.beltavan.territoires.PaxTerritoires;
import fr.beltavan.territoires.country.RegimeType;
import fr.beltavan.territoires.focus.FocusEffect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;

/** Charge les fichiers pax_decisions/*.json du pack de données. */
public class DecisionRegistry extends SimpleJsonResourceReloadListener {
    private static final Gson GSON = new Gson();
    /**
     * Volatile and replaced whole by apply or setForTests, so readers never see a list while it is
     * being filled.
     */
    private static volatile List<DecisionDef> all = List.of();

    public DecisionRegistry() { super(GSON, "pax_decisions"); }

    public static List<DecisionDef> all() { return all; }

    /**
     * Linear scan by id over the current list; returns null when no decision matches.
     */
    public static DecisionDef get(String id) {
        for (DecisionDef d : all) if (d.id().equals(id)) return d;
        return null;
    }

    /** Tests : injecte directement le catalogue (sans parser le JSON). */
    public static void setForTests(List<DecisionDef> list) { all = list; }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
        Map<String, DecisionDef> loaded = new TreeMap<>();
        for (Map.Entry<ResourceLocation, JsonElement> e : files.entrySet()) {
            String id = e.getKey().getPath();
            // The file path becomes the decision id. A non-object file, or any read in parse that
            // throws, lands in the catch.
            try { loaded.put(id, parse(id, GsonHelper.convertToJsonObject(e.getValue(), id))); }
            catch (Exception ex) { PaxTerritoires.LOGGER.error("Décision {} invalide : {}", id, ex.getMessage()); }
        }
        all = Collections.unmodifiableList(new ArrayList<>(loaded.values()));
        PaxTerritoires.LOGGER.info("Pax Territoires : {} décisions chargées", all.size());
    }

    /**
     * Only name, each effect's type and each requirement's country are mandatory and throw when
     * missing. Everything else has a default, with requirement percent at 100 and kind at
     * formation. A non-object element in effects or requirements also throws and rejects the file.
     */
    public static DecisionDef parse(String id, JsonObject o) {
        List<FocusEffect> effects = new ArrayList<>();
        for (JsonElement ef : GsonHelper.getAsJsonArray(o, "effects", new JsonArray())) {
            JsonObject eo = ef.getAsJsonObject();
            effects.add(new FocusEffect(GsonHelper.getAsString(eo, "type"),
                    GsonHelper.getAsString(eo, "value", ""),
                    GsonHelper.getAsDouble(eo, "amount", 0),
                    GsonHelper.getAsString(eo, "name", ""),
                    GsonHelper.getAsString(eo, "text", "")));
        }
        List<DecisionDef.Requirement> req = new ArrayList<>();
        for (JsonElement r : GsonHelper.getAsJsonArray(o, "requirements", new JsonArray())) {
            JsonObject ro = r.getAsJsonObject();
            req.add(new DecisionDef.Requirement(GsonHelper.getAsString(ro, "country"), GsonHelper.getAsInt(ro, "percent", 100)));
        }
        // color is read as a JSON integer, not as the hex string used by country files.
        return new DecisionDef(id, GsonHelper.getAsString(o, "name"),
                GsonHelper.getAsString(o, "description", ""),
                strings(o, "countries"), strings(o, "requires_focus"),
                regimes(o, "regimes"), GsonHelper.getAsInt(o, "cost", 0), req, effects,
                GsonHelper.getAsString(o, "kind", "formation"),
                strings(o, "members"), GsonHelper.getAsInt(o, "members_min", 0),
                regimes(o, "member_regimes"),
                GsonHelper.getAsString(o, "flag", ""),
                GsonHelper.getAsInt(o, "color", 0),
                GsonHelper.getAsInt(o, "min_foreign_states", 0));
    }

    private static List<RegimeType> regimes(JsonObject o, String key) {
        List<RegimeType> out = new ArrayList<>();
        // Unknown regime ids are dropped silently, so a list holding only misspelled ids becomes
        // empty, and where empty means all it then allows every regime.
        for (String s : strings(o, key)) { RegimeType r = RegimeType.byId(s); if (r != null) out.add(r); }
        return out;
    }

    private static List<String> strings(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        // A missing key yields an empty list. An element that is not a primitive makes getAsString
        // throw and rejects the file.
        for (JsonElement e : GsonHelper.getAsJsonArray(o, key, new JsonArray())) out.add(e.getAsString());
        return out;
    }
}
