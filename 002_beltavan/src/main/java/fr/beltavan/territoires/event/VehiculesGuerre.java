/*
 * Applies fuel and ammunition rules to Superb Warfare vehicles on the server. At server start,
 * onServerStarting clears the per-entity-type caches and calls charger, which reads
 * paxguerre-vehicules.toml into the volatile settings fields; it may also merge Frontline Combat
 * Pack entries into the Territoires config once. Each server tick, onTick asks carburantDe whether
 * the vehicle burns diesel, kerosene or stays on battery. For fuelled vehicles, carburant compares
 * the energy with the last accepted value in DERNIERE and reverts any rise. Once every 20 ticks,
 * munitions trims aircraft ammunition to the caps from plafondsDe. Refuelling goes through the
 * interaction handlers into plein, or through verser; both raise the energy and update DERNIERE so
 * that the tick check accepts the new level.
 */
package fr.beltavan.territoires.event;

import com.atsuishio.superbwarfare.data.StringToObject;
import com.atsuishio.superbwarfare.data.gun.AmmoConsumer;
import com.atsuishio.superbwarfare.data.gun.DefaultGunData;
import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.util.Tr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Véhicules et avions de guerre (Pax Imperia).
 * <ul>
 *  <li><b>Carburant</b> : l'énergie Superb Warfare du véhicule
 *      ({@code VehicleEntity#getEnergy}) ne remonte plus d'elle-même ; on
 *      remplit au seau (clic droit sur le véhicule, seau en main, ou le
 *      véhicule le plus proche). Chars : diesel. Aéronefs : kérosène, sauf
 *      les petits hélicos (liste {@code lightHelis} de Territoires) qui
 *      restent sur batterie.</li>
 *  <li><b>Munitions d'aéronef</b> : la réserve de chaque munition des armes
 *      est plafonnée à N piles ; le surplus est déposé au sol.</li>
 * </ul>
 * Tout est réglé dans {@code paxguerre-vehicules.toml}, créé au premier
 * démarrage.
 */
@EventBusSubscriber(modid = "paxterritoires")
public final class VehiculesGuerre {

    /**
     * Holds only static handlers and state, so it is never instantiated.
     */
    private VehiculesGuerre() {
    }

    private static final Logger LOG = LoggerFactory.getLogger("PaxVehicules");
    /**
     * Read once from the JVM system property paxvehicules.debug; when true, type, fuel, cap and
     * error details are logged.
     */
    private static final boolean DEBUG = Boolean.getBoolean("paxvehicules.debug");
    /**
     * Persistent-data flag marking a vehicle as already seen by the fuel logic; while it is
     * absent, carburant clamps the starting tank once; verser and plein also set it.
     */
    private static final String TAG = "paxCarburant";

    /**
     * Settings written by charger and read from tick and interaction handlers, hence volatile; if
     * loading fails partway, each field keeps its default or whatever charger had already
     * assigned.
     */
    static volatile boolean carburantActif = true;
    static volatile Set<String> typesCarburant = Set.of("TANK", "APC", "AA", "ARTILLERY");
    static volatile Map<Item, Integer> carburants = Map.of();
    static volatile boolean aeronefsCarburant = true;
    static volatile Set<String> typesAeronefs = Set.of("AIRPLANE", "HELICOPTER", "AIRSHIP");
    static volatile Map<Item, Integer> carburantsAeronefs = Map.of();
    static volatile List<java.util.regex.Pattern> auDiesel = List.of();
    static volatile List<java.util.regex.Pattern> surBatterie = List.of();
    static volatile boolean helicosLegersBatterie = true;
    /**
     * Fuel per entity type; Optional is used because computeIfAbsent stores nothing for a null
     * result, so Optional.empty is how battery vehicles get cached.
     */
    private static final Map<EntityType<?>, Optional<String>> CARBU = new java.util.HashMap<>();

    /** Réservoir d'un véhicule : diesel ou kérosène. */
    public static final String DIESEL = "diesel";
    public static final String KEROSENE = "kerosene";
    /**
     * Default ground types written into the config and restored by the V2 migration.
     */
    static final List<String> DEF_TYPES = List.of("TANK", "APC", "AA", "ARTILLERY");
    /**
     * Glob patterns compiled by motifs; the V3 migration appends any missing ones to the existing
     * vehiculesAuDiesel list once.
     */
    static final List<String> DEF_DIESEL = List.of("*:fmtv*", "*:gaz66*", "*:himars*", "*:kamaz*",
        "*:m939*", "*:man_hx*", "*:ural*", "*:zis5*", "*:t14_armata*", "superbwarfare:truck", "paxdca:*_plateau",
        "paxdca:*_citerne");
    /**
     * Entries that stay on battery; exact ids match only themselves, because motifs uses a full
     * match.
     */
    static final List<String> DEF_BATTERIE = List.of("superbwarfare:tom_6", "*:wheel_chair");
    /**
     * Entries use the form item id = FE given per item, parsed by objets.
     */
    static final List<String> DEF_KEROSENE = List.of("petrochem:kerosene_bucket=2000000",
        "petrochem:desulfurized_kerosene_bucket=2000000");
    /**
     * Clamped to 0..1 by charger; below 1, carburant refunds part of each drop in energy.
     */
    static volatile double consommation = 1.0;
    /**
     * Upper bound applied to a vehicle's energy the first time carburant sees it without TAG.
     */
    static volatile int reservoirDepart = 4_000_000;
    static volatile boolean munitionsActif = true;
    static volatile Set<String> typesMunitions = Set.of("HELICOPTER", "AIRPLANE");
    /**
     * Number of full stacks kept per ammo item when no explicit cap applies; negative values are
     * clamped to 0.
     */
    static volatile int pilesEnSoute = 3;
    /**
     * Explicit caps keyed by the trimmed item id string, looked up with the trimmed ammo string
     * from gun data.
     */
    static volatile Map<String, Integer> plafonds = Map.of();
    /**
     * Last accepted energy per vehicle entity; weak keys let removed entities drop out, and the
     * map is synchronized for shared access.
     */
    private static final Map<Entity, Integer> DERNIERE = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Time in milliseconds of the last warning per player UUID, used by avertir to show at most
     * one message per 5 seconds.
     */
    private static final Map<UUID, Long> AVERTI = new HashMap<>();
    /**
     * Superb Warfare type name per entity type, filled lazily by type.
     */
    private static final Map<EntityType<?>, String> TYPES = new HashMap<>();
    /**
     * Ammo caps per entity type, filled lazily by plafondsDe from the gun data of the first
     * vehicle of that type that gets checked.
     */
    private static final Map<EntityType<?>, Map<Item, Integer>> PLAFONDS_TYPE = new HashMap<>();

    @SubscribeEvent
    static void onServerStarting(ServerStartingEvent e) {
        // Caches are cleared before reloading so that values computed from the old config are
        // rebuilt lazily from the new one.
        TYPES.clear();
        CARBU.clear();
        PLAFONDS_TYPE.clear();
        // charger sets ajoutFcp, so the check has to come after it.
        charger();
        if (ajoutFcp) {
            ajouterFcpTerritoires();
        }
        // Nombre de recettes par mod, en mode debug (-Dpaxvehicules.debug).
        if (DEBUG) {
            // A TreeMap keeps the logged recipe counts sorted by namespace.
            var n = new java.util.TreeMap<String, Integer>();
            for (var h : e.getServer().getRecipeManager().getRecipes()) {
                n.merge(h.id().getNamespace(), 1, Integer::sum);
            }
            LOG.info("PAXVEH recettes par mod : {}", n);
        }
    }

    /**
     * True only when charger found fcpAjouteATerritoires false; onServerStarting then runs the
     * merge once.
     */
    private static boolean ajoutFcp;

    static void charger() {
        var p = net.neoforged.fml.loading.FMLPaths.CONFIGDIR.get().resolve("paxguerre-vehicules.toml");
        // Reset first so that a config that fails to load never triggers the FCP merge.
        ajoutFcp = false;
        // Insertion order is preserved so that keys added by def are written in the order they are
        // declared below.
        try (var c = CommentedFileConfig.builder(p).sync().preserveInsertionOrder().build()) {
            c.load();
            // Migration : règles diesel / kérosène réinstallées tant que le
            // drapeau reglesCarburantV2 n'est pas posé.
            if (!c.contains("reglesCarburantV2") || !(boolean) c.get("reglesCarburantV2")) {
                c.set("typesCarburant", DEF_TYPES);
                c.set("aeronefsAuCarburant", true);
                c.set("carburantsAeronefs", DEF_KEROSENE);
            }
            if (!c.contains("reglesCarburantV3") || !(boolean) c.get("reglesCarburantV3")) {
                // Existing diesel entries are copied as strings so that user additions and order
                // are kept.
                var l = new ArrayList<String>();
                if (c.get("vehiculesAuDiesel") instanceof List<?> li) {
                    for (var o : li) {
                        l.add(String.valueOf(o));
                    }
                }
                // Camions Pax Arsenal au diesel, ajoutés une seule fois :
                // si l'op les retire, ils restent retirés.
                for (var m : DEF_DIESEL) {
                    if (!l.contains(m)) {
                        l.add(m);
                    }
                }
                c.set("vehiculesAuDiesel", l);
            }
            // Each call writes a default only for an absent key but always refreshes its comment.
            def(c, "carburantActif", true, " Véhicules au carburant (Pax Imperia) : plus de recharge électrique, plein au seau Petrochem (clic droit sur le véhicule, seau en main) ou à la pompe à carburant.");
            def(c,
                "typesCarburant", DEF_TYPES,
                " Types Superb Warfare qui roulent au DIESEL : TANK (chars, automoteurs), APC (VCI, transports de troupes, MRAP, chars FCP, tracteurs), AA (antiaérien), ARTILLERY. Le type CAR (voitures) reste sur batterie, sauf les poids lourds de vehiculesAuDiesel.");
            def(c,
                "vehiculesAuDiesel", DEF_DIESEL,
                " Véhicules au DIESEL quel que soit leur type (poids lourds classés CAR). Identifiants, * = n'importe quoi : \"*:kamaz*\".");
            def(c,
                "carburants", List.of("petrochem:diesel_bucket=2000000"),
                " Diesel accepté au seau et énergie donnée par objet (en FE). 2 000 000 = environ 10 minutes de route à pleins gaz pour un char.");
            def(c,
                "aeronefsAuCarburant", true,
                " Avions et hélicoptères au KÉROSÈNE (false = ils restent sur batterie).");
            def(c,
                "typesAeronefs", List.of("AIRPLANE", "HELICOPTER", "AIRSHIP"),
                " Types Superb Warfare qui volent au kérosène.");
            def(c,
                "carburantsAeronefs", DEF_KEROSENE,
                " Kérosène accepté au seau et énergie donnée par objet (en FE).");
            def(c,
                "helicosLegersSurBatterie", true,
                " Les petits hélicoptères (liste lightHelis de paxterritoires-server.toml) restent sur batterie.");
            def(c,
                "vehiculesSurBatterie", DEF_BATTERIE,
                " Véhicules qui restent sur BATTERIE quel que soit leur type (prioritaire sur tout le reste). Identifiants, * = n'importe quoi.");
            def(c, "reglesCarburantV2", true,
                " Interne : règles diesel / kérosène / batterie installées.");
            def(c, "reglesCarburantV3", true,
                " Interne : camions Pax Arsenal ajoutés au diesel.");
            def(c,
                "consommation", 1.0,
                " Multiplicateur de consommation des véhicules au carburant (0.5 = deux fois moins, 1.0 = consommation normale de Superb Warfare).");
            def(c,
                "reservoirDepart", 4_000_000,
                " Énergie au plus d'un véhicule au carburant la première fois qu'il est vu (neuf ou déjà posé) : 4 000 000 = deux seaux. Évite les batteries pleines de 10 h de route.");
            def(c,
                "munitionsActif", true,
                " Soute à munitions limitée pour les aéronefs : il faut revenir se réarmer au sol.");
            def(c,
                "typesMunitions", List.of("HELICOPTER", "AIRPLANE"),
                " Types Superb Warfare concernés par la soute limitée.");
            def(c,
                "pilesEnSoute", 3,
                " Piles gardées en soute pour chaque munition des armes de l'aéronef (3 = 48 roquettes de 70 mm, 192 obus de 20 mm, 3 piles de missiles ou de bombes).");
            def(c,
                "plafondsParMunition", List.of(),
                " Plafonds particuliers, par objet : \"superbwarfare:small_rocket=20\". Prioritaires sur le calcul par recharge.");
            def(c, "fcpAjouteATerritoires", false,
                " Interne : passe à true quand les petits hélicoptères et les prix du Frontline Combat Pack ont été ajoutés à paxterritoires-server.toml (une seule fois, vos modifications sont ensuite respectées).");
            // Saved before reading so that the file on disk lists every key with its comment.
            c.save();
            // The generic get is unboxed into the field; a value of the wrong type throws
            // ClassCastException, which ends loading through the catch below, with earlier fields
            // already updated.
            carburantActif = c.get("carburantActif");
            typesCarburant = majuscules(c.get("typesCarburant"));
            carburants = objets(c.get("carburants"));
            aeronefsCarburant = c.get("aeronefsAuCarburant");
            carburantsAeronefs = objets(c.get("carburantsAeronefs"));
            typesAeronefs = majuscules(c.get("typesAeronefs"));
            auDiesel = motifs(c.get("vehiculesAuDiesel"));
            surBatterie = motifs(c.get("vehiculesSurBatterie"));
            helicosLegersBatterie = c.get("helicosLegersSurBatterie");
            // Out-of-range values are pinned: 1.5 becomes 1 (no refund) and -0.2 becomes 0 (every
            // drop fully refunded).
            consommation = Math.max(0, Math.min(1, ((Number) c.get("consommation")).doubleValue()));
            reservoirDepart = Math.max(0, ((Number) c.get("reservoirDepart")).intValue());
            munitionsActif = c.get("munitionsActif");
            typesMunitions = majuscules(c.get("typesMunitions"));
            pilesEnSoute = Math.max(0, ((Number) c.get("pilesEnSoute")).intValue());
            var pl = new HashMap<String, Integer>();
            // Entries use the form id=count, split at the last '='; for example
            // "superbwarfare:small_rocket=20" gives key superbwarfare:small_rocket and cap 20.
            // Entries with an empty key or a bad number are skipped silently.
            for (Object o : (java.util.List<?>) c.get("plafondsParMunition")) {
                String s = String.valueOf(o);
                int i = s.lastIndexOf('=');
                if (i > 0) {
                    try {
                        pl.put(s.substring(0, i).trim(), Integer.parseInt(s.substring(i + 1).trim()));
                    } catch (NumberFormatException ignore) {
                    }
                }
            }
            // A new map is swapped in whole, so readers never see one that is half built.
            plafonds = pl;
            // Intégration Frontline Combat Pack : une seule fois, grâce au
            // drapeau fcpAjouteATerritoires.
            ajoutFcp = !(boolean) c.get("fcpAjouteATerritoires");
            if (ajoutFcp) {
                c.set("fcpAjouteATerritoires", true);
                c.save();
            }
            LOG.info("Véhicules de guerre : carburant={} types={} carburants={} consommation={} ; munitions={} types={} piles={}",
                carburantActif, typesCarburant, carburants.size(), consommation, munitionsActif, typesMunitions, pilesEnSoute);
        } catch (RuntimeException ex) {
            // Any settings not reached keep their previous or default values.
            LOG.warn("paxguerre-vehicules.toml illisible, valeurs par défaut utilisées : {}", ex.toString());
        }
    }

    /**
     * Sets the default only when the key is missing, so values edited by the user survive, and
     * always reapplies the comment.
     */
    private static void def(CommentedFileConfig c, String k, Object v, String comment) {
        if (!c.contains(k)) {
            c.set(k, v);
        }
        c.setComment(k, comment);
    }

    /** Motifs d'identifiants ({@code *} = n'importe quoi) en regex. */
    private static List<java.util.regex.Pattern> motifs(Object o) {
        var l = new ArrayList<java.util.regex.Pattern>();
        if (o instanceof List<?> li) {
            for (var x : li) {
                var m = String.valueOf(x).trim().toLowerCase(Locale.ROOT);
                if (m.isEmpty()) {
                    continue;
                }
                var sb = new StringBuilder();
                for (String part : m.split("\\*", -1)) {
                    if (sb.length() > 0) {
                        sb.append(".*");
                    }
                    sb.append(java.util.regex.Pattern.quote(part));
                }
                l.add(java.util.regex.Pattern.compile(sb.toString()));
            }
        }
        return l;
    }

    /**
     * Uses matches(), so a pattern must cover the whole id, not only a substring.
     */
    private static boolean correspond(List<java.util.regex.Pattern> l, String id) {
        for (var p : l) {
            if (p.matcher(id).matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Trims and uppercases each entry so that config case does not matter when comparing with enum
     * names; anything that is not a list gives an empty set.
     */
    private static Set<String> majuscules(Object o) {
        var s = new HashSet<String>();
        if (o instanceof List<?> l) {
            for (var x : l) {
                s.add(String.valueOf(x).trim().toUpperCase(Locale.ROOT));
            }
        }
        return s;
    }

    /**
     * Parses "item=FE" entries such as "petrochem:diesel_bucket=2000000" into an item-to-FE map;
     * unknown items are logged and skipped, and bad numbers are skipped silently.
     */
    private static Map<Item, Integer> objets(Object o) {
        var m = new HashMap<Item, Integer>();
        if (o instanceof List<?> l) {
            for (var x : l) {
                String s = String.valueOf(x);
                int i = s.lastIndexOf('=');
                if (i <= 0) {
                    continue;
                }
                var id = ResourceLocation.tryParse(s.substring(0, i).trim());
                if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
                    LOG.info("Carburant ignoré (objet absent) : {}", s);
                    continue;
                }
                try {
                    m.put(BuiltInRegistries.ITEM.get(id), Integer.parseInt(s.substring(i + 1).trim()));
                } catch (NumberFormatException ignore) {
                }
            }
        }
        return m;
    }

    /** Type Superb Warfare d'un véhicule, par type d'entité (mis en cache). */
    public static String type(VehicleEntity v) {
        return TYPES.computeIfAbsent(v.getType(), t -> {
            try {
                Object ty = v.computed().getType();
                String n = ty == null ? "" : ((Enum<?>) ty).name();
                if (DEBUG) {
                    LOG.info("PAXVEH type {} = {}", BuiltInRegistries.ENTITY_TYPE.getKey(t), n);
                }
                return n;
            } catch (RuntimeException | LinkageError e) {
                return "";
            }
        });
    }

    /** Réservoir d'un véhicule : {@code diesel}, {@code kerosene} ou {@code null} (batterie). */
    public static String carburantDe(VehicleEntity v) {
        if (!carburantActif) {
            return null;
        }
        return CARBU.computeIfAbsent(v.getType(), t -> {
            String id = String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(t));
            String ty = type(v);
            String r;
            if (correspond(surBatterie, id)) {
                r = null;
            } else if (correspond(auDiesel, id)) {
                r = DIESEL;
            } else if (typesAeronefs.contains(ty)) {
                // Petits hélicos de la liste lightHelis : sur batterie si demandé.
                r = aeronefsCarburant && !(helicosLegersBatterie && helicoLeger(id)) ? KEROSENE : null;
            } else if (typesCarburant.contains(ty)) {
                r = DIESEL;
            } else {
                r = null;
            }
            if (DEBUG) {
                LOG.info("PAXVEH carburant {} ({}) = {}", id, ty, r == null ? "batterie" : r);
            }
            return Optional.ofNullable(r);
        }).orElse(null);
    }

    /**
     * Exact string comparison with each lightHelis entry; if the Territoires config cannot be
     * read, the vehicle is treated as not light.
     */
    private static boolean helicoLeger(String id) {
        try {
            for (var o : Config.LIGHT_HELIS.get()) {
                if (id.equals(String.valueOf(o))) {
                    return true;
                }
            }
        } catch (RuntimeException | LinkageError e) {
            // config illisible : pas un hélico léger
        }
        return false;
    }

    /** Carburants acceptés pour ce véhicule, ou {@code null} s'il roule à l'électricité. */
    private static Map<Item, Integer> carburantsDe(VehicleEntity v) {
        String c = carburantDe(v);
        return c == null ? null : DIESEL.equals(c) ? carburants : carburantsAeronefs;
    }

    /** Verse de l'énergie dans un véhicule, sans dépasser le réservoir. Retour : FE ajoutés. */
    public static int verser(VehicleEntity v, int fe) {
        int max = v.getMaxEnergy();
        int en = v.getEnergy();
        int ajout = Math.max(0, Math.min(fe, max - en));
        if (ajout <= 0) {
            return 0;
        }
        v.setEnergy(en + ajout);
        v.getPersistentData().putBoolean(TAG, true);
        DERNIERE.put(v, en + ajout);
        return ajout;
    }

    /** À chaque tick : contrôle du carburant ; toutes les 20 ticks : soute à munitions. */
    @SubscribeEvent
    static void onTick(EntityTickEvent.Post e) {
        // Only server-side vehicle entities are handled.
        if (!(e.getEntity() instanceof VehicleEntity v) || v.level().isClientSide) {
            return;
        }
        try {
            // Battery vehicles are not checked at all, so their energy can rise freely.
            if (carburantsDe(v) != null) {
                carburant(v);
            }
            // Runs once every 20 ticks, and only for the types listed in typesMunitions.
            if (munitionsActif && v.tickCount % 20 == 7 && typesMunitions.contains(type(v))) {
                munitions(v);
            }
        } catch (RuntimeException | LinkageError ex) {
            if (DEBUG) {
                LOG.info("PAXVEH erreur {}", ex.toString());
            }
        }
    }

    /**
     * Keeps fuelled vehicles from gaining energy except through verser or plein, and applies the
     * consumption refund.
     */
    private static void carburant(VehicleEntity v) {
        int max = v.getMaxEnergy();
        // Vehicles with no energy capacity are ignored.
        if (max <= 0) {
            return;
        }
        int en = v.getEnergy();
        CompoundTag pd = v.getPersistentData();
        // First sighting: with reservoirDepart 4 000 000, max 10 000 000 and energy 10 000 000,
        // energy is set to 4 000 000; at or below 4 000 000 it is left unchanged.
        if (!pd.getBoolean(TAG)) {
            // Première fois qu'on voit ce véhicule : réservoir ramené à reservoirDepart au plus.
            pd.putBoolean(TAG, true);
            if (en > reservoirDepart) {
                en = Math.min(reservoirDepart, max);
                v.setEnergy(en);
            }
            DERNIERE.put(v, en);
            return;
        }
        // DERNIERE is not persisted, so after a restart or reload the current energy is taken as
        // the baseline without any check.
        Integer prev = DERNIERE.get(v);
        if (prev == null) {
            DERNIERE.put(v, en);
            return;
        }
        // Any rise since the last accepted value is undone, and each passenger gets a message that
        // depends on the fuel kind.
        if (en > prev) {
            // Remontée d'énergie hors du plein : on la refuse, on ne recharge qu'au seau.
            v.setEnergy(prev);
            en = prev;
            for (Entity pass : v.getPassengers()) {
                avertir(pass, KEROSENE.equals(carburantDe(v))
                    ? "Cet appareil vole au kérosène : faites le plein au seau de kérosène ou à la pompe."
                    : "Ce véhicule roule au diesel : faites le plein au seau de diesel ou à la pompe.");
            }
        } else if (en < prev && consommation < 1) {
            // Ration : on rend une partie de la consommation.
            int rendu = (int) Math.round((prev - en) * (1 - consommation));
            if (rendu > 0) {
                en = Math.min(max, en + rendu);
                v.setEnergy(en);
            }
        }
        // The value kept, whether reverted, refunded or unchanged, becomes the baseline for the
        // next tick.
        DERNIERE.put(v, en);
    }

    /**
     * Only server players are messaged, at most once per 5 seconds per player, on the action bar.
     * A string for which Tr.encoded is true is used as given; any other string goes through Tr.f
     * first.
     */
    private static void avertir(Entity e, String msg) {
        if (!(e instanceof ServerPlayer p)) {
            return;
        }
        long t = System.currentTimeMillis();
        Long d = AVERTI.get(p.getUUID());
        if (d != null && t - d < 5_000) {
            return;
        }
        AVERTI.put(p.getUUID(), t);
        p.displayClientMessage(Tr.c(Tr.encoded(msg) ? msg : Tr.f(msg)).withStyle(ChatFormatting.GOLD), true);
    }

    // --- Plein au seau / à la pompe ---------------------------------------

    /** Clic droit sur le véhicule, carburant en main. */
    @SubscribeEvent
    static void onInteractSpecific(PlayerInteractEvent.EntityInteractSpecific e) {
        // Cancelling with SUCCESS consumes the click, so the vehicle's own interaction does not
        // also run once plein has handled it.
        if (e.getTarget() instanceof VehicleEntity v && plein(e.getEntity(), v, e.getHand())) {
            e.setCanceled(true);
            e.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /** Même traitement pour l'interaction générale avec l'entité. */
    @SubscribeEvent
    static void onInteract(PlayerInteractEvent.EntityInteract e) {
        // Same check as onInteractSpecific, so refuelling also works through this event.
        if (e.getTarget() instanceof VehicleEntity v && plein(e.getEntity(), v, e.getHand())) {
            e.setCanceled(true);
            e.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /** Clic dans le vide, carburant en main : on vise le véhicule monté ou le plus proche. */
    @SubscribeEvent
    static void onRightClickItem(PlayerInteractEvent.RightClickItem e) {
        var p = e.getEntity();
        // Reacts only when fuel is enabled and the held item appears in either fuel map.
        if (p.level().isClientSide || !carburantActif) {
            return;
        }
        var st = e.getItemStack();
        if (st.isEmpty() || (!carburants.containsKey(st.getItem()) && !carburantsAeronefs.containsKey(st.getItem()))) {
            return;
        }
        // A mounted vehicle that uses fuel takes priority over nearby ones.
        VehicleEntity cible = p.getVehicle() instanceof VehicleEntity v && carburantsDe(v) != null ? v : null;
        if (cible == null) {
            // best holds a squared distance, so 16 means within 4 blocks. The distance runs from
            // the player's feet X/Z and eye Y to the nearest point of each box, and is 0 inside
            // it; a vehicle 3 blocks away on X only gives 9 and wins.
            double best = 16;
            for (VehicleEntity autre : p.level().getEntitiesOfClass(VehicleEntity.class, p.getBoundingBox().inflate(4))) {
                if (carburantsDe(autre) == null) {
                    continue;
                }
                var bb = autre.getBoundingBox();
                double dx = Math.max(0, Math.max(bb.minX - p.getX(), p.getX() - bb.maxX));
                double dy = Math.max(0, Math.max(bb.minY - p.getEyeY(), p.getEyeY() - bb.maxY));
                double dz = Math.max(0, Math.max(bb.minZ - p.getZ(), p.getZ() - bb.maxZ));
                double d = dx * dx + dy * dy + dz * dz;
                if (d < best) {
                    best = d;
                    cible = autre;
                }
            }
        }
        if (cible != null && plein(p, cible, e.getHand())) {
            e.setCanceled(true);
            e.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /** Déverse le seau dans le réservoir. {@code true} = clic traité. */
    private static boolean plein(Player p, VehicleEntity v, InteractionHand hand) {
        if (p.level().isClientSide) {
            return false;
        }
        Map<Item, Integer> ok = carburantsDe(v);
        ItemStack st = p.getItemInHand(hand);
        // Battery vehicles and empty hands are left to normal interaction.
        if (ok == null || st.isEmpty()) {
            return false;
        }
        Integer fe = ok.get(st.getItem());
        if (fe == null) {
            // The item is a fuel, but of the other kind: the click is consumed with only a
            // warning.
            if (carburants.containsKey(st.getItem()) || carburantsAeronefs.containsKey(st.getItem())) {
                avertir(p, KEROSENE.equals(carburantDe(v))
                    ? "Mauvais carburant : cet appareil vole au kérosène."
                    : "Mauvais carburant : ce véhicule roule au diesel.");
                return true;
            }
            return false;
        }
        int max = v.getMaxEnergy();
        int en = v.getEnergy();
        if (max <= 0) {
            return false;
        }
        // The tank counts as full when the free space is under a quarter of what one item gives.
        // With fe 2 000 000 and max 10 000 000, energy 9 600 000 is refused ("96 %"), while 9 000
        // 000 is filled to 10 000 000 and the extra 1 000 000 is lost.
        if (max - en < fe / 4) {
            avertir(p, Tr.f("Le réservoir est plein (%s).", pct(en, max)));
            return true;
        }
        // Long : évite le débordement de en + fe.
        en = (int) Math.min(max, (long) en + fe);
        v.setEnergy(en);
        // TAG and the DERNIERE baseline are set so that onTick accepts the new level rather than
        // reverting it.
        v.getPersistentData().putBoolean(TAG, true);
        DERNIERE.put(v, en);
        // Creative-mode players keep the item.
        if (!p.getAbilities().instabuild) {
            ItemStack reste = st.getCraftingRemainingItem();
            // Items whose path ends in "_bucket" but that have no crafting remainder still give
            // back an empty bucket.
            if (reste.isEmpty() && st.getItem() != Items.BUCKET && BuiltInRegistries.ITEM.getKey(st.getItem()).getPath().endsWith("_bucket")) {
                reste = new ItemStack(Items.BUCKET);
            }
            // The stack is shrunk before the remainder is placed: if the hand is now empty, the
            // remainder goes there; otherwise it goes into the inventory, or is dropped when the
            // inventory is full.
            st.shrink(1);
            if (!reste.isEmpty()) {
                if (st.isEmpty()) {
                    p.setItemInHand(hand, reste);
                } else if (!p.getInventory().add(reste)) {
                    p.drop(reste, false);
                }
            }
        }
        p.displayClientMessage(Tr.c(Tr.f("Plein fait : réservoir à %s.", pct(en, max))).withStyle(ChatFormatting.GREEN), true);
        if (DEBUG) {
            LOG.info("PAXVEH plein {} -> {}/{}", BuiltInRegistries.ENTITY_TYPE.getKey(v.getType()), en, max);
        }
        return true;
    }

    private static String pct(int en, int max) {
        // Callers have already checked that max is above 0; for example 9 600 000 of 10 000 000
        // gives "96 %".
        return Math.round(100.0 * en / max) + " %";
    }

    // --- Munitions d'avion --------------------------------------------------

    /** Plafond de chaque munition pour un type de véhicule, calculé une fois
     *  puis mis en cache. */
    private static Map<Item, Integer> plafondsDe(VehicleEntity v) {
        // Collects every ammo item used by the vehicle's guns. Strings starting with "@",
        // containing a space, lacking ':' or naming an unregistered item are skipped. Each cap is
        // the explicit value from plafonds when present, otherwise pilesEnSoute × the item's max
        // stack size; for example 3 × 64 = 192.
        return PLAFONDS_TYPE.computeIfAbsent(v.getType(), t -> {
            var m = new HashMap<Item, Integer>();
            for (GunData gd : v.getGunDataMap().values()) {
                DefaultGunData dd = gd.compute();
                var ammos = new ArrayList<String>();
                for (StringToObject<AmmoConsumer> s : dd.getAmmoConsumers()) {
                    if (s != null && s.value != null) {
                        ammos.add(s.value.getAmmo());
                    }
                }
                for (String ammo : ammos) {
                    if (ammo == null) {
                        continue;
                    }
                    ammo = ammo.trim();
                    // Seuls les identifiants d'objet comptent (pas les « @… »).
                    if (ammo.isEmpty() || ammo.startsWith("@") || ammo.indexOf(' ') >= 0 || ammo.indexOf(':') < 0) {
                        continue;
                    }
                    var id = ResourceLocation.tryParse(ammo);
                    if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
                        continue;
                    }
                    Item it = BuiltInRegistries.ITEM.get(id);
                    // Plafond explicite en priorité, sinon N piles de la munition.
                    int cap = plafonds.containsKey(ammo)
                        ? plafonds.get(ammo)
                        : pilesEnSoute * new ItemStack(it).getMaxStackSize();
                    // Plafond le plus large si deux armes partagent le même chargeur.
                    m.merge(it, cap, Math::max);
                }
            }
            if (DEBUG) {
                LOG.info("PAXVEH soute {} : {}", BuiltInRegistries.ENTITY_TYPE.getKey(t), m);
            }
            return m;
        });
    }

    /**
     * Counts each capped item over all vehicle slots and removes the surplus from the last slots
     * backwards. With cap 192 and slots of 64, 64, 64 and 30, the total is 222, the surplus 30,
     * and the last slot is emptied.
     */
    private static void munitions(VehicleEntity v) {
        Map<Item, Integer> caps = plafondsDe(v);
        if (caps.isEmpty()) {
            return;
        }
        List<ItemStack> items = v.getItems();
        for (var c : caps.entrySet()) {
            Item it = c.getKey();
            int total = 0;
            for (ItemStack s : items) {
                if (s.is(it)) {
                    total += s.getCount();
                }
            }
            int trop = total - c.getValue();
            if (trop <= 0) {
                continue;
            }
            // Surplus retiré en partant des derniers emplacements et lâché au sol.
            for (int i = items.size() - 1; i >= 0 && trop > 0; i--) {
                ItemStack s = items.get(i);
                if (!s.is(it)) {
                    continue;
                }
                int pris = Math.min(trop, s.getCount());
                ItemStack sortie = s.copyWithCount(pris);
                // The slot is replaced by a reduced copy, or EMPTY when nothing is left, rather
                // than shrunk in place.
                v.setItem(i, s.getCount() - pris <= 0 ? ItemStack.EMPTY : s.copyWithCount(s.getCount() - pris));
                // The removed items are spawned as a drop at the vehicle's position.
                v.spawnAtLocation(sortie);
                trop -= pris;
            }
            // The item's description id is inserted as is into the message.
            String msg = Tr.f("Soute pleine : %s × %s au plus en réserve. Le surplus est déposé au sol.",
                c.getValue(), it.getDescriptionId());
            // Every player within 8 blocks of the vehicle's box is warned, subject to the throttle
            // in avertir.
            for (var p : v.level().getEntitiesOfClass(Player.class, v.getBoundingBox().inflate(8))) {
                avertir(p, msg);
            }
            if (DEBUG) {
                LOG.info("PAXVEH soute {} : {} {} -> {}", BuiltInRegistries.ENTITY_TYPE.getKey(v.getType()),
                    BuiltInRegistries.ITEM.getKey(it), total, c.getValue());
            }
        }
    }

    // --- Intégration Frontline Combat Pack ----------------------------------

    /** Petits hélicoptères du Frontline Combat Pack : à la config Territoires. */
    static final List<String> HELICOS_LEGERS_FCP = List.of(
        "fcp:littlebird",
        "fcp:littlebird_armed",
        "fcp:littlebird_heavy",
        "fcp:oh1");

    /**
     * Ajoute à {@code paxterritoires-server.toml} les petits hélicoptères du
     * Frontline Combat Pack ({@code lightHelis}) et leurs prix
     * ({@code vehiclePrices}).
     */
    static void ajouterFcpTerritoires() {
        // Failures are only logged; since charger has already saved the flag as true, the merge is
        // not attempted again on later starts.
        try {
            int nHelicos = ajouter(Config.LIGHT_HELIS, HELICOS_LEGERS_FCP);
            int nPrix = ajouter(Config.VEHICLE_PRICES, PrixFcp.PRIX);
            LOG.info("Frontline Combat Pack : {} petits hélicoptères et {} prix ajoutés à paxterritoires-server.toml",
                nHelicos, nPrix);
        } catch (RuntimeException | LinkageError ex) {
            LOG.warn("Ajout des véhicules FCP à la config de Territoires impossible : {}", ex.toString());
        }
    }

    /** Ajoute à une liste les entrées absentes ; rend le nombre ajouté. */
    private static int ajouter(ModConfigSpec.ConfigValue<List<? extends String>> cv, List<String> ajouts) {
        var cur = new ArrayList<String>();
        for (var o : cv.get()) {
            cur.add(String.valueOf(o));
        }
        int n = 0;
        for (String s : ajouts) {
            // Clé = type d'entité, avant le "=" éventuel des vehiclePrices.
            int i = s.indexOf('=');
            String cle = i < 0 ? s : s.substring(0, i);
            boolean deja = cur.stream().anyMatch(x -> x.equals(cle) || x.startsWith(cle + "="));
            if (!deja) {
                cur.add(s);
                n++;
            }
        }
        if (n > 0) {
            cv.set(cur);
            cv.save();
        }
        return n;
    }
}
