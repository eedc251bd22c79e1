/*
 * Declares the mod's NeoForge server settings and the helpers that read them. One shared builder,
 * B, collects every typed entry with its file key, default and allowed bounds, in the order the
 * static fields are initialised. SPEC is built from B only after all entries have been added.
 * Other code reads values through the overloaded get methods, getString and the list helpers.
 * While SPEC is not loaded, each of these returns the declared default, and each list helper
 * copies the configured strings into a new collection on every call.
 */
package fr.beltavan.territoires;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Holds only static members, and the class is final with a private constructor, so it is never
 * instantiated or subclassed; every value is reached through the static fields and helpers.
 */
public final class Config {

    /**
     * Every define call below adds to this one builder, and each comment(...) call attaches its
     * text only to the define that follows it. Static fields initialise top to bottom, so all
     * entries are in B before SPEC = B.build() runs at the end; an entry declared after SPEC would
     * not be part of the built spec.
     */
    private static final ModConfigSpec.Builder B = new ModConfigSpec.Builder();

    /**
     * Default 5 with bounds 1 to 10 000, so the allowance of foreign states can never be
     * configured as zero; the spec checks these bounds when it validates the file.
     */
    public static final ModConfigSpec.IntValue BASE_STATES = B.comment("Nombre d'États ÉTRANGERS (hors pays d'origine) qu'une nation peut posséder. Les États historiques de son pays ne comptent pas : ils sont tous revendicables.")
            .defineInRange("etatsDeBase", 5, 1, 10_000);
    /**
     * Zero is inside the range, so the per-member bonus can be switched off entirely; the cap in
     * STATES_MEMBER_MAX is a separate entry and nothing here relates the two.
     */
    public static final ModConfigSpec.IntValue STATES_PER_MEMBER = B.comment("États supplémentaires par membre au-delà du fondateur.")
            .defineInRange("etatsParMembre", 1, 0, 1000);
    public static final ModConfigSpec.IntValue STATES_MEMBER_MAX = B.comment("Plafond des États gagnés grâce aux membres (règle « petites nations »).")
            .defineInRange("etatsParMembreMax", 10, 0, 10_000);
    /**
     * Double-valued, so fractional costs are accepted; the lower bound 0 allows a free base cost.
     */
    public static final ModConfigSpec.DoubleValue CLAIM_BASE_COST = B.comment("Coût fixe (puissance politique) de la revendication d'un État.")
            .defineInRange("coutRevendicationBase", 10.0, 0, 100_000);
    /**
     * The entry text quotes an average state of about 630 chunks, which at the default 2.0 per 100
     * chunks works out to 6.3 × 2 = 12.6 on top of the base cost.
     */
    public static final ModConfigSpec.DoubleValue CLAIM_COST_PER_100 = B.comment("Coût supplémentaire par tranche de 100 chunks de l'État (un État moyen fait ~630 chunks).")
            .defineInRange("coutPar100Chunks", 2.0, 0, 100_000);
    /**
     * The range 0 to 100 also accepts values below 1, which would make foreign claims cheaper than
     * historical ones.
     */
    public static final ModConfigSpec.DoubleValue CLAIM_FOREIGN_MULT = B.comment("Multiplicateur du coût pour un État qui n'appartient pas historiquement à votre pays.")
            .defineInRange("multiplicateurEtranger", 2.0, 0, 100);
    /**
     * This floor and the discount cap in CLAIM_DISCOUNT_MAX are separate entries: with the
     * discount cap at 100 %, this minimum is the only thing keeping a claim from costing nothing.
     */
    public static final ModConfigSpec.DoubleValue CLAIM_MIN_COST = B.comment("Coût minimum d'une revendication, réductions des focus comprises.")
            .defineInRange("coutRevendicationMin", 5.0, 0, 100_000);
    /**
     * A percentage bounded 0 to 100; the default 75 leaves at least a quarter of the cost before
     * CLAIM_MIN_COST is applied.
     */
    public static final ModConfigSpec.IntValue CLAIM_DISCOUNT_MAX = B.comment("Réduction maximale (%) cumulée par les focus sur une revendication.")
            .defineInRange("reductionMax", 75, 0, 100);
    /**
     * Zero is inside the range and, per the entry text, disables sea claims; the distance is
     * measured in blocks between state seats.
     */
    public static final ModConfigSpec.IntValue MARITIME_RANGE = B.comment("Un État côtier peut être revendiqué par la mer s'il est à moins de cette distance (blocs, entre chefs-lieux) d'un de vos États côtiers. 0 = désactivé.")
            .defineInRange("porteeMaritime", 2000, 0, 100_000);
    /**
     * Boolean entries take no bounds; define only records the default true.
     */
    public static final ModConfigSpec.BooleanValue PROTECT_FOREIGN_CAPITALS = B.comment("L'État-capitale d'un pays ne peut être revendiqué que par ce pays (il reste disponible à sa fondation).")
            .define("capitalesReservees", true);
    /**
     * Default false, which per the text limits claiming and abandoning to the leader and
     * ministers.
     */
    public static final ModConfigSpec.BooleanValue MEMBERS_CAN_CLAIM = B.comment("Si vrai, tous les membres peuvent revendiquer/abandonner. Sinon le chef et les ministres.")
            .define("membresPeuventRevendiquer", false);
    public static final ModConfigSpec.BooleanValue PROTECT_EXPLOSIONS = B.comment("Hors guerre, les explosions, armes et véhicules ne détruisent aucun bloc en territoire revendiqué.")
            .define("protegerDesExplosions", true);
    /**
     * The list may be empty, and the validator accepts only String elements. The supplier gives
     * the element used for new entries. The value is read through weaponPackages().
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> WEAPON_PACKAGES = B.comment(
                    "Paquets Java des mods d'armes et de véhicules : les blocs qu'ils cassent en territoire revendiqué sont protégés hors guerre.")
            .defineListAllowEmpty("paquetsArmesVehicules", List.of(
                    "com.atsuishio.superbwarfare", "com.tacz.guns", "fr.beltavan.paxnaval",
                    "minecrafttransportsimulator", "mcinterface1211", "com.nokosse.ultimaratio"),
                    () -> "", o -> o instanceof String);
    /**
     * Default false; per the text, territories then stay protected at all times and declarations
     * are unavailable.
     */
    public static final ModConfigSpec.BooleanValue WAR_ENABLED = B.comment("Système de guerre actif (déclarations). Désactivé : « arrive bientôt », et les territoires restent toujours protégés.")
            .define("guerreActive", false);
    /**
     * The lower bound of 1 hour means an offer can never be configured to expire instantly.
     */
    public static final ModConfigSpec.IntValue CESSION_EXPIRE_H = B.comment("Rachat d'État : durée de validité d'une offre (heures).")
            .defineInRange("cessionExpirationHeures", 72, 1, 10_000);
    /**
     * The integer upper bound of 1 000 000 000 stays below the int limit of 2 147 483 647.
     */
    public static final ModConfigSpec.IntValue CESSION_MIN_PRICE = B.comment("Rachat d'État : prix minimum d'une offre (pax).")
            .defineInRange("cessionPrixMin", 10_000, 0, 1_000_000_000);
    /**
     * Whole political-power points only, since this is an IntValue while the hourly gain in
     * PP_PER_HOUR is a double.
     */
    public static final ModConfigSpec.IntValue WAR_COST = B.comment("Coût en puissance politique d'une déclaration de guerre.")
            .defineInRange("coutDeclarationGuerre", 100, 0, 10_000);
    /**
     * Bounds 0 to 720 hours, that is at most 30 days of notice; 0 allows fighting to start
     * immediately.
     */
    public static final ModConfigSpec.IntValue WAR_NOTICE_H = B.comment("Préavis (heures) entre la déclaration de guerre et le début des combats sur les territoires.")
            .defineInRange("preavisGuerreHeures", 12, 0, 720);
    /**
     * At the default 3.0 per hour, a nation starting from zero reaches the default PP_MAX of 500
     * after about 167 hours.
     */
    public static final ModConfigSpec.DoubleValue PP_PER_HOUR = B.comment("Puissance politique gagnée par heure réelle. Identique pour toutes les nations, quel que soit leur nombre de membres.")
            .defineInRange("puissancePolitiqueParHeure", 3.0, 0, 100_000);
    /**
     * The lower bound of 10 keeps the political-power reserve from being configured at zero.
     */
    public static final ModConfigSpec.IntValue PP_MAX = B.comment("Réserve maximale de puissance politique.")
            .defineInRange("puissancePolitiqueMax", 500, 10, 100_000);
    /**
     * The lower bound of 0.0001 is above zero, so the duration multiplier can never be set to 0.
     */
    public static final ModConfigSpec.DoubleValue FOCUS_SPEED = B.comment("Multiplicateur de durée des focus (1.0 = durées du JSON, 0.5 = deux fois plus rapide).")
            .defineInRange("multiplicateurDureeFocus", 1.0, 0.0001, 100.0);
    public static final ModConfigSpec.IntValue ALLIANCE_COST = B.comment("Coût en puissance politique d'une proposition d'alliance.")
            .defineInRange("coutAlliance", 25, 0, 10_000);
    public static final ModConfigSpec.IntValue PACT_COST = B.comment("Coût en puissance politique d'une proposition de pacte de non-agression.")
            .defineInRange("coutPacte", 15, 0, 10_000);
    /**
     * One to ten slots; the lower bound guarantees at least one research slot.
     */
    public static final ModConfigSpec.IntValue RESEARCH_SLOTS = B.comment("Emplacements de recherche de base (chacun avance à pleine vitesse).")
            .defineInRange("emplacementsRecherche", 2, 1, 10);
    /**
     * The durations in the text assume the default 800: 200/800 = 0.25 day = 6 h, 1600/800 = 2
     * days, 4000/800 = 5 days and 6400/800 = 8 days. The "V2" suffix is part of the key, so a
     * value saved under any other key is not read for this entry.
     */
    public static final ModConfigSpec.IntValue RESEARCH_POINTS = B.comment(
                    "Points de recherche par jour réel et par emplacement. Coûts : Gén. I 200 (6 h), II 1600 (2 j), III 4000 (5 j), IV 6400 (8 j).")
            .defineInRange("pointsRechercheParJourV2", 800, 1, 100_000);
    /**
     * Each generation day has its own 0 to 1000 range. The spec does not require GEN2_DAY ≤
     * GEN3_DAY ≤ GEN4_DAY, so that order holds only if whoever edits the file keeps it.
     */
    public static final ModConfigSpec.IntValue GEN2_DAY = B.comment(
                    "Jour de la saison à partir duquel les recherches de Génération II peuvent être lancées (avant : impossible). 0 = dès le début.")
            .defineInRange("jourGeneration2V4", 0, 0, 1000);
    /**
     * The default 7 is later than GEN2_DAY's default 0, and the key also carries the "V4" suffix.
     */
    public static final ModConfigSpec.IntValue GEN3_DAY = B.comment(
                    "Jour de la saison à partir duquel les recherches de Génération III peuvent être lancées.")
            .defineInRange("jourGeneration3V4", 7, 0, 1000);
    /**
     * The default 15 follows GEN3_DAY's 7; this key ends in "V5" rather than "V4", so it must be
     * written exactly as shown.
     */
    public static final ModConfigSpec.IntValue GEN4_DAY = B.comment(
                    "Jour de la saison à partir duquel les recherches de Génération IV peuvent être lancées.")
            .defineInRange("jourGeneration4V5", 15, 0, 1000);
    /**
     * Fractional days are allowed, for example 1.0 here and 2.5 for Generation III; 0 removes the
     * floor.
     */
    public static final ModConfigSpec.DoubleValue MIN_DAYS_GEN2 = B.comment(
                    "Durée minimale d'une recherche de Génération II, en jours, quels que soient les Calculateurs et les bonus.")
            .defineInRange("dureeMinGeneration2Jours", 1.0, 0, 365);
    /**
     * The default of 2.5 days lies between the Generation II floor (1.0) and the Generation IV
     * floor (4.0).
     */
    public static final ModConfigSpec.DoubleValue MIN_DAYS_GEN3 = B.comment(
                    "Durée minimale d'une recherche de Génération III, en jours.")
            .defineInRange("dureeMinGeneration3Jours", 2.5, 0, 365);
    /**
     * The default of 4.0 days is the largest of the three floors, though the spec does not enforce
     * that ordering.
     */
    public static final ModConfigSpec.DoubleValue MIN_DAYS_GEN4 = B.comment(
                    "Durée minimale d'une recherche de Génération IV, en jours.")
            .defineInRange("dureeMinGeneration4Jours", 4.0, 0, 365);
    /**
     * With the defaults, CALC_MAX 8 plus CALC_FOCUS_BONUS 2 gives 10 Calculators for a nation that
     * has the focus, per the two entry texts.
     */
    public static final ModConfigSpec.IntValue CALC_MAX = B.comment("Nombre maximal de Calculateurs par nation.")
            .defineInRange("calculateursMax", 8, 0, 1000);
    public static final ModConfigSpec.IntValue CALC_FOCUS_BONUS = B.comment(
                    "Calculateurs en plus avec le focus « Centre de calcul national » (branche Recherche).")
            .defineInRange("calculateursBonusFocus", 2, 0, 1000);
    /**
     * A percentage bounded at 1000, so the cap may exceed 100 %.
     */
    public static final ModConfigSpec.IntValue CHIP_BONUS_CAP = B.comment(
                    "Bonus maximum des Calculateurs sur une même recherche, en pourcentage.")
            .defineInRange("plafondBonusCalculateurs", 100, 0, 1000);
    /**
     * Like FOCUS_SPEED, the lower bound 0.0001 rules out a zero multiplier; per the text, 0.5
     * would turn the 2 h T3 engraving into 1 h.
     */
    public static final ModConfigSpec.DoubleValue ENGRAVE_SPEED = B.comment(
                    "Multiplicateur de durée de gravure des puces (1.0 : T1 10 min, T2 45 min, T3 2 h).")
            .defineInRange("multiplicateurDureeGravure", 1.0, 0.0001, 100.0);
    /**
     * Per its text this is the base count, with focus and research bonuses added on top; 0 is
     * accepted.
     */
    public static final ModConfigSpec.IntValue CONTRACTS_MAX = B.comment(
                    "Contrats réguliers actifs ou en attente par nation (bonus de focus et de recherche en plus).")
            .defineInRange("contratsMax", 4, 0, 100);
    /**
     * At least one item per delivery; the default is 1728.
     */
    public static final ModConfigSpec.IntValue CONTRACT_MAX_QTY = B.comment("Quantité maximale d'objets par livraison.")
            .defineInRange("quantiteMaxContrat", 1728, 1, 1_000_000);
    /**
     * The lower bound of 0.001 hours keeps the delivery period above zero.
     */
    public static final ModConfigSpec.DoubleValue DELIVERY_PERIOD_HOURS = B.comment(
                    "Temps entre deux livraisons d'un contrat régulier, en heures réelles.")
            .defineInRange("periodeLivraisonHeures", 24.0, 0.001, 720.0);
    /**
     * The lower bound of 1 block per minute keeps the speed from being configured as zero.
     */
    public static final ModConfigSpec.IntValue TRAIN_SPEED = B.comment(
                    "Vitesse des convois ferroviaires virtuels, en blocs par minute réelle (en attendant les vrais trains).")
            .defineInRange("vitesseTrain", 300, 1, 100_000);
    /**
     * It has the same lower bound of 1 as TRAIN_SPEED but its own default of 200.
     */
    public static final ModConfigSpec.IntValue BOAT_SPEED = B.comment(
                    "Vitesse des convois maritimes (entre deux Entrepôts portuaires), en blocs par minute réelle.")
            .defineInRange("vitesseBateau", 200, 1, 100_000);
    /**
     * Zero is allowed, which removes the minimum trip length.
     */
    public static final ModConfigSpec.IntValue MIN_TRANSIT_MIN = B.comment("Durée minimale d'un trajet de convoi, en minutes.")
            .defineInRange("trajetMinimumMinutes", 2, 0, 10_000);
    /**
     * Per the text, the focus raises this to 50 %; the default is 30 and the range 0 to 100.
     */
    public static final ModConfigSpec.IntValue ARMS_QUOTA = B.comment(
                    "Part maximale (%) d'un type d'arme qu'une nation peut exporter par semaine (50 % avec le focus Exportations d'armes).")
            .defineInRange("quotaExportArmes", 30, 0, 100);
    /**
     * The default has three namespaces, and the list may be empty. The value is read through
     * weaponNamespaces(), which keeps the configured order.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> WEAPON_NAMESPACES = B.comment(
                    "Mods dont tous les objets comptent comme des armes (quota d'export, revente interdite).")
            .defineListAllowEmpty("modsArmes", List.of("tacz", "superbwarfare", "sbw"), () -> "", o -> o instanceof String);
    /**
     * Bounded 1 to 32. With the defaults, the texts imply 6 × 27 = 162 slots per freight train.
     */
    public static final ModConfigSpec.IntValue WAGONS = B.comment(
                    "Wagons du train de fret (sans mod de trains) : nombre de wagons à quai.")
            .defineInRange("wagonsParTrain", 6, 1, 32);
    /**
     * Also bounded 1 to 32. With the defaults, the texts give 8 × 27 = 216 slots per cargo ship.
     */
    public static final ModConfigSpec.IntValue HOLDS = B.comment("Cales d'un cargo (Entrepôt portuaire).")
            .defineInRange("calesParCargo", 8, 1, 32);
    /**
     * The lower bound of 1 means a wagon or hold always has at least one slot; the upper bound is
     * 108.
     */
    public static final ModConfigSpec.IntValue WAGON_SLOTS = B.comment("Emplacements par wagon ou par cale (27 = un wagon-coffre).")
            .defineInRange("emplacementsParWagon", 27, 1, 108);
    /**
     * Two strings passed to comment() become two comment lines in the file. define applies no
     * value check here, so the stored text is whatever the file holds; the text lists TOUS, NATION
     * and PERSONNE. The value is read through getString().
     */
    public static final ModConfigSpec.ConfigValue<String> FREIGHT_ACCESS = B.comment(
                    "Qui peut ouvrir un wagon ou une cale chargée (transporteurs physiques) : TOUS (piraterie libre),",
                    "NATION (membres de la nation expéditrice ; les administrateurs toujours), PERSONNE (administrateurs seulement).")
            .define("ouvertureCargaison", "NATION");
    /**
     * Zero is inside the range; the upper bound of 1440 minutes is one day.
     */
    public static final ModConfigSpec.IntValue LOST_SHOW_MIN = B.comment(
                    "Durée d'affichage d'une tournée perdue (« ⚠ coulé (x, z) ») dans les Convois et au quai, en minutes.")
            .defineInRange("tourneePerdueAffichageMinutes", 60, 0, 1440);
    /**
     * Bounded 1 to 16; per the text, stops beyond 8 are only approximately ordered.
     */
    public static final ModConfigSpec.IntValue STOPS_MAX = B.comment(
                    "Nombre maximal de gares clientes desservies par une tournée (au-delà de 8, ordre approché).")
            .defineInRange("arretsMaxParTournee", 8, 1, 16);
    /**
     * Bounded 0.1 to 60 minutes, so every stop lasts at least six seconds.
     */
    public static final ModConfigSpec.DoubleValue DWELL_MINUTES = B.comment(
                    "Temps d'arrêt à chaque gare cliente, pendant lequel le train se décharge progressivement (minutes).")
            .defineInRange("arretMinutes", 5.0, 0.1, 60.0);
    /**
     * With the defaults, the text gives 8 × 54 = 432 container slots per Entrepôt; 0 is allowed.
     */
    public static final ModConfigSpec.IntValue CONTAINER_SLOTS_MAX = B.comment(
                    "Nombre maximal de compartiments de conteneur (54 emplacements chacun, 2 par conteneur) reliés à un Entrepôt.")
            .defineInRange("compartimentsMaxParEntrepot", 8, 0, 64);
    /**
     * At 0.25 per stack, a delivery of 2 stacks earns 0.5, which is below the TRADE_PP_MIN default
     * of 1.0; per the texts the minimum then applies.
     */
    public static final ModConfigSpec.DoubleValue TRADE_PP_PER_STACK = B.comment(
                    "PP gagnée par l'expéditeur ET le destinataire pour chaque emplacement (pile) livré par train ou cargo.")
            .defineInRange("ppCommerceParPile", 0.25, 0.0, 100.0);
    public static final ModConfigSpec.DoubleValue TRADE_PP_MIN = B.comment(
                    "PP minimum par livraison arrivée (même petite).")
            .defineInRange("ppCommerceMinParLivraison", 1.0, 0.0, 100.0);
    /**
     * The per-partner cap and the daily total in TRADE_PP_DAY are separate entries; nothing forces
     * the partner cap to stay at or below the daily total.
     */
    public static final ModConfigSpec.DoubleValue TRADE_PP_PAIR_DAY = B.comment(
                    "Plafond de PP gagnée avec un même partenaire sur 24 h glissantes (pousse à commercer avec plusieurs nations).")
            .defineInRange("ppCommercePlafondPartenaire", 10.0, 0.0, 10_000.0);
    /**
     * At the defaults (10 per partner, 30 in total), trading with at least three partners is
     * needed to reach the daily total, per the texts.
     */
    public static final ModConfigSpec.DoubleValue TRADE_PP_DAY = B.comment(
                    "Plafond total de PP gagnée par le commerce sur 24 h glissantes.")
            .defineInRange("ppCommercePlafondJour", 30.0, 0.0, 10_000.0);
    /**
     * The upper bound is written as a double literal, 1e12, which is far above the int range used
     * elsewhere.
     */
    public static final ModConfigSpec.DoubleValue MONEY_START = B.comment("Trésor de départ d'une nation à sa fondation (pax).")
            .defineInRange("tresorDepartPax", 25_000.0, 0, 1_000_000_000_000.0);
    /**
     * Per the text, the fiscal policy applies after this amount.
     */
    public static final ModConfigSpec.DoubleValue TAX_CAPITAL = B.comment("Impôts par heure de l'État-capitale (pax), avant la politique fiscale.")
            .defineInRange("impotCapitalePaxH", 2500.0, 0, 1_000_000_000.0);
    public static final ModConfigSpec.DoubleValue TAX_ORIGIN = B.comment("Impôts par heure de chaque État du pays d'origine (pax).")
            .defineInRange("impotEtatOriginePaxH", 400.0, 0, 1_000_000_000.0);
    public static final ModConfigSpec.DoubleValue TAX_FOREIGN = B.comment("Impôts par heure de chaque État étranger (pax).")
            .defineInRange("impotEtatEtrangerPaxH", 250.0, 0, 1_000_000_000.0);
    public static final ModConfigSpec.DoubleValue TAX_CITIZEN = B.comment("Impôts par heure de chaque citoyen actif (venu jouer dans les dernières 24 h) (pax).")
            .defineInRange("impotCitoyenActifPaxH", 300.0, 0, 1_000_000_000.0);
    /**
     * With the defaults, a delivery that earns the minimum 1.0 PP adds 1.0 × 200 = 200 pax of
     * customs per side, per the texts.
     */
    public static final ModConfigSpec.DoubleValue CUSTOMS_PER_PP = B.comment(
                    "Droits de douane : pax versés au trésor par point de PP gagné par une livraison (expéditeur et destinataire).")
            .defineInRange("douanePaxParPp", 200.0, 0.0, 1_000_000_000.0);
    /**
     * A percentage per hour: at 0.5, a debt of 10 000 pax grows by 50 pax in one hour, per the
     * text.
     */
    public static final ModConfigSpec.DoubleValue DEBT_INTEREST = B.comment(
                    "Intérêts de la dette : % du montant dû ajouté chaque heure quand le trésor est négatif.")
            .defineInRange("interetDettePctHeure", 0.5, 0.0, 100.0);
    /**
     * The key ends in "V2"; values stored under any other key are not read for this entry.
     */
    public static final ModConfigSpec.DoubleValue UPKEEP_FOREIGN = B.comment(
                    "Entretien par heure de chaque État étranger : garnison, administration (pax).")
            .defineInRange("entretienEtatEtrangerPaxHV2", 100.0, 0.0, 1_000_000_000.0);
    /**
     * This key also carries the "V2" suffix; the default is 2.0 pax per hour per item.
     */
    public static final ModConfigSpec.DoubleValue UPKEEP_WEAPON = B.comment(
                    "Entretien par heure de chaque arme ou véhicule militaire stocké dans les Entrepôts de la nation (pax).")
            .defineInRange("entretienArmePaxHV2", 2.0, 0.0, 1_000_000_000.0);
    public static final ModConfigSpec.DoubleValue UPKEEP_CALCULATOR = B.comment(
                    "Entretien par heure de chaque Calculateur posé par la nation (pax).")
            .defineInRange("entretienCalculateurPaxH", 50.0, 0.0, 1_000_000_000.0);
    /**
     * Expressed in percent per hour: at 0.05, a vehicle priced 80 000 pax costs 80 000 × 0.05 /
     * 100 = 40 pax per hour, matching the price ÷ 2 000 in the text.
     */
    public static final ModConfigSpec.DoubleValue UPKEEP_VEHICLE_PCT = B.comment(
                    "Entretien par heure d'un véhicule militaire ou d'un navire de guerre sorti dans le monde, en % de son prix d'achat (0,05 = prix ÷ 2 000). Payé par le trésor de la nation qui l'a assemblé, jusqu'à sa destruction.")
            .defineInRange("entretienVehiculePctHeure", 0.05, 0.0, 100.0);
    /**
     * The list holds entity ids; per the text, vehicles in the "civilian" category are exempt even
     * when they are not listed. Read it through strings(v).
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> UPKEEP_FREE_VEHICLES = B.comment(
                    "Véhicules civils sans entretien (identifiants d'entités). Les véhicules de catégorie « civilian » n'en paient pas non plus.")
            .defineListAllowEmpty("vehiculesSansEntretien", List.of(
                    "superbwarfare:sodayo_pick_up", "superbwarfare:truck",
                    "superbwarfare:tiny_speedboat", "superbwarfare:speedboat",
                    "paxnaval:peniche", "paxnaval:cargo_ship",
                    "ultimaratio:renault_kerax"), () -> "", o -> o instanceof String);
    /**
     * Bounded 1 to 60 days, so an offer always lasts at least a day.
     */
    public static final ModConfigSpec.IntValue OFFER_DAYS = B.comment(
                    "Bourse : nombre de jours avant qu'une offre publique non prise expire.")
            .defineInRange("bourseDureeOffreJours", 3, 1, 60);
    public static final ModConfigSpec.IntValue OFFERS_MAX = B.comment(
                    "Bourse : nombre maximal d'offres publiques en cours par nation.")
            .defineInRange("bourseOffresMax", 5, 1, 100);
    /**
     * The factor is bounded 0 to 1, so debt can only lower or stop the political-power gain; with
     * the defaults, 3.0 × 0.5 = 1.5 per hour.
     */
    public static final ModConfigSpec.DoubleValue DEBT_PP_FACTOR = B.comment(
                    "En dette (trésor négatif), le gain de puissance politique par heure est multiplié par ce facteur.")
            .defineInRange("detteFacteurPp", 0.5, 0.0, 1.0);
    /**
     * An integer per delivery, at least 1 and at most 1 000 000 000.
     */
    public static final ModConfigSpec.IntValue MONEY_MAX_PRICE = B.comment(
                    "Prix maximal d'un accord payé en pax (par livraison).")
            .defineInRange("prixMaxEcus", 1_000_000, 1, 1_000_000_000);
    /**
     * The lower bound of 1 guarantees every nation at least one warehouse allowance.
     */
    public static final ModConfigSpec.IntValue WAREHOUSES_BASE = B.comment(
                    "Entrepôts nationaux (gare + port) autorisés de base, quelle que soit la taille de la nation.")
            .defineInRange("entrepotsDeBase", 2, 1, 1000);
    /**
     * The lower bound of 1 keeps the divisor for the per-state increment above zero.
     */
    public static final ModConfigSpec.IntValue STATES_PER_WAREHOUSE = B.comment(
                    "Un Entrepôt de plus par tranche de ce nombre d'États.")
            .defineInRange("etatsParEntrepot", 4, 1, 1000);
    /**
     * The same rule applies here: the bound of 1 keeps the states-per-depot step above zero.
     */
    public static final ModConfigSpec.IntValue STATES_PER_DEPOT = B.comment(
                    "Entrepôts nationaux (stockage, Marché mondial) : un par tranche de ce nombre d'États revendiqués.")
            .defineInRange("etatsParEntrepotNational", 10, 1, 1000);
    /**
     * Unlike WAREHOUSES_BASE, 0 is accepted here.
     */
    public static final ModConfigSpec.IntValue DEPOTS_MIN = B.comment(
                    "Entrepôts nationaux autorisés au minimum, même avec peu d'États.")
            .defineInRange("entrepotsNationauxMin", 1, 0, 1000);
    /**
     * Salaries are integers per hour of play, bounded 0 to 1 000 000.
     */
    public static final ModConfigSpec.IntValue SALARY_CHIEF = B.comment(
                    "Salaire du chef, par heure de jeu (pax, versé par l'aide gouvernementale : ne coûte rien au trésor).")
            .defineInRange("salaireChefHeure", 1500, 0, 1_000_000);
    public static final ModConfigSpec.IntValue SALARY_MINISTER = B.comment(
                    "Salaire d'un ministre, par heure de jeu (pax, aide gouvernementale).")
            .defineInRange("salaireMinistreHeure", 1500, 0, 1_000_000);
    public static final ModConfigSpec.IntValue SALARY_DEPUTY = B.comment(
                    "Salaire d'un député (Parlement), par heure de jeu (pax, aide gouvernementale).")
            .defineInRange("salaireDeputeHeure", 1500, 0, 1_000_000);
    /**
     * The spec does not require this base aid to stay at or below MIN_WAGE_MAX; the defaults are
     * 500 and 5000.
     */
    public static final ModConfigSpec.IntValue CITIZEN_AID = B.comment(
                    "Salaire de base d'un citoyen, par heure de jeu (pax, aide gouvernementale). Au-delà, le surplus décrété par la nation est payé par son trésor.")
            .defineInRange("aideCitoyenHeure", 500, 0, 1_000_000);
    public static final ModConfigSpec.IntValue MIN_WAGE_MAX = B.comment(
                    "Salaire des citoyens maximal qu'une nation peut décréter (pax par heure).")
            .defineInRange("salaireCitoyenMaxHeure", 5000, 0, 1_000_000);
    /**
     * Bounded 1 minute to 10 080 minutes, which is 7 days.
     */
    public static final ModConfigSpec.IntValue PAY_PERIOD_MIN = B.comment(
                    "Période de paie (minutes). Seuls les joueurs connectés pendant la période sont payés.")
            .defineInRange("periodePaieMinutes", 60, 1, 10_080);
    /**
     * A percentage from 0 to 100 with a default of 30.
     */
    public static final ModConfigSpec.IntValue INCOME_TAX_MAX = B.comment(
                    "Impôt sur le revenu maximal qu'une nation peut décréter (%).")
            .defineInRange("impotRevenuMax", 30, 0, 100);
    /**
     * Zero is accepted as a multiplier.
     */
    public static final ModConfigSpec.DoubleValue MARKET_PRICE_MULT = B.comment(
                    "Marché mondial : multiplicateur de tous les prix de rachat.")
            .defineInRange("prixMarcheMondialMultiplicateur", 1.0, 0, 1000);
    /**
     * The cooldown is at least 1 hour and defaults to 72, three times the 24-hour duration in
     * FLEET_DURATION_H.
     */
    public static final ModConfigSpec.IntValue FLEET_COOLDOWN_H = B.comment(
                    "Décision « Flotte marchande » : délai (heures) entre deux activations du bonus.")
            .defineInRange("flotteDelaiHeures", 72, 1, 10_000);
    public static final ModConfigSpec.IntValue FLEET_DURATION_H = B.comment(
                    "Décision « Flotte marchande » : durée (heures) du bonus de douane maritime.")
            .defineInRange("flotteDureeHeures", 24, 1, 10_000);
    /**
     * A percentage that may go up to 1000.
     */
    public static final ModConfigSpec.IntValue FLEET_BONUS_PCT = B.comment(
                    "Décision « Flotte marchande » : bonus (%) sur la douane des livraisons par bateau.")
            .defineInRange("flotteBonusDouanePct", 30, 0, 1000);
    /**
     * The PP cost here and the pax cost in FLEET_COST_PAX are separate entries, one charged in
     * political power and one in treasury pax.
     */
    public static final ModConfigSpec.IntValue FLEET_COST_PP = B.comment(
                    "Décision « Flotte marchande » : coût en PP.")
            .defineInRange("flotteCoutPp", 20, 0, 10_000);
    public static final ModConfigSpec.IntValue FLEET_COST_PAX = B.comment(
                    "Décision « Flotte marchande » : coût en pax (trésor).")
            .defineInRange("flotteCoutPax", 10_000, 0, 1_000_000_000);

    /**
     * A percentage from 0 to 100; per the text, it applies only when the buyer pays from their own
     * account.
     */
    public static final ModConfigSpec.IntValue CAR_VAT_PCT = B.comment(
                    "Concession automobile : part du prix (%) versée au trésor de la nation de l'acheteur quand il paie avec son compte (TVA).")
            .defineInRange("tvaConcessionPct", 20, 0, 100);
    public static final ModConfigSpec.DoubleValue CAR_PRICE_MULT = B.comment(
                    "Concession automobile : multiplicateur appliqué à tous les prix du catalogue.")
            .defineInRange("prixConcessionMultiplicateur", 1.0, 0, 1000);
    /**
     * Zero makes the decree free; the delay in ECONOMY_DECREE_COOLDOWN_H is configured separately.
     */
    public static final ModConfigSpec.IntValue ECONOMY_DECREE_COST = B.comment(
                    "Coût en PP d'un décret Salaires et impôts.")
            .defineInRange("coutDecretEconomie", 15, 0, 1000);
    public static final ModConfigSpec.IntValue ECONOMY_DECREE_COOLDOWN_H = B.comment(
                    "Délai (heures) entre deux décrets Salaires et impôts.")
            .defineInRange("delaiDecretEconomieHeures", 12, 0, 1000);
    /**
     * Per its text, the rise is 2 % per historical state already owned, so the 50th costs 1 + 50 ×
     * 0.02 = 2× the base. The rise stops at CLAIM_ORIGIN_MAX_MULT, and with the default 3.0 that
     * limit is reached at 100 owned states.
     */
    public static final ModConfigSpec.DoubleValue CLAIM_ORIGIN_STEP = B.comment(
                    "Hausse du coût (%) de chaque État historique supplémentaire, par État historique déjà possédé (2 = le 50e coûte 2× le prix de base).")
            .defineInRange("hausseParEtatHistorique", 2.0, 0, 100);
    /**
     * The lower bound of 1 keeps this cap from ever pushing the cost below the base price.
     */
    public static final ModConfigSpec.DoubleValue CLAIM_ORIGIN_MAX_MULT = B.comment(
                    "Multiplicateur maximal du coût d'un État historique (la hausse s'arrête là).")
            .defineInRange("multiplicateurHistoriqueMax", 3.0, 1, 100);
    /**
     * At least 1 player is required; the default is 5.
     */
    public static final ModConfigSpec.IntValue PARLIAMENT_MIN_MEMBERS = B.comment(
                    "Joueurs minimum dans la nation pour prendre le focus Parlementarisme.")
            .defineInRange("parlementJoueursMin", 5, 1, 1000);
    public static final ModConfigSpec.DoubleValue PARLIAMENT_PP = B.comment(
                    "Puissance politique par heure en plus tant que le Parlement siège (démocratie).")
            .defineInRange("parlementPpParHeure", 2.0, 0, 1000);
    /**
     * The lower bound of 0.01 hours (36 s) keeps an election from having zero length.
     */
    public static final ModConfigSpec.DoubleValue ELECTION_HOURS = B.comment(
                    "Durée d'une élection parlementaire (heures).")
            .defineInRange("electionHeures", 24.0, 0.01, 720.0);
    /**
     * Zero allows a new election right after the previous one ends.
     */
    public static final ModConfigSpec.DoubleValue ELECTION_COOLDOWN_HOURS = B.comment(
                    "Délai minimum entre la fin d'une élection et la convocation de la suivante (heures).")
            .defineInRange("electionDelaiHeures", 24.0, 0, 720);
    public static final ModConfigSpec.IntValue DISSOLUTION_PP = B.comment(
                    "Coût en puissance politique d'une dissolution du Parlement.")
            .defineInRange("dissolutionCoutPp", 30, 0, 10_000);
    public static final ModConfigSpec.DoubleValue DISSOLUTION_COOLDOWN_HOURS = B.comment(
                    "Délai minimum entre deux dissolutions (heures).")
            .defineInRange("dissolutionDelaiHeures", 72.0, 0, 2000);
    /**
     * Fractional minutes are accepted, from 0 to 1440.
     */
    public static final ModConfigSpec.DoubleValue VOTE_DELAY_MINUTES = B.comment(
                    "Quand rien n'est en cours, le choix arrivé en tête est lancé après ce délai sans nouveau vote (minutes). Une majorité absolue le lance tout de suite.")
            .defineInRange("delaiScrutinMinutes", 10.0, 0, 1440);

    /**
     * Each line follows the format id[components]*quantity; a line without *quantity, like the
     * first default, gives no explicit count. The text requires the rifle to come first, so the
     * value is read through kitItems(), which returns a List and keeps that order.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> KIT_ITEMS = B.comment(
                    "Kit de mobilisation donné à chaque membre (format : id[composants]*quantité). Les objets du kit disparaissent à la mort.",
                    "Le premier doit être le fusil à verrou (TaCZ par défaut). Adaptez les identifiants à votre pack d'armes.")
            .defineListAllowEmpty("kitMobilisation", List.of(
                    "tacz:modern_kinetic_gun[minecraft:custom_data={GunId:\"tacz:m700\",GunFireMode:\"SEMI\",GunCurrentAmmoCount:5,HasBulletInBarrel:1b}]",
                    "tacz:ammo[minecraft:custom_data={AmmoId:\"tacz:308\"}]*30",
                    "minecraft:bread*8"), () -> "", o -> o instanceof String);

    /**
     * Read through bannedItems(), which removes the ids in ALWAYS_ALLOWED from whatever is
     * configured here.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> BANNED_ITEMS = B.comment(
                    "Objets interdits (non RP) : retirés des inventaires des joueurs (hors créatif) toutes les 10 s. Leurs recettes vanilla sont désactivées par le mod.")
            .defineListAllowEmpty("objetsInterdits", List.of(
                    "minecraft:wooden_sword", "minecraft:stone_sword", "minecraft:iron_sword",
                    "minecraft:golden_sword", "minecraft:diamond_sword", "minecraft:netherite_sword",
                    "minecraft:crossbow", "minecraft:trident", "minecraft:mace",
                    "minecraft:spectral_arrow", "minecraft:tipped_arrow",
                    "minecraft:chainmail_helmet", "minecraft:chainmail_chestplate", "minecraft:chainmail_leggings", "minecraft:chainmail_boots",
                    "minecraft:iron_helmet", "minecraft:iron_chestplate", "minecraft:iron_leggings", "minecraft:iron_boots",
                    "minecraft:golden_helmet", "minecraft:golden_chestplate", "minecraft:golden_leggings", "minecraft:golden_boots",
                    "minecraft:diamond_helmet", "minecraft:diamond_chestplate", "minecraft:diamond_leggings", "minecraft:diamond_boots",
                    "minecraft:netherite_helmet", "minecraft:netherite_chestplate", "minecraft:netherite_leggings", "minecraft:netherite_boots",
                    "minecraft:enchanting_table", "minecraft:enchanted_book", "minecraft:experience_bottle",
                    "mts:mts.vehiclebench",
                    "tacz:gun/deagle_golden", "tacz:gun/timeless50", "tacz:gun/lonetrail",
                    "minecraft:totem_of_undying",
                    "minecraft:elytra",
                    "minecraft:ender_pearl", "minecraft:enchanted_golden_apple", "minecraft:shield",
                    "minecraft:leather_horse_armor", "minecraft:iron_horse_armor",
                    "minecraft:golden_horse_armor", "minecraft:diamond_horse_armor",
                    "superbwarfare:bocek", "superbwarfare:ql_1031",
                    "superbwarfare:secondary_cataclysm", "superbwarfare:super_star_shooter", "superbwarfare:trachelium",
                    "superbwarfare:cupid_arrow"), () -> "", o -> o instanceof String);
    /**
     * Default true; per the text, spawn eggs and commands still work.
     */
    public static final ModConfigSpec.BooleanValue BLOCK_MONSTERS = B.comment(
                    "Empêche l'apparition des monstres (zombies, squelettes, creepers, araignées, phantoms, endermen, pillards…) : serveur RP moderne. Œufs et commandes restent possibles.")
            .define("bloquerMonstres", true);
    /**
     * The default is an empty list; the "AllowEmpty" define accepts it as valid.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> MOB_ALLOW = B.comment(
                    "Monstres autorisés malgré tout (identifiants d'entités).")
            .defineListAllowEmpty("monstresAutorises", List.of(), () -> "", o -> o instanceof String);
    /**
     * The list holds full item ids; it works together with RECIPE_BAN_WORDS and
     * RECIPE_BAN_KEEP_MODS below.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> RECIPE_BAN_ITEMS = B.comment(
                    "Objets dont toutes les recettes sont retirées (n'importe quel mod). Par défaut : les rails de Create (le serveur utilise le mod de trains Pax).")
            .defineListAllowEmpty("objetsSansRecette", List.of("create:track"), () -> "", o -> o instanceof String);
    /**
     * Matching is by substring of the item id, per the text, so a short word can match many items.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> RECIPE_BAN_WORDS = B.comment(
                    "Mots : les recettes de tout objet dont l'identifiant contient l'un d'eux sont retirées (ex. « asphalt » : tous les enrobés).")
            .defineListAllowEmpty("motsSansRecette", List.of("asphalt"), () -> "", o -> o instanceof String);
    /**
     * These mod namespaces are exempt only from the word rule in RECIPE_BAN_WORDS.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> RECIPE_BAN_KEEP_MODS = B.comment(
                    "Mods épargnés par motsSansRecette (ex. « paxrail » : l'enrobé du mod de trains Pax reste fabricable).")
            .defineListAllowEmpty("modsGardesSansRecette", List.of("paxrail"), () -> "", o -> o instanceof String);
    /**
     * Each element is an "entity=price" string. The validator only checks that it is a String, so
     * a malformed pair passes the spec unchanged. Per the text, VEHICLE_CATEGORY_PRICES and then
     * VEHICLE_PRICE_DEFAULT cover vehicles that are not listed here.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> VEHICLE_PRICES = B.comment(
                    "Prix d'achat (pax) des véhicules assemblés à la table d'assemblage (« entité=prix »). Chef et ministres : trésor ; citoyens : compte personnel.")
            .defineListAllowEmpty("prixVehicules", List.of(
                    "superbwarfare:sodayo_pick_up=6500", "superbwarfare:sodayo_pick_up_hmg=12000",
                    "superbwarfare:sodayo_pick_up_rocket=14500", "superbwarfare:sodayo_pick_up_tow=14500",
                    "superbwarfare:truck=9500", "superbwarfare:lav_150=24000",
                    "superbwarfare:lav_25=32000", "superbwarfare:lav_ad=36000",
                    "superbwarfare:bmp_2=40000", "superbwarfare:bradley=44000",
                    "superbwarfare:yx_100=48000", "superbwarfare:fh_77bw=48000",
                    "superbwarfare:plz_05=64000", "superbwarfare:t_90a=72000",
                    "superbwarfare:ztz_99a=76000", "superbwarfare:m_1a_2=80000",
                    "superbwarfare:tom_6=12000", "superbwarfare:kv_16=20000",
                    "superbwarfare:ah_6=32000", "superbwarfare:ju_87=36000",
                    "superbwarfare:mi_28=72000", "superbwarfare:a_10a=88000",
                    "superbwarfare:ac_130h=120000",
                    "superbwarfare:tow=6500", "superbwarfare:type_63=12000",
                    "superbwarfare:mle_1934=20000", "superbwarfare:mk_42=24000",
                    "superbwarfare:hpj_11=32000", "superbwarfare:bl_132=32000",
                    "superbwarfare:tiny_speedboat=4000", "superbwarfare:speedboat=8000",
                    "paxnaval:interceptor=24000", "paxnaval:peniche=32000",
                    "paxnaval:patrol_boat=48000", "paxnaval:lcu=56000",
                    "paxnaval:cargo_ship=64000", "paxnaval:corvette=150000",
                    "paxnaval:frigate=250000", "paxnaval:submarine=500000",
                    "ultimaratio:renault_kerax=9500", "ultimaratio:serval=24000",
                    "ultimaratio:serval_dsa=32000", "ultimaratio:vbmr=32000",
                    "ultimaratio:vbmr_mepac=36000", "ultimaratio:leclerc_xlr=80000",
                    "ultimaratio:leclerc_azur=84000", "ultimaratio:caesar=56000",
                    "ultimaratio:thundart=64000", "ultimaratio:hades=96000",
                    "ultimaratio:mamba_radar=24000", "ultimaratio:mamba=72000",
                    "ultimaratio:samp_t_ng=80000", "ultimaratio:rafale_c=120000"),
                    () -> "", o -> o instanceof String);
    /**
     * These are "category=price" strings for land, aircraft, water, defense and civilian; they are
     * checked only for being Strings, like VEHICLE_PRICES.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> VEHICLE_CATEGORY_PRICES = B.comment(
                    "Prix par catégorie pour les véhicules absents de prixVehicules (addons) : land, aircraft, water, defense, civilian.")
            .defineListAllowEmpty("prixVehiculesCategories", List.of(
                    "land=40000", "aircraft=56000", "water=40000", "defense=16000", "civilian=8000"),
                    () -> "", o -> o instanceof String);
    /**
     * This is the last fallback price, 32 000 pax by default, and it is bounded by the int range
     * limit of 1 000 000 000.
     */
    public static final ModConfigSpec.IntValue VEHICLE_PRICE_DEFAULT = B.comment(
                    "Prix d'un véhicule sans prix ni catégorie connue.")
            .defineInRange("prixVehiculeDefaut", 32000, 0, 1_000_000_000);
    /**
     * Per the text, 0 makes every vehicle free.
     */
    public static final ModConfigSpec.DoubleValue VEHICLE_PRICE_MULT = B.comment(
                    "Multiplicateur appliqué à tous les prix de véhicules (0 = gratuits).")
            .defineInRange("prixVehiculesMultiplicateur", 1.0, 0, 1000);
    /**
     * The upper bound of 10 080 minutes is 7 days; 0 removes the wait.
     */
    public static final ModConfigSpec.IntValue TP_COOLDOWN_MIN = B.comment(
                    "/nation capitale : minutes à attendre entre deux téléportations (0 = aucune attente).")
            .defineInRange("capitaleRechargeMinutes", 30, 0, 10_080);
    /**
     * Bounded 0 to 120 seconds; 0 means the teleport is not delayed.
     */
    public static final ModConfigSpec.IntValue TP_WARMUP_S = B.comment(
                    "/nation capitale : secondes à rester immobile avant la téléportation (annulée si on bouge ou si on est blessé).")
            .defineInRange("capitaleDelaiSecondes", 5, 0, 120);
    /**
     * This comment text describes both bounds, because the following ANIMAL_BONES_MAX entry is
     * defined without a comment of its own.
     */
    public static final ModConfigSpec.IntValue ANIMAL_BONES_MIN = B.comment(
                    "Os lâchés par un animal adulte abattu (vache, cochon, mouton, poulet, cheval…) : minimum et maximum.")
            .defineInRange("osAnimauxMin", 0, 0, 16);
    /**
     * It is defined directly on B with no comment() call, so its file entry carries no text. The
     * spec checks each bound on its own and does not require the minimum to stay at or below this
     * maximum.
     */
    public static final ModConfigSpec.IntValue ANIMAL_BONES_MAX = B.defineInRange("osAnimauxMax", 2, 0, 16);
    /**
     * Per the text, when this is true the doDaylightCycle rule is turned off and the time is
     * advanced by the mod.
     */
    public static final ModConfigSpec.BooleanValue DAY_CYCLE = B.comment(
                    "Cycle jour/nuit réglé par le mod (la règle doDaylightCycle est alors coupée et le mod avance l'heure lui-même). Faux : cycle vanilla (20 min).")
            .define("cycleJourNuitActif", true);
    /**
     * With the defaults, 50 minutes of day plus 10 of night make a 60-minute cycle, against the
     * 20-minute vanilla cycle named in the DAY_CYCLE text.
     */
    public static final ModConfigSpec.IntValue DAY_MINUTES = B.comment(
                    "Durée du jour, aube et crépuscule compris (minutes réelles).")
            .defineInRange("jourMinutes", 50, 1, 1440);
    public static final ModConfigSpec.IntValue NIGHT_MINUTES = B.comment(
                    "Durée de la nuit (minutes réelles).")
            .defineInRange("nuitMinutes", 10, 1, 1440);
    /**
     * Per the text, admin /weather commands are not affected.
     */
    public static final ModConfigSpec.BooleanValue MILD_WEATHER = B.comment(
                    "Météo clémente : moins de pluie, pluies plus courtes, orages rares. Les commandes /weather des admins ne sont pas touchées.")
            .define("meteoClemente", true);
    /**
     * A percentage chance from 0 to 100; at 0, no scheduled rain is let through, per the text.
     */
    public static final ModConfigSpec.IntValue RAIN_CHANCE = B.comment(
                    "Chance (%) qu'une pluie prévue par le jeu ait vraiment lieu (sinon le ciel reste dégagé).")
            .defineInRange("pluieChancePct", 40, 0, 100);
    public static final ModConfigSpec.IntValue RAIN_MAX_MIN = B.comment(
                    "Durée maximale d'une pluie (minutes réelles).")
            .defineInRange("pluieDureeMaxMinutes", 8, 1, 120);
    /**
     * A percentage chance with its own default of 10, separate from the rain chance.
     */
    public static final ModConfigSpec.IntValue THUNDER_CHANCE = B.comment(
                    "Chance (%) qu'un orage prévu par le jeu ait vraiment lieu.")
            .defineInRange("orageChancePct", 10, 0, 100);
    public static final ModConfigSpec.IntValue THUNDER_MAX_MIN = B.comment(
                    "Durée maximale d'un orage (minutes réelles).")
            .defineInRange("orageDureeMaxMinutes", 3, 1, 60);
    /**
     * Bounded 2 to 48 blocks.
     */
    public static final ModConfigSpec.IntValue GARAGE_RADIUS = B.comment(
                    "Garage : distance maximale (blocs) entre la borne et ses plateformes.")
            .defineInRange("garageRayonPlateformes", 12, 2, 48);
    /**
     * At 25 %, a stored vehicle's upkeep is a quarter of the normal amount; at 80 000 pax and 0.05
     * % that is 40 / 4 = 10 pax per hour.
     */
    public static final ModConfigSpec.IntValue GARAGE_UPKEEP_PCT = B.comment(
                    "Garage : entretien d'un véhicule rangé, en % de son entretien normal (25 = quatre fois moins cher).")
            .defineInRange("garageEntretienPct", 25, 0, 100);
    /**
     * Entries of the form "mod:*" cover a whole mod, per the text; the spec itself treats them as
     * plain Strings.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> GARAGE_EXCLUDE = B.comment(
                    "Garage : véhicules refusés (navires…). « mod:* » pour tout un mod.")
            .defineListAllowEmpty("garageExclus", List.of(
                    "paxnaval:*", "superbwarfare:speedboat", "superbwarfare:tiny_speedboat"),
                    () -> "", o -> o instanceof String);
    public static final ModConfigSpec.BooleanValue TREE_FELL = B.comment(
                    "Abattage : couper le tronc d'un arbre à la hache fait tomber tout l'arbre (accroupi : un seul bloc). Seulement les arbres naturels (avec leurs feuilles).")
            .define("abattageArbres", true);
    /**
     * Bounded 8 to 2048 logs, so at least 8 can always be felled at once.
     */
    public static final ModConfigSpec.IntValue TREE_FELL_MAX = B.comment(
                    "Abattage : nombre maximal de bûches abattues d'un coup.")
            .defineInRange("abattageMaxBuches", 256, 8, 2048);
    public static final ModConfigSpec.BooleanValue NO_REPACK = B.comment(
                    "Interdit de remettre un véhicule Superb Warfare dans son conteneur avec le pied-de-biche, une fois sorti (hors créatif). Les petits engins sans conteneur (mortier, table d'assemblage…) se ramassent toujours.")
            .define("conteneurSansRetour", true);
    public static final ModConfigSpec.BooleanValue HAND_DELIVERY = B.comment(
                    "Livraison en mains propres : un membre de la nation vendeuse apporte la commande (sur lui, dans un véhicule ou le véhicule lui-même) près d'un Entrepôt du client et la livre depuis l'écran de l'Entrepôt. Paiement, douane et PP comme par le train.")
            .define("livraisonMainsPropres", true);
    /**
     * Bounded 4 to 64 blocks.
     */
    public static final ModConfigSpec.IntValue HAND_DELIVERY_RADIUS = B.comment(
                    "Livraison en mains propres : distance maximale (blocs) entre l'Entrepôt du client et les véhicules qui apportent la marchandise.")
            .defineInRange("livraisonRayon", 16, 4, 64);
    public static final ModConfigSpec.BooleanValue BLOCK_IRON_GOLEMS = B.comment(
                    "Empêche l'apparition naturelle des golems de fer (fermes à fer avec des villageois). Les golems fabriqués à la main restent possibles.")
            .define("bloquerGolemsFer", true);
    /**
     * These creatures are blocked in addition to monsters and are separate from the MOB_ALLOW
     * exceptions.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> MOB_BLOCK = B.comment(
                    "Créatures non RP bloquées en plus des monstres (identifiants d'entités).")
            .defineListAllowEmpty("creaturesBloquees", List.of(
                    "minecraft:allay", "minecraft:sniffer", "minecraft:glow_squid",
                    "minecraft:strider", "minecraft:mooshroom"), () -> "", o -> o instanceof String);
    /**
     * The list holds potion content ids and is read through bannedPotions().
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> BANNED_POTIONS = B.comment(
                    "Potions interdites (fioles, potions jetables et persistantes, flèches) : retirées des inventaires.")
            .defineListAllowEmpty("potionsInterdites", List.of(
                    "minecraft:strength", "minecraft:long_strength", "minecraft:strong_strength",
                    "minecraft:regeneration", "minecraft:long_regeneration", "minecraft:strong_regeneration"),
                    () -> "", o -> o instanceof String);
    /**
     * The list holds entity ids and is read through bannedVehicles().
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> BANNED_VEHICLES = B.comment(
                    "Véhicules hors RP : on ne peut pas y monter (hors créatif).")
            .defineListAllowEmpty("vehiculesInterdits", List.of(
                    "superbwarfare:kirov", "superbwarfare:prism_tank", "superbwarfare:annihilator",
                    "superbwarfare:laser_tower", "superbwarfare:waveforce_tower",
                    "superbwarfare:air_sheep", "superbwarfare:wheel_chair", "superbwarfare:happiest_ghast"),
                    () -> "", o -> o instanceof String);
    public static final ModConfigSpec.BooleanValue STRIP_ENCHANTS = B.comment(
                    "Retirer les enchantements des objets des joueurs (hors créatif) et bloquer la table d'enchantement.")
            .define("retirerEnchantements", true);
    public static final ModConfigSpec.BooleanValue CAPITAL_TELEPORT = B.comment(
                    "Téléporter le joueur au chef-lieu de son État-capitale quand il fonde ou rejoint une nation (et y placer son point de réapparition).")
            .define("teleportationCapitale", true);
    /**
     * It must stay after every define: this call turns the entries collected so far in B into the
     * spec, and its isLoaded() state drives the fallbacks in every helper below.
     */
    public static final ModConfigSpec SPEC = B.build();

    /**
     * Until SPEC is loaded, the declared default is returned instead of calling v.get(), which
     * NeoForge rejects before the config is loaded. The four get and getString overloads are
     * picked by the type of the value passed in.
     */
    public static double get(ModConfigSpec.DoubleValue v) {
        return SPEC.isLoaded() ? v.get() : v.getDefault();
    }

    public static int get(ModConfigSpec.IntValue v) {
        return SPEC.isLoaded() ? v.get() : v.getDefault();
    }

    /**
     * This is the only String reader; in this class it serves FREIGHT_ACCESS, whose text is
     * returned unchecked.
     */
    public static String getString(ModConfigSpec.ConfigValue<String> v) {
        return SPEC.isLoaded() ? v.get() : v.getDefault();
    }

    /**
     * The boolean overload has the same fallback: the define default until SPEC is loaded.
     */
    public static boolean get(ModConfigSpec.BooleanValue v) {
        return SPEC.isLoaded() ? v.get() : v.getDefault();
    }

    /** Mods dont tous les objets comptent comme des armes. */
    public static List<String> weaponNamespaces() {
        // A new ArrayList is built on each call, so callers may modify it without touching the
        // config, and the next call reflects any reload.
        List<String> out = new java.util.ArrayList<>();
        // String.valueOf turns each element into a String, and the list keeps the configured order
        // and any duplicates.
        for (Object o : SPEC.isLoaded() ? WEAPON_NAMESPACES.get() : WEAPON_NAMESPACES.getDefault()) out.add(String.valueOf(o));
        return out;
    }

    /** Paquets Java des mods d'armes/véhicules (protection des blocs hors guerre). */
    public static List<String> weaponPackages() {
        // It uses the same copy pattern as weaponNamespaces(): a new list on every call, falling
        // back to the defaults while SPEC is unloaded.
        List<String> out = new java.util.ArrayList<>();
        for (Object o : SPEC.isLoaded() ? WEAPON_PACKAGES.get() : WEAPON_PACKAGES.getDefault()) out.add(String.valueOf(o));
        return out;
    }

    /** Objets jamais interdits, même s'ils figurent dans la liste des objets interdits. */
    public static final java.util.Set<String> ALWAYS_ALLOWED = java.util.Set.of(
            "minecraft:bow", "minecraft:arrow", "minecraft:saddle");

    /** Objets interdits (identifiants), hors ceux de ALWAYS_ALLOWED. */
    public static java.util.Set<String> bannedItems() {
        // A HashSet drops duplicate ids and does not keep the configured order.
        java.util.Set<String> out = new java.util.HashSet<>();
        for (Object o : SPEC.isLoaded() ? BANNED_ITEMS.get() : BANNED_ITEMS.getDefault()) out.add(String.valueOf(o));
        // Removal runs after copying. For example, if the config lists "minecraft:bow" and
        // "minecraft:shield", only "minecraft:shield" is returned.
        out.removeAll(ALWAYS_ALLOWED);
        return out;
    }

    /** Liste de chaînes de la config (créatures bloquées, etc.). */
    public static java.util.Set<String> strings(ModConfigSpec.ConfigValue<List<? extends String>> v) {
        // This generic reader works for any string-list entry, such as MOB_BLOCK or
        // UPKEEP_FREE_VEHICLES, and returns a new de-duplicated set on every call.
        java.util.Set<String> out = new java.util.HashSet<>();
        for (Object o : SPEC.isLoaded() ? v.get() : v.getDefault()) out.add(String.valueOf(o));
        return out;
    }

    /** Potions interdites (identifiants de contenu d'effet). */
    public static java.util.Set<String> bannedPotions() {
        // It copies the same way as strings(BANNED_POTIONS), with no exemption set applied.
        java.util.Set<String> out = new java.util.HashSet<>();
        for (Object o : SPEC.isLoaded() ? BANNED_POTIONS.get() : BANNED_POTIONS.getDefault()) out.add(String.valueOf(o));
        return out;
    }

    /** Véhicules hors RP. */
    public static java.util.Set<String> bannedVehicles() {
        // This reader also applies no exemptions; it is a new set of the configured entity ids on
        // every call.
        java.util.Set<String> out = new java.util.HashSet<>();
        for (Object o : SPEC.isLoaded() ? BANNED_VEHICLES.get() : BANNED_VEHICLES.getDefault()) out.add(String.valueOf(o));
        return out;
    }

    /** Lignes du kit de mobilisation remis à chaque membre de la nation. */
    public static List<String> kitItems() {
        // A List is used here, not a Set, so the order of kit lines and any repeated line are kept
        // as configured.
        List<String> out = new java.util.ArrayList<>();
        for (Object o : SPEC.isLoaded() ? KIT_ITEMS.get() : KIT_ITEMS.getDefault()) out.add(String.valueOf(o));
        return out;
    }

    /**
     * This private constructor is the only one declared, so no code outside the class can create
     * an instance.
     */
    private Config() {
    }
}
