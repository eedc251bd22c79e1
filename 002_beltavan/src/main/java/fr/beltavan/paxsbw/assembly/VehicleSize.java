package fr.beltavan.paxsbw.assembly;

import com.atsuishio.superbwarfare.data.DataLoader;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.beltavan.paxsbw.PaxSbw;
import fr.beltavan.paxsbw.PaxSbwConfig;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;

/**
 * Taille et fiche d'un véhicule SBW, lues dans son json de données.
 *
 * De ce json on tire :
 *   - la TAILLE (dimensions de la zone) ;
 *   - la DÉCOMPOSITION par étape (roues / châssis / moteur / tourelle /
 *     canon) des boîtes OBB, pour l'assemblage progressif ;
 *   - la santé maximale (« MaxHealth »).
 *
 * La taille est l'enveloppe des boîtes OBB, jamais plus petite que la
 * hitbox du type d'entité. Sans OBB, une décomposition de repli est
 * estimée à partir de cette hitbox.
 */
public final class VehicleSize {

    /** Taille hors-tout du véhicule. */
    public record Size(float width, float length, float height) {
    }

    /** Une étape d'assemblage, dans l'ordre de montage. */
    public enum Stage {
        /**
         * Declaration order is the assembly order. Parts are sorted by this enum's natural order,
         * so moving a constant changes when its boxes are built. Each key is a translation key.
         */
        WHEELS("paxsbw.stage.wheels"),
        CHASSIS("paxsbw.stage.chassis"),
        ENGINE("paxsbw.stage.engine"),
        TURRET("paxsbw.stage.turret"),
        WEAPON("paxsbw.stage.weapon");

        public final String key;

        Stage(String key) {
            this.key = key;
        }
    }

    /**
     * Une boîte de collision. cx/cy/cz est le CENTRE de la boîte relatif au
     * corps ; hx/hy/hz sont des demi-dimensions.
     */
    public record Part(Stage stage, float cx, float cy, float cz,
                       float hx, float hy, float hz) {

        /** Volume de la boîte. */
        float volume() {
            // Half-extents are doubled on each axis: hx=1, hy=0.5, hz=2 describe a 2 × 1 × 4 box,
            // volume 8.
            return 8f * hx * hy * hz;
        }

        /** Altitude du bas de la boîte. */
        float bottom() {
            return cy - hy;
        }
    }

    /** Taille + décomposition + santé maximale (-1 si inconnue). */
    public record Shape(Size size, List<Part> parts, float maxHealth) {
    }

    /** Cache par véhicule, vidé par clearCache(). */
    private static final Map<ResourceLocation, Shape> CACHE = new ConcurrentHashMap<>();

    /** Index id → ressource json, monté au 1er besoin. */
    private static volatile Map<String, ResourceLocation> INDEX;

    /** Juste la taille, la surcharge de configuration ayant priorité. */
    public static Size of(MinecraftServer server, ResourceLocation entityId, EntityType<?> type) {
        // The override array is read as width, length, height. It bypasses the json and is never
        // cached.
        int[] o = PaxSbwConfig.sizeOverride(entityId);
        if (o != null) {
            return new Size(o[0], o[1], o[2]);
        }
        return shape(server, entityId, type).size();
    }

    /** Fiche complète (taille + décomposition), mise en cache par type. */
    public static Shape shape(MinecraftServer server, ResourceLocation entityId, EntityType<?> type) {
        // Computed once per entity id until clearCache(). On later calls for a cached id, the type
        // passed in is ignored.
        return CACHE.computeIfAbsent(entityId, id -> compute(server, id, type));
    }

    /** Repli de secours : roues en bas, châssis au milieu, tourelle en haut. */
    public static Shape fallback(Size s) {
        float hw = s.width() / 2f;
        float hl = s.length() / 2f;
        float h = s.height();
        // The three boxes stack without gaps. With h = 3, the wheels span 0–0.9, the chassis
        // 0.9–2.4 and the turret 2.4–3.0. This fallback has no ENGINE or WEAPON stage.
        List<Part> parts = List.of(
                new Part(Stage.WHEELS, 0f, h * 0.15f, 0f, hw, h * 0.15f, hl),
                new Part(Stage.CHASSIS, 0f, h * 0.55f, 0f, hw * 0.9f, h * 0.25f, hl * 0.95f),
                new Part(Stage.TURRET, 0f, h * 0.9f, -hl * 0.1f, hw * 0.5f, h * 0.1f, hl * 0.4f));
        return new Shape(s, parts, -1f);
    }

    /** Invalide l'index et le cache. */
    public static void clearCache() {
        INDEX = null;
        CACHE.clear();
    }

    private static Shape compute(MinecraftServer server, ResourceLocation id, EntityType<?> type) {
        EntityDimensions d = type.getDimensions();
        // The hitbox is square in plan, so its width serves as both width and length.
        Size fromType = new Size(d.width(), d.width(), d.height());
        List<Part> parts = readParts(server, id);
        float hp = readMaxHealth(server, id);

        if (parts == null || parts.isEmpty()) {
            Shape f = fallback(fromType);
            // The health read from the json is kept even when the boxes come from the fallback.
            return new Shape(f.size(), f.parts(), hp);
        }

        // Taille = enveloppe de toutes les pièces, plancher = hitbox du type.
        double maxX = 0, maxZ = 0, maxY = 0;
        // Reach is measured from the body axis in either direction, and the size is twice the
        // furthest reach. A box at cx = -1.5 with hx = 1 reaches 2.5, giving width 5. Height
        // counts upward from 0 only.
        for (Part p : parts) {
            maxX = Math.max(maxX, Math.abs(p.cx()) + p.hx());
            maxY = Math.max(maxY, p.cy() + p.hy());
            maxZ = Math.max(maxZ, Math.abs(p.cz()) + p.hz());
        }
        Size size = new Size(
                Math.max(2f * (float) maxX, fromType.width()),
                Math.max(2f * (float) maxZ, fromType.length()),
                Math.max((float) maxY, fromType.height()));
        return new Shape(size, parts, hp);
    }

    /**
     * Json du véhicule : données SBW chargées, puis fichier direct, puis
     * index ; null si rien n'est trouvé.
     */
    static JsonObject vehicleJson(MinecraftServer server, ResourceLocation id) {
        JsonObject fromSbw = fromSbwData(id);
        // SBW data wins only if it carries OBB. Otherwise the files are tried, and it is still
        // returned last so that MaxHealth can come from it.
        if (fromSbw != null && fromSbw.has("OBB")) {
            return fromSbw;
        }
        ResourceLocation file = ResourceLocation.fromNamespaceAndPath(
                id.getNamespace(), "sbw/vehicles/" + id.getPath() + ".json");
        JsonObject direct = readJson(server, file);
        if (direct != null) {
            return direct;
        }
        ResourceLocation indexed = index(server).get(id.toString());
        JsonObject found = indexed == null ? null : readJson(server, indexed);
        return found != null ? found : fromSbw;
    }

    /**
     * Origine de la donnée trouvée pour l'inspection : « sbw », « fichier »,
     * « sous-dossier » ou « AUCUNE ».
     */
    public static String dataSource(MinecraftServer server, ResourceLocation id) {
        JsonObject j = fromSbwData(id);
        if (j != null && j.has("OBB")) return "sbw";
        if (readJson(server, ResourceLocation.fromNamespaceAndPath(
                id.getNamespace(), "sbw/vehicles/" + id.getPath() + ".json")) != null) {
            return "fichier";
        }
        if (index(server).containsKey(id.toString())) return "sous-dossier";
        return "AUCUNE";
    }

    private static boolean sbwDataWarned = false;

    /** Données déjà chargées par le DataLoader de SBW ; null si indisponibles. */
    private static JsonObject fromSbwData(ResourceLocation id) {
        // Catches Throwable so that linkage errors and failed casts while reading SBW's loader
        // both fall back to reading files.
        try {
            DataLoader.GeneralData<?> data = (DataLoader.GeneralData<?>) DataLoader.INSTANCE
                    .getLOADED_DATA().get("sbw/vehicles");
            if (data == null) return null;
            Object v = data.getDataMap().get(id.toString());
            if (v == null) return null;
            JsonElement j = v instanceof JsonElement e
                    ? e : DataLoader.GSON.toJsonTree(v);
            return j.isJsonObject() ? j.getAsJsonObject() : null;
        } catch (Throwable t) {
            // The flag is never reset, not even by clearCache(), so this logs at most once per
            // run.
            if (!sbwDataWarned) {
                sbwDataWarned = true;
                PaxSbw.LOGGER.debug("[PaxSbw] Donn\u00e9es SBW non lisibles directement ({}), lecture des fichiers", t.toString());
            }
            return null;
        }
    }

    /**
     * Index des fiches véhicules SBW : « namespace:nom du fichier » (repli,
     * fichiers à plat) et ID du json — ce dernier couvre les sous-dossiers
     * où le nom de fichier ne suffit pas.
     */
    private static Map<String, ResourceLocation> index(MinecraftServer server) {
        // Built on first use and published through the volatile field. Concurrent first calls may
        // each build a map, and the last write wins.
        Map<String, ResourceLocation> idx = INDEX;
        if (idx != null) {
            return idx;
        }
        Map<String, ResourceLocation> m = new HashMap<>();
        // A TreeMap gives a fixed iteration order, so which file wins a duplicate name or ID does
        // not depend on the resource manager's order.
        Map<ResourceLocation, Resource> found = new TreeMap<>(
                server.getResourceManager().listResources("sbw/vehicles",
                        rl -> rl.getPath().endsWith(".json")));
        for (Map.Entry<ResourceLocation, Resource> e : found.entrySet()) {
            ResourceLocation rl = e.getKey();
            // "sbw/vehicles/tanks/foo.json" yields "foo".
            String name = rl.getPath().substring(rl.getPath().lastIndexOf('/') + 1,
                    rl.getPath().length() - ".json".length());
            // File-name keys never replace an earlier entry, while an explicit ID always
            // overwrites one. An ID therefore beats a file of the same name.
            m.putIfAbsent(rl.getNamespace() + ":" + name, rl);
            // Every json under sbw/vehicles is parsed here, so the first index build is the costly
            // step.
            JsonObject o = readJson(server, rl);
            if (o != null && o.has("ID") && o.get("ID").isJsonPrimitive()) {
                m.put(o.get("ID").getAsString(), rl);
            }
        }
        INDEX = m;
        return m;
    }

    private static JsonObject readJson(MinecraftServer server, ResourceLocation file) {
        Optional<Resource> res = server.getResourceManager().getResource(file);
        if (res.isEmpty()) {
            return null;
        }
        try (Reader reader = res.get().openAsReader()) {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[8192];
            int n;
            while ((n = reader.read(buf)) > 0) {
                sb.append(buf, 0, n);
            }
            // Fichiers écrits en UTF-8 AVEC BOM : le BOM est retiré avant
            // l'analyse, Gson ne l'accepte pas.
            String text = (sb.length() > 0 && sb.charAt(0) == '\ufeff')
                    ? sb.substring(1) : sb.toString();
            JsonElement root = JsonParser.parseString(text);
            return root.isJsonObject() ? root.getAsJsonObject() : null;
        } catch (Exception ex) {
            PaxSbw.LOGGER.warn("[PaxSbw] Lecture impossible de {} : {}", file, ex.toString());
            return null;
        }
    }

    /**
     * Décomposition OBB → liste de pièces d'assemblage (null si aucun OBB).
     * Les boîtes "interactive" sont exclues. Les boîtes marquées
     * transform:"turret" ou "barrel" sont ramenées dans le repère du
     * véhicule ; celles du canon vont à l'étape WEAPON.
     */
    private static List<Part> readParts(MinecraftServer server, ResourceLocation id) {
        JsonObject obj = vehicleJson(server, id);
        if (obj == null || !obj.has("OBB") || !obj.get("OBB").isJsonArray()) {
            return null;
        }
        try {
            // A missing or short vector counts as the origin.
            double[] turretPos = orZero(vec(obj.get("TurretPos")));
            double[] barrelPos = orZero(vec(obj.get("BarrelPos")));
            List<Part> body = new ArrayList<>();
            List<Part> collision = new ArrayList<>();
            for (JsonElement e : obj.getAsJsonArray("OBB")) {
                if (!e.isJsonObject()) continue;
                JsonObject box = e.getAsJsonObject();
                // Size entries are taken as half-extents; their sign is dropped when the Part is
                // built.
                double[] size = vec(box.get("Size"));
                if (size == null) continue;
                double[] pos = orZero(vec(box.get("Position")));
                String partName = str(box, "Part");
                String transform = str(box, "Transform");
                // The comparison is case-insensitive, because str() lowercases.
                if (partName.equals("interactive")) continue;

                // Tourelle/canon : position relative à la tourelle (et au
                // canon), décalée dans le repère du véhicule.
                if (transform.equals("turret")) {
                    pos = add(pos, turretPos);
                } else if (transform.equals("barrel")) {
                    pos = add(add(pos, turretPos), barrelPos);
                } else if (!transform.isEmpty()) {
                    continue; // transform inconnu : ignoré
                }
                Stage stage = switch (partName) {
                    case "wheelleft", "wheelright" -> Stage.WHEELS;
                    case "mainengine", "subengine" -> Stage.ENGINE;
                    // A part named "turret" under the barrel transform still goes to WEAPON.
                    case "turret" -> transform.equals("barrel") ? Stage.WEAPON : Stage.TURRET;
                    default -> transform.equals("barrel")
                            ? Stage.WEAPON
                            : transform.equals("turret") ? Stage.TURRET : Stage.CHASSIS;
                };
                Part p = new Part(stage,
                        (float) pos[0], (float) pos[1], (float) pos[2],
                        (float) Math.abs(size[0]), (float) Math.abs(size[1]), (float) Math.abs(size[2]));
                // Collision boxes are kept apart and only used when no body box is a chassis.
                if (partName.equals("collision")) {
                    collision.add(p);
                } else {
                    body.add(p);
                }
            }
            // Sans boîte de châssis, les boîtes "collision" en tiennent lieu.
            List<Part> parts = body.stream().anyMatch(p -> p.stage() == Stage.CHASSIS)
                    ? body : concat(collision, body);
            // Parts are ordered by stage, then lowest bottom first, then by cz, so each stage
            // builds upward from the ground.
            parts.sort(Comparator.comparing(Part::stage)
                    .thenComparing(Part::bottom).thenComparing(Part::cz));
            return parts;
        } catch (Exception ex) {
            PaxSbw.LOGGER.warn("[PaxSbw] Fiche du v\u00e9hicule {} illisible : {}", id, ex.toString());
            return null;
        }
    }

    /** « MaxHealth » de la fiche ; -1 sinon. */
    private static float readMaxHealth(MinecraftServer server, ResourceLocation id) {
        JsonObject obj = vehicleJson(server, id);
        try {
            // A missing MaxHealth gives -1. A non-numeric value throws and also gives -1.
            if (obj == null || !obj.has("MaxHealth")) return -1f;
            return obj.get("MaxHealth").getAsFloat();
        } catch (Exception e) {
            return -1f;
        }
    }

    private static List<Part> concat(List<Part> a, List<Part> b) {
        List<Part> l = new ArrayList<>(a);
        l.addAll(b);
        return l;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // Absent or non-primitive values become "", which readParts treats as no part name or no
        // transform.
        return e != null && e.isJsonPrimitive() ? e.getAsString().toLowerCase(Locale.ROOT) : "";
    }

    private static double[] add(double[] a, double[] b) {
        return new double[]{a[0] + b[0], a[1] + b[1], a[2] + b[2]};
    }

    private static double[] orZero(double[] v) {
        return v == null ? new double[3] : v;
    }

    private static double[] vec(JsonElement e) {
        if (e == null || !e.isJsonArray()) {
            return null;
        }
        JsonArray a = e.getAsJsonArray();
        // Elements past the third are ignored. Non-numeric entries throw, and readParts catches
        // that.
        if (a.size() < 3) {
            return null;
        }
        return new double[]{a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble()};
    }

    private VehicleSize() {
    }
}
