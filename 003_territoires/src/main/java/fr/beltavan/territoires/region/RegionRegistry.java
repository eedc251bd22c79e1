package fr.beltavan.territoires.region;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fr.beltavan.territoires.PaxTerritoires;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Registre des régions de bonus, lu depuis des data-pack JSON :
 * {@code data/<ns>/pax_regions/<id>.json}.
 *
 *   { "name": "Grande Plaine", "x": 2000, "z": -4000, "radius": 2500,
 *     "bonus": { "ble": 20 }, "veins": { "ble": 400 } }
 *
 * ou, par États entiers, sans centre ni rayon :
 *
 *   { "name": "Tôle de Nant", "states": [734, 612], "bonus": { ... } }
 */
public class RegionRegistry extends SimpleJsonResourceReloadListener {

    /**
     * Swapped as a whole list. Readers see either the old set or the new one, never a mix.
     */
    private static volatile List<RegionDef> regions = List.of();

    public RegionRegistry() {
        super(new Gson(), "pax_regions");
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
        List<RegionDef> loaded = new ArrayList<>();
        for (var e : files.entrySet()) {
            // A bad file is logged and skipped. The other files still load.
            try {
                // The id is the resource path only, so the same path in two namespaces yields two
                // regions with equal ids.
                loaded.add(parse(e.getKey().getPath(),
                        GsonHelper.convertToJsonObject(e.getValue(), e.getKey().getPath())));
            } catch (Exception ex) {
                PaxTerritoires.LOGGER.error("Région {} invalide : {}", e.getKey(), ex.getMessage());
            }
        }
        regions = Collections.unmodifiableList(loaded);
        PaxTerritoires.LOGGER.info("Pax Territoires : {} régions de bonus chargées", regions.size());
    }

    /**
     * Lecture JSON → région. Champs absents : nom = identifiant, coordonnées
     * et rayon à 0, tables et liste d'États vides.
     */
    public static RegionDef parse(String id, JsonObject o) {
        Map<String, Integer> bonus = new LinkedHashMap<>();
        // A non-numeric value throws and invalidates the whole file through the catch in apply.
        GsonHelper.getAsJsonObject(o, "bonus", new JsonObject())
                .entrySet().forEach(b -> bonus.put(b.getKey(), b.getValue().getAsInt()));
        Map<String, Double> veins = new LinkedHashMap<>();
        GsonHelper.getAsJsonObject(o, "veins", new JsonObject())
                .entrySet().forEach(b -> veins.put(b.getKey(), b.getValue().getAsDouble()));
        Set<Integer> states = new LinkedHashSet<>();
        GsonHelper.getAsJsonArray(o, "states", new JsonArray()).forEach(e -> states.add(e.getAsInt()));
        return new RegionDef(id, GsonHelper.getAsString(o, "name", id),
                GsonHelper.getAsInt(o, "x", 0), GsonHelper.getAsInt(o, "z", 0),
                GsonHelper.getAsInt(o, "radius", 0), bonus, veins,
                Collections.unmodifiableSet(states));
    }

    /** Tests : injecte des régions sans passer par le moteur de reload. */
    public static void setForTests(List<RegionDef> list) {
        // Stored as given, without wrapping.
        regions = list;
    }

    public static List<RegionDef> all() { return regions; }

    /** Régions contenant le point (un point peut en couvrir plusieurs). */
    public static List<RegionDef> at(double x, double z) {
        List<RegionDef> out = new ArrayList<>(2);
        for (var r : regions) if (r.contains(x, z)) out.add(r);
        return out;
    }

    /** Bonus total en % d'une ressource au point (x,z). */
    public static int bonusAt(String resource, double x, double z) {
        // Ignores which regions a nation has active, unlike MiningBonus.bonusFor.
        int b = 0;
        for (var r : regions)
            if (r.contains(x, z)) b += r.bonus().getOrDefault(resource, 0);
        return b;
    }

    /** Somme des valeurs de filon d'une ressource au point (x,z). */
    public static double veinAt(String resource, double x, double z) {
        double e = 0;
        for (var r : regions)
            if (r.contains(x, z)) e += r.veins().getOrDefault(resource, 0.0);
        return e;
    }
}
