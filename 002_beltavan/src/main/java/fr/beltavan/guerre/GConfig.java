/*
 * Declares the war settings as one NeoForge config spec. Each public static field registers one
 * key on a shared builder in declaration order, and SPEC seals them once every key exists. The
 * values cover combat time windows, capture of control points, how war points are earned, what
 * peace terms cost, block restoration after the war, fronts and landings, war goals and
 * justification, limits on several nations attacking one, capitulation, ceasefires, mercenaries,
 * exile and vehicle categories. get returns the live value, or the declared default while the spec
 * is not yet loaded.
 */
package fr.beltavan.guerre;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Config guerre : créneaux de combat, capture, points, paix, restauration et règles de déclaration. */
public final class GConfig {
    /**
     * The single builder is shared by every field below. Each comment call attaches to the next
     * define. Keys are added flat at the top level, since no push or pop is used, so their order
     * in the generated file follows field order.
     */
    private static final ModConfigSpec.Builder B = new ModConfigSpec.Builder();

    /**
     * The supplier () -> "" gives the value for a newly added entry, and the validator only checks
     * that each entry is a String, so the day and time syntax is not verified here. An empty list
     * is accepted, which the description says means combat never opens.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> CRENEAUX = B
            .comment("Créneaux de combat : en dehors, les territoires restent protégés (pas de casse, pas de capture) même en guerre.",
                    "Format : « jours HH:MM-HH:MM ». Jours : lun mar mer jeu ven sam dim (ou mon…sun), plages « lun-ven », listes « sam,dim », ou « tous ».",
                    "Une plage peut passer minuit (« ven 22:00-02:00 »). Liste vide = jamais de combat.")
            .defineListAllowEmpty("creneaux", List.of("lun-ven 18:00-23:00", "sam-dim 14:00-23:00"), () -> "", o -> o instanceof String);

    /**
     * A plain define with only a default accepts any string; the value is meant to be a zone
     * identifier in the same form as the default.
     */
    public static final ModConfigSpec.ConfigValue<String> FUSEAU = B
            .comment("Fuseau horaire des créneaux (identifiant IANA).")
            .define("fuseau", "Europe/Paris");

    /**
     * Bounds run from 10 seconds to 7200 seconds, which is two hours; the default of 300 is five
     * minutes of holding the point with no defender.
     */
    public static final ModConfigSpec.IntValue CAPTURE_SECONDES = B
            .comment("Secondes à tenir le point de contrôle d'un État (sans défenseur) pour l'occuper.")
            .defineInRange("captureSecondes", 300, 10, 7200);

    /**
     * The radius is kept between 2 and 64 blocks around the point, with 8 as the default.
     */
    public static final ModConfigSpec.IntValue RAYON_POINT = B
            .comment("Rayon (blocs) du point de contrôle, au chef-lieu de l'État.")
            .defineInRange("rayonPoint", 8, 2, 64);

    /**
     * The range allows a maximum of 0, which leaves no room to move the point away from the main
     * town.
     */
    public static final ModConfigSpec.IntValue POINT_DISTANCE_MAX = B
            .comment("/guerre point : distance maximale (blocs) entre le point de contrôle choisi par le chef et le chef-lieu de l'État.")
            .defineInRange("pointDistanceMax", 500, 0, 100000);

    /**
     * The default of 72 hours is three days, and the upper bound 8760 is one year of hours (365 ×
     * 24). A value of 0 removes the wait.
     */
    public static final ModConfigSpec.IntValue POINT_RECHARGE_HEURES = B
            .comment("/guerre point : heures à attendre avant de déplacer de nouveau le point de contrôle d'un même État.")
            .defineInRange("pointRechargeHeures", 72, 0, 8760);

    public static final ModConfigSpec.IntValue DEFENSEURS_EN_LIGNE = B
            .comment("Joueurs de la nation qui tient un État qui doivent être connectés pour qu'on puisse l'attaquer (casse et capture). 0 = attaquable même hors ligne.")
            .defineInRange("defenseursEnLigne", 1, 0, 50);

    /**
     * The minimum of 1 makes the capital count as an ordinary state. With the default of 3 it
     * multiplies several other values: capturing the capital earns 10 × 3 = 30 points, and
     * annexing it costs 15 × 3 = 45.
     */
    public static final ModConfigSpec.IntValue VALEUR_CAPITALE = B
            .comment("L'État-capitale compte pour autant d'États (points de capture, de libération et d'occupation, coût d'annexion).")
            .defineInRange("valeurCapitale", 3, 1, 20);

    public static final ModConfigSpec.IntValue POINTS_KILL = B
            .comment("Points de guerre : joueur ennemi éliminé (en guerre effective).")
            .defineInRange("pointsKill", 2, 0, 1000);

    /**
     * This is added on top of pointsKill, so with defaults killing a leader or minister yields 2 +
     * 3 = 5 points.
     */
    public static final ModConfigSpec.IntValue POINTS_KILL_DIRIGEANT = B
            .comment("Points de guerre en plus si la victime est le chef ou un ministre de sa nation.")
            .defineInRange("pointsKillDirigeant", 3, 0, 1000);

    /**
     * The upper bound of 1440 minutes is one day; 0 lets the same victim score again for the same
     * killer with no wait.
     */
    public static final ModConfigSpec.IntValue KILL_RECHARGE_MIN = B
            .comment("Une même victime ne rapporte des points au même tueur qu'une fois par … minutes (contre les kills arrangés).")
            .defineInRange("killRechargeMinutes", 10, 0, 1440);

    /**
     * A worked case from the description, with defaults: a vehicle priced 120000 gives 120000 /
     * 8000 = 15 points, while one priced 400000 would give 50 and is held to pointsVehiculeMax.
     * The lower bound of 1 keeps the divisor from being zero.
     */
    public static final ModConfigSpec.IntValue POINTS_VEHICULE_PAX = B
            .comment("Points de guerre : véhicule ennemi détruit = son prix (prixVehicules de Territoires) divisé par cette valeur.")
            .defineInRange("pointsVehiculePax", 8000, 1, 10_000_000);

    /**
     * The lower bound of 1 means the cap itself can never bring the award down to zero.
     */
    public static final ModConfigSpec.IntValue POINTS_VEHICULE_MAX = B
            .comment("Points de guerre au plus pour un véhicule (au moins 1).")
            .defineInRange("pointsVehiculeMax", 30, 1, 1000);

    public static final ModConfigSpec.IntValue POINTS_CAPTURE = B
            .comment("Points de guerre : État ennemi capturé (× valeurCapitale pour la capitale).")
            .defineInRange("pointsCapture", 10, 0, 1000);

    public static final ModConfigSpec.IntValue POINTS_LIBERATION = B
            .comment("Points de guerre : État libéré (repris à l'occupant).")
            .defineInRange("pointsLiberation", 5, 0, 1000);

    /**
     * With defaults, holding an occupied state through a weekday window of 18:00-23:00 gives 5
     * hours × 2 = 10 points.
     */
    public static final ModConfigSpec.IntValue POINTS_OCCUPATION_HEURE = B
            .comment("Points de guerre : par heure de créneau de combat où l'on tient un État ennemi occupé.")
            .defineInRange("pointsOccupationHeure", 2, 0, 1000);

    /**
     * This is paid from net points. With defaults, annexing an ordinary occupied state costs 15
     * and annexing the capital costs 45.
     */
    public static final ModConfigSpec.IntValue COUT_ANNEXION = B
            .comment("Paix : coût (points nets) de l'annexion d'un État occupé (× valeurCapitale pour la capitale).")
            .defineInRange("coutAnnexion", 15, 0, 10000);

    public static final ModConfigSpec.IntValue COUT_FANTOCHE = B
            .comment("Paix : coût (points nets) pour exiger que l'ennemi devienne votre fantoche.")
            .defineInRange("coutFantoche", 60, 0, 10000);

    /**
     * With defaults, demanding the maximum 50 % of the enemy treasury costs 50 × 2 = 100 net
     * points.
     */
    public static final ModConfigSpec.IntValue COUT_REPARATION_PCT = B
            .comment("Paix : coût (points nets) de chaque % du trésor ennemi exigé en réparations.")
            .defineInRange("coutReparationPct", 2, 0, 1000);

    /**
     * The range is 0-100 because the value is a percentage; at 0 no share of the treasury can be
     * demanded.
     */
    public static final ModConfigSpec.IntValue REPARATIONS_MAX = B
            .comment("Réparations : part maximale du trésor ennemi exigible (%).")
            .defineInRange("reparationsMaxPct", 50, 0, 100);

    public static final ModConfigSpec.BooleanValue RESTAURATION = B
            .comment("Après la paix, les blocs détruits par la guerre se reconstruisent, sauf dans les États annexés.")
            .define("restauration", true);

    /**
     * Entries use "*" as a wildcard, so "minecraft:*_planks" covers ids such as oak_planks and
     * spruce_planks. Only the String type is validated, and an empty list is accepted.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> RESTAURABLES = B
            .comment("Blocs que la restauration remet (« * » = joker). Seulement des matériaux de construction courants : les blocs précieux,",
                    "ceux qui ont un contenu (coffres, fours, pancartes…) et les blocs de deux cases (portes, lits) ne sont jamais remis,",
                    "pour qu'on ne puisse pas les dupliquer (un bloc cassé pendant la guerre tombe en objet).")
            .defineListAllowEmpty("restaurables", List.of(
                    "minecraft:stone", "minecraft:cobblestone", "minecraft:mossy_cobblestone",
                    "minecraft:*stone_bricks", "minecraft:bricks", "minecraft:*_bricks",
                    "minecraft:*_planks", "minecraft:*_log", "minecraft:*_wood", "minecraft:stripped_*",
                    "minecraft:glass", "minecraft:*_glass", "minecraft:glass_pane", "minecraft:*_glass_pane",
                    "minecraft:dirt", "minecraft:grass_block", "minecraft:coarse_dirt", "minecraft:rooted_dirt",
                    "minecraft:podzol", "minecraft:mud", "minecraft:packed_mud",
                    "minecraft:sand", "minecraft:red_sand", "minecraft:gravel", "minecraft:clay",
                    "minecraft:*sandstone*", "minecraft:*_concrete", "minecraft:*terracotta", "minecraft:*_wool",
                    "minecraft:*_stairs", "minecraft:*_slab", "minecraft:*_wall", "minecraft:*_fence",
                    "minecraft:*_fence_gate",
                    "minecraft:deepslate", "minecraft:cobbled_deepslate", "minecraft:polished_deepslate",
                    "minecraft:*deepslate_tiles", "minecraft:andesite", "minecraft:diorite", "minecraft:granite",
                    "minecraft:polished_andesite", "minecraft:polished_diorite", "minecraft:polished_granite",
                    "minecraft:smooth_stone", "minecraft:tuff", "minecraft:polished_tuff", "minecraft:calcite",
                    "minecraft:*_leaves", "minecraft:hay_block",
                    "minecraft:iron_bars", "minecraft:ladder", "minecraft:snow_block",
                    "minecraft:quartz_block", "minecraft:smooth_quartz", "minecraft:quartz_bricks",
                    "minecraft:quartz_pillar", "minecraft:chiseled_quartz_block"), () -> "", o -> o instanceof String);

    /**
     * The per-tick cap spreads a large restoration over many ticks; the lower bound of 1 keeps it
     * from being set to zero.
     */
    public static final ModConfigSpec.IntValue RESTAURATION_PAR_TICK = B
            .comment("Blocs restaurés au plus par tick (seulement dans les chunks chargés).")
            .defineInRange("restaurationBlocsParTick", 100, 1, 10000);

    public static final ModConfigSpec.BooleanValue FRONTS = B
            .comment("Fronts : on ne capture qu'un État voisin d'un État que son camp tient (possédé et non occupé par l'ennemi, ou occupé par lui).",
                    "Reprendre ses propres États occupés (libération) reste toujours possible.")
            .define("fronts", true);

    /**
     * This only matters while fronts is on, since it widens the neighbour rule that fronts
     * imposes.
     */
    public static final ModConfigSpec.BooleanValue DEBARQUEMENT = B
            .comment("Fronts : un État côtier peut aussi être capturé sans voisin tenu (débarquement par la mer).")
            .define("debarquement", true);

    /**
     * Because the range is 100-1000 %, a landing never takes less time than a normal capture. With
     * defaults it takes 300 × 200 % = 600 seconds, which is ten minutes.
     */
    public static final ModConfigSpec.IntValue DEBARQUEMENT_PCT = B
            .comment("Durée de capture d'un débarquement (sans voisin tenu), en % de captureSecondes.")
            .defineInRange("debarquementDureePct", 200, 100, 1000);

    public static final ModConfigSpec.IntValue BUTS_MAX = B
            .comment("Buts de guerre : nombre de régions ennemies au plus que le déclarant peut revendiquer, à sa frontière terrestre ou maritime. 0 = pas de buts de guerre.")
            .defineInRange("butsRegionsMax", 3, 0, 100);

    /**
     * With defaults, claiming the full 3 regions allowed by butsRegionsMax costs 3 × 10 = 30 PP.
     */
    public static final ModConfigSpec.IntValue BUT_PP = B
            .comment("Buts de guerre : puissance politique (PP) payée par région revendiquée (rendue si on la retire avant l'annonce).")
            .defineInRange("butPP", 10, 0, 1000);

    public static final ModConfigSpec.BooleanValue BUTS_SANS_OCCUPATION = B
            .comment("Paix : le déclarant peut annexer ses buts de guerre même sans les occuper (payés avec ses points nets, à coutAnnexionBut). Les autres États doivent être occupés.")
            .define("butsSansOccupation", true);

    /**
     * With defaults, the declarer annexes a war-goal state for 10 points instead of 15, and a
     * capital war goal for 10 × 3 = 30.
     */
    public static final ModConfigSpec.IntValue COUT_ANNEXION_BUT = B
            .comment("Paix : coût (points nets) de l'annexion d'un but de guerre (× valeurCapitale pour la capitale), moins cher qu'un autre État.")
            .defineInRange("coutAnnexionBut", 10, 0, 10000);

    /**
     * The lower bound of 1 keeps a window of at least one minute, and the upper bound of 10080
     * minutes is seven days.
     */
    public static final ModConfigSpec.IntValue BUTS_DELAI_MIN = B
            .comment("Buts de guerre : modifiables pendant le préavis, et au moins pendant ces minutes après la déclaration. Ils sont ensuite annoncés à tout le serveur.")
            .defineInRange("butsDelaiMinutes", 60, 1, 10080);

    /**
     * Per the description, with defaults an annexation outside the war goals costs 200 % of
     * coutAnnexion. That comes to 30 points for an ordinary state and 90 for the capital (15 × 3 ×
     * 2). The minimum of 100 % keeps such an annexation from costing less than the plain price.
     */
    public static final ModConfigSpec.IntValue HORS_BUT_PCT = B
            .comment("Paix : coût d'annexion (en %) pour le déclarant d'un État qui n'était pas un de ses buts de guerre.")
            .defineInRange("annexionHorsButPct", 200, 100, 1000);

    /**
     * The default gives one week of truce, and the maximum is one year.
     */
    public static final ModConfigSpec.IntValue TREVE_JOURS = B
            .comment("Trêve : jours pendant lesquels deux nations ne peuvent plus se déclarer la guerre après leur paix. 0 = pas de trêve.")
            .defineInRange("treveJours", 7, 0, 365);

    /**
     * With the default of 2, a third nation cannot declare war on the same target while two
     * declared wars still count against it.
     */
    public static final ModConfigSpec.IntValue GUERRES_MAX_CONTRE = B
            .comment("Anti-acharnement : nombre de nations au plus qui peuvent avoir déclaré la guerre à une même nation en même temps. 0 = pas de limite.",
                    "Les entrées en guerre par appel aux armes (coalition, garantie) ne sont pas bloquées, ni par cette limite ni par la trêve : défendre un allié reste possible.")
            .defineInRange("guerresMaxContre", 2, 0, 50);

    /**
     * The range starts at 1, so the expiry cannot be set to zero days; occupying a state of the
     * target keeps the war counting past it.
     */
    public static final ModConfigSpec.IntValue ACHARNEMENT_JOURS = B
            .comment("Anti-acharnement : une guerre déclarée ne compte plus dans la limite au bout de ces jours, sauf si l'agresseur occupe un État de sa cible",
                    "(une guerre « bouclier » arrangée entre amis ne protège donc pas longtemps).")
            .defineInRange("acharnementJours", 7, 1, 365);

    public static final ModConfigSpec.BooleanValue CAPITULATION = B
            .comment("Capitulation : une nation capitule devant un ennemi qui occupe au moins un de ses États si sa capitale est occupée et au moins",
                    "capitulationEtatsPct % de ses États le sont, ou si les points nets de cet ennemi contre elle atteignent capitulationPointsNets.",
                    "L'ennemi lui impose alors sa paix, sans l'accord de son chef.")
            .define("capitulation", true);

    /**
     * Example with defaults: a nation of 10 states whose capital is occupied capitulates once 5 of
     * them, capital included, are occupied (50 %).
     */
    public static final ModConfigSpec.IntValue CAPITULATION_ETATS_PCT = B
            .comment("Capitulation : part des États occupés (en %), capitale comprise.")
            .defineInRange("capitulationEtatsPct", 50, 1, 100);

    /**
     * A value of 0 switches off the points trigger, leaving only the occupation rule.
     */
    public static final ModConfigSpec.IntValue CAPITULATION_POINTS = B
            .comment("Capitulation : points nets de l'ennemi qui la provoquent à eux seuls. 0 = jamais par les points.")
            .defineInRange("capitulationPointsNets", 600, 0, 100000);

    /**
     * With the default of 14, the defender gains this option only after two weeks of effective war
     * with none of its states occupied.
     */
    public static final ModConfigSpec.IntValue PROTECTION_JOURS = B
            .comment("Protection du défenseur : si l'attaquant n'occupe aucun de ses États après ces jours de guerre effective, le défenseur peut lui imposer une paix blanche. 0 = jamais.")
            .defineInRange("protectionJours", 14, 0, 365);

    public static final ModConfigSpec.BooleanValue JUSTIFICATION_OBLIGATOIRE = B
            .comment("Revendications façon HOI4 : pour déclarer une guerre, il faut avoir justifié des revendications (buts de guerre) sur des régions de la cible.",
                    "Les entrées en guerre par appel aux armes n'en ont pas besoin.")
            .define("justificationObligatoire", true);

    /**
     * The range allows 0 hours, which leaves no waiting time before claims are justified.
     */
    public static final ModConfigSpec.IntValue JUSTIFICATION_HEURES = B
            .comment("Revendications : durée de la justification (heures). La cible est prévenue dès le début.")
            .defineInRange("justificationHeures", 12, 0, 720);

    /**
     * The minimum of 1 day means justified claims can never expire immediately.
     */
    public static final ModConfigSpec.IntValue JUSTIFICATION_VALIDITE_JOURS = B
            .comment("Revendications : jours pendant lesquels des revendications justifiées restent utilisables pour déclarer la guerre.")
            .defineInRange("justificationValiditeJours", 7, 1, 365);

    /**
     * The default is 160 blocks; 0 removes the distance requirement from the land border.
     */
    public static final ModConfigSpec.IntValue DEFENSE_DISTANCE_FRONTIERE = B
            .comment("Point de défense (déplacé pendant une guerre) : distance minimale (blocs) avec la frontière terrestre d'une autre région.")
            .defineInRange("defenseDistanceFrontiere", 160, 0, 2000);

    /**
     * The upper bound of 720 hours is thirty days.
     */
    public static final ModConfigSpec.IntValue CESSEZ_HEURES_MAX = B
            .comment("Cessez-le-feu : durée maximale (heures). Proposé par un chef de camp, accepté par l'autre ; pas de combats ni de points pendant ce temps. 0 = désactivé.")
            .defineInRange("cessezLeFeuHeuresMax", 72, 0, 720);

    public static final ModConfigSpec.IntValue MERCENAIRES_MAX = B
            .comment("Mercenaires et volontaires : nombre maximal de contrats actifs par nation employeuse. 0 = désactivé.")
            .defineInRange("mercenairesMax", 5, 0, 100);

    /**
     * The minimum is 1 day, because 0 is not the off switch here; mercenaries are turned off
     * through mercenairesMax = 0 instead.
     */
    public static final ModConfigSpec.IntValue MERCENAIRE_JOURS_MAX = B
            .comment("Mercenaires : durée maximale d'un contrat (jours).")
            .defineInRange("mercenaireJoursMax", 30, 1, 365);

    /**
     * This defaults to false, so a dedicated server has to opt in before the test command can be
     * used.
     */
    public static final ModConfigSpec.BooleanValue COMMANDES_TEST = B
            .comment("Autorise /guerre test sur un serveur dédié (banc d'essai : crée une vraie nation fictive). Toujours permis en solo.")
            .define("commandesTest", false);

    /**
     * The limit is per exiled nation, from 0 to 50 regions.
     */
    public static final ModConfigSpec.IntValue EXIL_REGIONS_MAX = B
            .comment("Gouvernement en exil : nombre maximal de régions qu'un hôte accorde à une nation exilée. 0 = désactivé.")
            .defineInRange("exilRegionsMax", 3, 0, 50);

    /**
     * This defaults to true, so each war starts with a single chosen target per combat window.
     */
    public static final ModConfigSpec.BooleanValue CIBLE_UNIQUE = B
            .comment("Une seule région attaquée par créneau : chaque nation choisit, pour chaque guerre, l'État ennemi qu'elle attaque (« Attaquer cette région »).",
                    "Elle ne peut capturer que celui-là pendant le créneau (choix figé à l'ouverture des combats, effacé à la fermeture). Libérer ses États reste toujours possible.",
                    "L'ennemi est prévenu de l'État visé.")
            .define("cibleUnique", true);

    /**
     * Order matters because the first matching rule wins. "superbwarfare:lav_ad=artillerie" sits
     * before "superbwarfare:lav_*=blinde", and moving it after would file lav_ad as blinde;
     * serval_dsa and vbmr_mepac rely on the same ordering. Entries are only checked to be Strings,
     * so a malformed rule is not rejected here.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> CATEGORIES_VEHICULES = B
            .comment("Onglet Guerres : catégorie de chaque véhicule détruit (« motif=catégorie », « * » = joker, la première règle qui correspond l'emporte).",
                    "Catégories : leger, blinde, char, artillerie, helico, avion, navire, drone, autre (véhicule sans règle = autre).")
            .defineListAllowEmpty("categoriesVehicules", List.of(
                    "superbwarfare:sodayo_pick_up*=leger",
                    "superbwarfare:truck=leger",
                    "superbwarfare:wheel_chair=leger",
                    "ultimaratio:renault_kerax=leger",
                    "superbwarfare:lav_ad=artillerie",
                    "superbwarfare:lav_*=blinde",
                    "superbwarfare:bmp_2=blinde",
                    "superbwarfare:bradley=blinde",
                    "ultimaratio:serval_dsa=artillerie",
                    "ultimaratio:serval*=blinde",
                    "ultimaratio:vbmr_mepac=artillerie",
                    "ultimaratio:vbmr*=blinde",
                    "superbwarfare:yx_100=char",
                    "superbwarfare:t_90a=char",
                    "superbwarfare:ztz_99a=char",
                    "superbwarfare:m_1a_2=char",
                    "superbwarfare:prism_tank=char",
                    "ultimaratio:leclerc*=char",
                    "superbwarfare:fh_77bw=artillerie",
                    "superbwarfare:plz_05=artillerie",
                    "superbwarfare:type_63=artillerie",
                    "superbwarfare:tow=artillerie",
                    "superbwarfare:mortar=artillerie",
                    "superbwarfare:mle_1934=artillerie",
                    "superbwarfare:mk_42=artillerie",
                    "superbwarfare:hpj_11=artillerie",
                    "superbwarfare:bl_132=artillerie",
                    "superbwarfare:annihilator=artillerie",
                    "superbwarfare:*_tower=artillerie",
                    "ultimaratio:caesar=artillerie",
                    "ultimaratio:thundart=artillerie",
                    "ultimaratio:hades=artillerie",
                    "ultimaratio:mamba*=artillerie",
                    "ultimaratio:samp_t_ng=artillerie",
                    "superbwarfare:ah_6=helico",
                    "superbwarfare:mi_28=helico",
                    "*:*helicopter*=helico",
                    "superbwarfare:tom_6=avion",
                    "superbwarfare:kv_16=avion",
                    "superbwarfare:ju_87=avion",
                    "superbwarfare:a_10a=avion",
                    "superbwarfare:ac_130h=avion",
                    "superbwarfare:kirov=avion",
                    "ultimaratio:rafale*=avion",
                    "superbwarfare:*speedboat=navire",
                    "paxnaval:*=navire",
                    "superbwarfare:*drone*=drone"), () -> "", o -> o instanceof String);

    /**
     * A value of 0 keeps no finished wars in the history.
     */
    public static final ModConfigSpec.IntValue HISTORIQUE_MAX = B
            .comment("Onglet Guerres : nombre de guerres terminées gardées dans l'historique.")
            .defineInRange("historiqueMax", 100, 0, 1000);

    /**
     * This must stay after every define. Static fields are initialized in textual order, so any
     * key defined after build would not be part of SPEC.
     */
    public static final ModConfigSpec SPEC = B.build();

    /**
     * The class only holds constants, so creating instances is blocked.
     */
    private GConfig() {}

    @SuppressWarnings("unchecked")
    public static <T> T get(ModConfigSpec.ConfigValue<T> v) {
        // When SPEC is loaded this returns the value from the file; otherwise it returns the
        // default declared above. A read made before loading therefore yields, for example, 300
        // for CAPTURE_SECONDES instead of reading the unloaded spec.
        return SPEC.isLoaded() ? (T) v.get() : (T) v.getDefault();
    }
}
