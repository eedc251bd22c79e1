/*
 * Loads bonus regions from JSON files under the pax_regions datapack folder on each resource
 * reload. It keeps them in a volatile static list that is replaced whole. apply parses each file
 * through parse, logs and skips bad ones, then publishes an unmodifiable list. at, bonusAt and
 * veinAt check every region with RegionDef.contains and add up values across overlapping regions.
 */
package fr.beltavan.territoires.region;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fr.beltavan.territoires.PaxTerritoires;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Datapack JSON : data/<ns>/pax_regions/*.json, rechargé via /reload. Un point
 * peut être dans plusieurs régions à la fois (bonus cumulés).
 */
public class RegionRegistry extends SimpleJsonResourceReloadListener {
    private static volatile List<RegionDef> regions = List.of();

    public RegionRegistry() {
        super(new Gson(), "pax_regions");
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
        List<RegionDef> loaded = new ArrayList<>();
        for (var e : files.entrySet()) {
            try {
                // The region id is the file path alone, without its namespace. A file that is not
                // a JSON object throws, and it is logged and skipped.
                loaded.add(parse(e.getKey().getPath(), GsonHelper.convertToJsonObject(e.getValue(), e.getKey().getPath())));
            } catch (Exception ex) {
                PaxTerritoires.LOGGER.error("Région {} invalide : {}", e.getKey(), ex.getMessage());
            }
        }
        // A single volatile write, so readers see either the old list or the complete new one.
        regions = Collections.unmodifiableList(loaded);
        PaxTerritoires.LOGGER.info("Pax Territoires : {} régions de bonus chargées", regions.size());
    }

    /**
     * Missing fields fall back to an empty bonus, empty veins, no states, name equal to the id,
     * and x, z and radius of 0. A region with radius 0 and no states contains only its exact
     * centre.
     */
    public static RegionDef parse(String id, JsonObject o) {
        Map<String, Integer> bonus = new LinkedHashMap<>();
        GsonHelper.getAsJsonObject(o, "bonus", new JsonObject())
                .entrySet().forEach(b -> bonus.put(b.getKey(), b.getValue().getAsInt()));
        Map<String, Double> veins = new LinkedHashMap<>();
        GsonHelper.getAsJsonObject(o, "veins", new JsonObject())
                .entrySet().forEach(b -> veins.put(b.getKey(), b.getValue().getAsDouble()));
        java.util.Set<Integer> states = new java.util.LinkedHashSet<>();
        // "states" feeds statesActuelle and "states_l3" feeds statesL3. RegionDef.states() chooses
        // between them while running.
        GsonHelper.getAsJsonArray(o, "states", new com.google.gson.JsonArray()).forEach(e -> states.add(e.getAsInt()));
        java.util.Set<Integer> statesL3 = new java.util.LinkedHashSet<>();
        GsonHelper.getAsJsonArray(o, "states_l3", new com.google.gson.JsonArray()).forEach(e -> statesL3.add(e.getAsInt()));
        return new RegionDef(id,
                GsonHelper.getAsString(o, "name", id),
                GsonHelper.getAsInt(o, "x", 0), GsonHelper.getAsInt(o, "z", 0),
                GsonHelper.getAsInt(o, "radius", 0),
                bonus, veins,
                java.util.Collections.unmodifiableSet(states),
                java.util.Collections.unmodifiableSet(statesL3));
    }

    /** Tests unitaires. */
    public static void setForTests(List<RegionDef> list) {
        // Replaces the list directly without wrapping it, so the caller's list is used as it is.
        regions = list;
    }

    public static List<RegionDef> all() {
        return regions;
    }

    public static List<RegionDef> at(double x, double z) {
        List<RegionDef> out = new ArrayList<>(2);
        for (RegionDef r : regions) if (r.contains(x, z)) out.add(r);
        return out;
    }

    /** Bonus cumulé dans {@code resource} (%) au niveau de (x,z). */
    public static int bonusAt(String resource, double x, double z) {
        // Adds every region containing the point, whether or not a nation has it active.
        int b = 0;
        for (RegionDef r : regions)
            if (r.contains(x, z)) b += r.bonus().getOrDefault(resource, 0);
        return b;
    }

    /** Chances de gisement de {@code resource} cumulées au niveau de (x,z). */
    public static double veinAt(String resource, double x, double z) {
        // Vein chances from overlapping regions are added, so the sum can exceed any single
        // region's value.
        double c = 0;
        for (RegionDef r : regions)
            if (r.contains(x, z)) c += r.veins().getOrDefault(resource, 0.0);
        return c;
    }
}
