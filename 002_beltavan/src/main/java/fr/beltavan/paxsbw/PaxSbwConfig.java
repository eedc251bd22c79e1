/*
 * Declares every config entry in a static block on one shared builder, then builds the spec last,
 * so each value exists before SPEC does. Entries go into nested sections: the language sits at the
 * top level, and "durations" and "zone" both sit inside "assembly". The two free-form override
 * lists are only checked loosely by their validators. rebuild parses them into immutable maps
 * whenever the mod's load or reload event arrives for this spec. durationOverrideMinutes and
 * sizeOverride then read those maps without parsing anything.
 */
package fr.beltavan.paxsbw;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Configuration du module d'assemblage (SBW) : durées par catégorie du véhicule,
 * dimensionnement de la zone, pourcentage de remboursement, distance d'animation.
 */
public final class PaxSbwConfig {

    /**
     * One builder is shared by the whole static block. Every push must be matched by a pop before
     * build(), or the key paths of later entries nest under the wrong section.
     */
    private static final ModConfigSpec.Builder B = new ModConfigSpec.Builder();

    /**
     * Defined before any push, so it lives at the top level of the file. The validator accepts
     * "fr" or "en" in any letter case.
     */
    public static final ModConfigSpec.ConfigValue<String> SERVER_LANGUAGE;

    public static final ModConfigSpec.BooleanValue ASSEMBLY_ENABLED;
    public static final ModConfigSpec.BooleanValue CREATIVE_BYPASS;
    public static final ModConfigSpec.BooleanValue ALLOW_MOBILE_TABLE;
    public static final ModConfigSpec.IntValue MAX_SITES_PER_PLAYER;
    public static final ModConfigSpec.IntValue REFUND_PERCENT;
    public static final ModConfigSpec.BooleanValue VISUALS;
    public static final ModConfigSpec.BooleanValue LIGHT_VISUALS;
    public static final ModConfigSpec.IntValue VIEW_DISTANCE;

    public static final ModConfigSpec.IntValue DUR_LAND;
    public static final ModConfigSpec.IntValue DUR_DEFENSE;
    public static final ModConfigSpec.IntValue DUR_AIRCRAFT;
    public static final ModConfigSpec.IntValue DUR_CIVILIAN;
    public static final ModConfigSpec.IntValue DUR_WATER;
    public static final ModConfigSpec.IntValue DUR_MISC;

    public static final ModConfigSpec.ConfigValue<List<? extends String>> DURATION_OVERRIDES;

    public static final ModConfigSpec.BooleanValue AUTO_SCALE;
    public static final ModConfigSpec.IntValue MIN_MINUTES;
    public static final ModConfigSpec.IntValue MAX_MINUTES;

    public static final ModConfigSpec.IntValue ZONE_GAP;
    public static final ModConfigSpec.IntValue ZONE_MARGIN;
    public static final ModConfigSpec.IntValue ZONE_MAX_SIZE;
    public static final ModConfigSpec.BooleanValue REQUIRE_SOLID_FLOOR;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> SIZE_OVERRIDES;

    public static final ModConfigSpec SPEC;

    static {
        SERVER_LANGUAGE = B
                .comment("Langue du serveur / server language : \"fr\" ou \"en\".",
                        "Les messages du chat sont écrits dans la langue du jeu de chaque joueur. Cette langue sert pour",
                        "l'écran au-dessus des tables chez les joueurs qui n'ont pas PaxSbw, et pour la console.",
                        "Chat messages follow each player's game language; this one is used for the shared screen",
                        "above tables for players without PaxSbw, and for the console.")
                .define("serverLanguage", "fr", o -> o instanceof String s
                        && (s.equalsIgnoreCase("fr") || s.equalsIgnoreCase("en")));

        // Opens the "assembly" section. It stays open until the second pop near the end, so
        // "durations" and "zone" become its subsections.
        B.comment("Chantiers d'assemblage : la Vehicle Assembling Table de SBW (et des addons)",
                        "ne donne plus le véhicule tout de suite. Elle lance un chantier dans une zone libre",
                        "devant elle, et le véhicule apparaît dans la zone à la fin.")
                .push("assembly");

        ASSEMBLY_ENABLED = B
                .comment("Active le module. false = comportement normal de SBW.")
                .define("enabled", true);

        CREATIVE_BYPASS = B
                .comment("Les joueurs en créatif assemblent instantanément (comportement SBW).")
                .define("creativeBypass", true);

        ALLOW_MOBILE_TABLE = B
                .comment("Autoriser l'assemblage depuis la table transformée en véhicule (pied de biche).",
                        "false = interdit, sinon ça contournerait les chantiers.")
                .define("allowMobileTable", false);

        // Accepted range is 0 to 1000, and 0 is documented as unlimited.
        MAX_SITES_PER_PLAYER = B
                .comment("Nombre max de chantiers en cours par joueur (0 = illimité).")
                .defineInRange("maxSitesPerPlayer", 3, 0, 1000);

        REFUND_PERCENT = B
                .comment("Pourcentage des matériaux rendus si un chantier est annulé ou si la table est détruite.")
                .defineInRange("refundPercent", 50, 0, 100);

        VISUALS = B
                .comment("Afficher l'échafaudage, la silhouette qui monte et l'hologramme de progression",
                        "(entités d'affichage vanilla : aucun mod requis côté client).")
                .define("visuals", true);

        LIGHT_VISUALS = B
                .comment("Version allégée du pont roulant (~35 entités par chantier au lieu de ~90) : poteaux et poutres pleins,",
                        "sans boulons, consoles, jambes de force ni roues. À activer si le serveur a beaucoup de chantiers en même temps.")
                .define("lightVisuals", false);

        // Stored under the key "animationDistance", not under a name matching the field. Range is
        // 16 to 512 blocks, default 96.
        VIEW_DISTANCE = B
                .comment("Les visuels d'un chantier (pont roulant, écran…) n'existent que si un joueur est à moins de cette distance (blocs).",
                        "Ils sont retirés 30 s après que le dernier joueur s'est éloigné (au-delà de cette distance + 32) et recréés à son retour.",
                        "Le chantier avance dans tous les cas. C'est ce qui économise le plus le serveur.")
                .defineInRange("animationDistance", 96, 16, 512);

        // Nested in "assembly", so these keys appear as assembly.durations.* and the section is
        // closed by the first pop below.
        B.comment("Durée de construction, en minutes (le temps avance tant que le serveur tourne, même si personne n'est à côté).",
                        "Chaque catégorie a une durée de base, ajustée à chaque véhicule si autoScale = true.",
                        "Commande /paxsbw durees : liste la durée calculée de chaque véhicule.")
                .push("durations");

        AUTO_SCALE = B
                .comment("Adapter la durée au véhicule : plus il a de PV et plus sa recette demande de matériaux, plus c'est long.",
                        "La durée de base correspond à : Bradley (terrestre), A-10 (aérien), MK-42 (défense), pick-up (civil), speedboat (naval).")
                .define("autoScale", true);

        MIN_MINUTES = B.comment("Durée minimale d'un chantier (avec autoScale).")
                .defineInRange("minMinutes", 5, 0, 100000);
        MAX_MINUTES = B.comment("Durée maximale d'un chantier (avec autoScale).")
                .defineInRange("maxMinutes", 1440, 1, 100000);

        // The comment text is attached only to "land". The other five base durations are written
        // without their own comment but follow it in the file.
        DUR_LAND = B.comment("Durées de base par catégorie :")
                .defineInRange("land", 60, 0, 100000);
        DUR_DEFENSE = B.defineInRange("defense", 30, 0, 100000);
        DUR_AIRCRAFT = B.defineInRange("aircraft", 240, 0, 100000);
        DUR_CIVILIAN = B.defineInRange("civilian", 20, 0, 100000);
        DUR_WATER = B.defineInRange("water", 90, 0, 100000);
        DUR_MISC = B.defineInRange("misc", 30, 0, 100000);

        // The validator only requires an "=" in each string. Real parsing and rejection of bad ids
        // or numbers happen in rebuild. The supplier gives the default value for a newly added
        // list element.
        DURATION_OVERRIDES = B
                .comment("Durées forcées par véhicule (prioritaires sur tout le reste) : \"id_entité=minutes\".",
                        "Ex : [\"superbwarfare:bradley=180\", \"ashvehicle:f22=480\"]")
                .defineListAllowEmpty("overrides", List.of(), () -> "superbwarfare:bradley=180",
                        o -> o instanceof String s && s.contains("="));

        B.pop();

        // Only "durations" was popped, so "zone" is also a subsection of "assembly".
        B.push("zone");

        ZONE_GAP = B.comment("Blocs libres entre la table et le début de la zone.")
                .defineInRange("gap", 0, 0, 16);
        ZONE_MARGIN = B.comment("Marge ajoutée autour du véhicule, de chaque côté.")
                .defineInRange("margin", 1, 0, 16);
        ZONE_MAX_SIZE = B.comment("Taille max (largeur ou longueur) d'une zone, en blocs.")
                .defineInRange("maxSize", 48, 4, 256);
        REQUIRE_SOLID_FLOOR = B.comment("La zone doit reposer sur un sol plein (pas de vide sous le chantier).")
                .define("requireSolidFloor", true);

        // Dimensions are width x length x height without the margin, for example
        // "superbwarfare:ac_130h=30x30x9".
        SIZE_OVERRIDES = B
                .comment("Taille de zone forcée par véhicule : \"id_entité=largeurxlongueurxhauteur\" (sans la marge).",
                        "Sinon la taille est lue dans les données du véhicule SBW (boîtes de collision OBB).",
                        "Ex : [\"superbwarfare:ac_130h=30x30x9\"]")
                .defineListAllowEmpty("sizeOverrides", List.of(), () -> "superbwarfare:bradley=4x8x3",
                        o -> o instanceof String s && s.contains("="));

        // The first pop closes "zone" and the second closes "assembly", returning to the top level
        // before build().
        B.pop();
        B.pop();

        // Must run after every define, since entries added after build() would not be part of
        // SPEC.
        SPEC = B.build();
    }

    /**
     * Start as empty maps, so lookups made before the first load return -1 or null. rebuild
     * replaces each map as a whole instead of editing it.
     */
    private static Map<ResourceLocation, Integer> durationOverrides = Map.of();
    private static Map<ResourceLocation, int[]> sizeOverrides = Map.of();

    /** Durée forcée (minutes) pour ce véhicule, ou -1. Parsée dans des maps au chargement. */
    public static int durationOverrideMinutes(ResourceLocation entityId) {
        // -1 is the "no override" marker, because 0 is a valid forced duration.
        return durationOverrides.getOrDefault(entityId, -1);
    }

    /** Taille forcée {largeur, longueur, hauteur} pour ce véhicule (hors marge), ou null. */
    public static int[] sizeOverride(ResourceLocation entityId) {
        return sizeOverrides.get(entityId);
    }

    /**
     * Both handlers compare against SPEC by identity and ignore events for any other config. A
     * reload therefore re-parses the lists the same way the first load does.
     */
    static void onLoad(ModConfigEvent.Loading e) { if (e.getConfig().getSpec() == SPEC) rebuild(); }

    static void onReload(ModConfigEvent.Reloading e) { if (e.getConfig().getSpec() == SPEC) rebuild(); }

    /**
     * Parses each list into a local map first, then swaps both fields at the end. A reader sees
     * either the old maps or the new ones, never a partly filled map.
     */
    private static void rebuild() {
        Map<ResourceLocation, Integer> d = new HashMap<>();
        for (String s : DURATION_OVERRIDES.get()) {
            // Limit 2 keeps everything after the first "=" as the value. "a:b=3=4" gives the value
            // "3=4", parseInt throws, and the entry is logged and skipped.
            String[] kv = s.split("=", 2);
            // tryParse returns null instead of throwing on a malformed id, and that case is logged
            // as well.
            ResourceLocation id = ResourceLocation.tryParse(kv[0].trim());
            try {
                if (id != null) d.put(id, Integer.parseInt(kv[1].trim()));
                else warn(s);
            } catch (NumberFormatException ex) { warn(s); }
        }
        Map<ResourceLocation, int[]> z = new HashMap<>();
        for (String s : SIZE_OVERRIDES.get()) {
            String[] kv = s.split("=", 2);
            ResourceLocation id = ResourceLocation.tryParse(kv[0].trim());
            // Lower-cased so "4X8X3" also splits into {"4","8","3"}. The parts are not trimmed, so
            // "4 x 8 x 3" fails parseInt and the entry is dropped with a warning.
            String[] dims = kv[1].trim().toLowerCase(Locale.ROOT).split("x");
            try {
                // Any count of parts other than three, such as "4x8", is rejected with a warning
                // instead of being padded.
                if (id != null && dims.length == 3) {
                    z.put(id, new int[] {
                            Integer.parseInt(dims[0]), Integer.parseInt(dims[1]), Integer.parseInt(dims[2]) });
                } else warn(s);
            } catch (NumberFormatException ex) { warn(s); }
        }
        // Map.copyOf makes the published maps unmodifiable, and when an id appears twice in a
        // list, the later entry has already replaced the earlier one in the local map.
        durationOverrides = Map.copyOf(d);
        sizeOverrides = Map.copyOf(z);
    }

    private static void warn(String s) {
        // Logs the whole raw entry so the bad line can be found in the config, and the rest of the
        // list is still loaded.
        PaxSbw.LOGGER.warn("[PaxSbw] Entrée de config ignorée (format invalide) : {}", s);
    }

    private PaxSbwConfig() {}
}
