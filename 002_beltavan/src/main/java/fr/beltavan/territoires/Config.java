/*
 * Declares every server option of the mod as NeoForge config entries and gives small helpers to
 * read them. Each option is a static field registered, in source order, on one shared
 * ModConfigSpec.Builder, and SPEC is built from that builder once the last field is defined. A
 * group of blindage, repair and war fields are aliases of GuerreConfig entries, so they belong to
 * that class's spec and not to SPEC. The get, getString and loaded methods return the file value
 * once the owning spec is loaded and the declared default otherwise. The list helpers turn list
 * options into String lists or sets; strings() keeps one cached set per option and rebuilds it
 * only when the list object it reads is a different one.
 */
package fr.beltavan.territoires;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Options du mod. */
public final class Config {
	/**
	 * Shared builder for every option below. Each comment() call applies to the next define call,
	 * and fields are initialised in source order, so the keys appear in the file in the order
	 * written here. The builder must be initialised before any field that uses it.
	 */
	private static final ModConfigSpec.Builder B = new ModConfigSpec.Builder();

	/**
	 * The validator accepts only the two exact strings "actuelle" and "l3". The spec treats any
	 * other value in the file as invalid, and "actuelle" is the default. Read it through
	 * getString.
	 */
	public static final ModConfigSpec.ConfigValue<String> MAP = B
		.comment("Carte des États : « actuelle » (grille 1696 × 1696) ou « l3 » (carte L3, grille 3012 × 3012). "
			+ "Changer de carte convertit les territoires des nations au redémarrage (sauvegarde du monde conseillée).")
		.define("carte", "actuelle", o -> "actuelle".equals(o) || "l3".equals(o));
	/**
	 * Read together with STATES_PER_MEMBER and STATES_MEMBER_MAX below. By their descriptions, a
	 * nation with 6 members at the defaults may own 5 + min(5 × 1, 10) = 10 foreign states. The
	 * lower bound of 1 keeps this base from being zero.
	 */
	public static final ModConfigSpec.IntValue BASE_STATES = B
		.comment("Nombre d'États ÉTRANGERS (hors pays d'origine) qu'une nation peut posséder. "
			+ "Les États historiques de son pays ne comptent pas : ils sont tous revendicables.")
		.defineInRange("etatsDeBase", 5, 1, 10000);
	/**
	 * A value of 0 turns off growth by membership. STATES_MEMBER_MAX then has no effect because
	 * there is nothing to cap.
	 */
	public static final ModConfigSpec.IntValue STATES_PER_MEMBER = B
		.comment("États supplémentaires par membre au-delà du fondateur.")
		.defineInRange("etatsParMembre", 1, 0, 1000);
	/**
	 * Caps only the part gained from members, not BASE_STATES. At the defaults, the cap of 10 is
	 * reached with 11 members: the founder plus 10.
	 */
	public static final ModConfigSpec.IntValue STATES_MEMBER_MAX = B
		.comment("Plafond des États gagnés grâce aux membres (règle « petites nations »).")
		.defineInRange("etatsParMembreMax", 10, 0, 10000);

	/**
	 * At the defaults, an average state of about 630 chunks costs 10 + 6.3 × 2 = 22.6 political
	 * power before the multipliers below. This reads the base and per-100 descriptions as simple
	 * addition.
	 */
	public static final ModConfigSpec.DoubleValue CLAIM_BASE_COST = B
		.comment("Coût fixe (puissance politique) de la revendication d'un État.")
		.defineInRange("coutRevendicationBase", 10.0, 0.0, 100000.0);
	/**
	 * Applied per 100 chunks, as the description says. At the default of 2.0, a 1,000-chunk state
	 * adds 20 to CLAIM_BASE_COST.
	 */
	public static final ModConfigSpec.DoubleValue CLAIM_COST_PER_100 = B
		.comment("Coût supplémentaire par tranche de 100 chunks de l'État (un État moyen fait ~630 chunks).")
		.defineInRange("coutPar100Chunks", 2.0, 0.0, 100000.0);
	/**
	 * At the default ×2, the 22.6 example above becomes 45.2 for a state outside the nation's own
	 * country. The range allows 0.0, which would make foreign claims cost nothing before
	 * CLAIM_MIN_COST applies.
	 */
	public static final ModConfigSpec.DoubleValue CLAIM_FOREIGN_MULT = B
		.comment("Multiplicateur du coût pour un État qui n'appartient pas historiquement à votre pays.")
		.defineInRange("multiplicateurEtranger", 2.0, 0.0, 100.0);
	/**
	 * Applies to a secondary country's home states, which it shares with the parent country. At
	 * ×1.25, the 22.6 example becomes 28.25.
	 */
	public static final ModConfigSpec.DoubleValue CLAIM_SECONDARY_MULT = B
		.comment("Pays secondaires (Écosse, Catalogne, Prusse…) : multiplicateur du coût de leurs États d'origine, "
			+ "qu'ils partagent avec le pays parent.")
		.defineInRange("multiplicateurPaysSecondaire", 1.25, 0.0, 100.0);
	/**
	 * Floor applied after focus discounts. With the maximum 75 % discount on 22.6, the result is
	 * 5.65, which stays above the 5.0 floor. A cheaper state would be lifted to 5.
	 */
	public static final ModConfigSpec.DoubleValue CLAIM_MIN_COST = B
		.comment("Coût minimum d'une revendication, réductions des focus comprises.")
		.defineInRange("coutRevendicationMin", 5.0, 0.0, 100000.0);
	/**
	 * Whole percent from 0 to 100. At 100, every claim would fall to CLAIM_MIN_COST.
	 */
	public static final ModConfigSpec.IntValue CLAIM_DISCOUNT_MAX = B
		.comment("Réduction maximale (%) cumulée par les focus sur une revendication.")
		.defineInRange("reductionMax", 75, 0, 100);
	/**
	 * A value of 0 turns maritime claims off. The distance is measured between state seats, in
	 * blocks. With MARITIME_FOCUS_BONUS at its default, a nation holding that focus reaches 2000 +
	 * 2000 = 4000 blocks.
	 */
	public static final ModConfigSpec.IntValue MARITIME_RANGE = B
		.comment("Un État côtier peut être revendiqué par la mer s'il est à moins de cette distance "
			+ "(blocs, entre chefs-lieux) d'un de vos États côtiers. 0 = désactivé.")
		.defineInRange("porteeMaritime", 2000, 0, 100000);
	/**
	 * Added to MARITIME_RANGE, not multiplied. Its description ties it to a single focus.
	 */
	public static final ModConfigSpec.IntValue MARITIME_FOCUS_BONUS = B
		.comment("Portée maritime en plus pour les nations qui ont le focus qui l'augmente "
			+ "(Empire britannique : Royal Navy), en blocs.")
		.defineInRange("porteeMaritimeBonusFocus", 2000, 0, 100000);
	/**
	 * When false, the historical-link rule and FUSION_EXTRA_LINKS are not used to restrict
	 * mergers.
	 */
	public static final ModConfigSpec.BooleanValue FUSION_HISTORY = B
		.comment("Fusions seulement entre pays liés par l'histoire : frontière terrestre, revendication "
			+ "d'un focus ou d'une décision, nation commune à former, pays parent.")
		.define("fusionLienHistorique", true);
	/**
	 * Each entry pairs two country keys joined by "+". The element validator only checks that each
	 * entry is a String, so a malformed pair still passes the spec. The supplier gives "" as the
	 * template for a new entry added in a config editor.
	 */
	public static final ModConfigSpec.ConfigValue<List<? extends String>> FUSION_EXTRA_LINKS = B
		.comment("Liens historiques en plus pour les fusions (« pays+pays »), par exemple les anciennes colonies.")
		.defineListAllowEmpty("fusionsLiensSupplementaires",
			List.of("france+algerie", "france+maroc", "espagne+maroc", "italie+albanie"), () -> "", o -> o instanceof String);
	/**
	 * A value of 0 removes the age requirement. The range is capped at one year.
	 */
	public static final ModConfigSpec.IntValue FUSION_MIN_AGE_DAYS = B
		.comment("Ancienneté minimale (jours) d'une nation pour être absorbée par une fusion "
			+ "(anti-abus : fonder, revendiquer, fusionner, refonder). 0 = aucune.")
		.defineInRange("fusionAncienneteJours", 7, 0, 365);
	/**
	 * Counted from the merger. A value of 0 allows an absorbed country to be refounded
	 * immediately.
	 */
	public static final ModConfigSpec.IntValue FUSION_REFOUND_DAYS = B
		.comment("Jours pendant lesquels un pays absorbé par une fusion ne peut pas être refondé. 0 = aucun délai.")
		.defineInRange("fusionRefondationJours", 30, 0, 3650);
	/**
	 * Entries use "bloc=nombre", for example the default drill entry caps that block at 25 per
	 * machine. An empty list removes every limit. Entries are only checked for being Strings.
	 */
	public static final ModConfigSpec.ConfigValue<List<? extends String>> CREATE_LIMITS = B
		.comment("Create : nombre maximum de ces blocs sur une même machine (piston, roulement, chariot, portique…), "
			+ "« bloc=nombre ». Liste vide = pas de limite.")
		.defineListAllowEmpty("createLimitesMachine",
			List.of("create:mechanical_drill=25"), () -> "", o -> o instanceof String);
	/**
	 * The capital state of a country stays claimable only by that country, including when the
	 * country is first founded.
	 */
	public static final ModConfigSpec.BooleanValue PROTECT_FOREIGN_CAPITALS = B
		.comment("L'État-capitale d'un pays ne peut être revendiqué que par ce pays (il reste disponible à sa fondation).")
		.define("capitalesReservees", true);
	/**
	 * When false, claiming and abandoning are limited to the leader and ministers.
	 */
	public static final ModConfigSpec.BooleanValue MEMBERS_CAN_CLAIM = B
		.comment("Si vrai, tous les membres peuvent revendiquer/abandonner. Sinon le chef et les ministres.")
		.define("membresPeuventRevendiquer", false);
	/**
	 * Applies outside war only. WEAPON_PACKAGES decides which breaking sources count as weapons
	 * and vehicles.
	 */
	public static final ModConfigSpec.BooleanValue PROTECT_EXPLOSIONS = B
		.comment("Hors guerre, les explosions, armes et véhicules ne détruisent aucun bloc en territoire revendiqué.")
		.define("protegerDesExplosions", true);
	/**
	 * Block ids where "*" matches any run of characters. For example,
	 * "refurbished_furniture:*_chair" matches every id in that namespace ending in "_chair".
	 */
	public static final ModConfigSpec.ConfigValue<List<? extends String>> FREE_SEATS = B
		.comment("Sièges utilisables par tout le monde en territoire étranger (clic droit pour s'asseoir, rien d'autre : "
			+ "pas de pose ni d'objet en main). Identifiants de blocs ; « * » remplace n'importe quelle suite de caractères.")
		.defineListAllowEmpty("siegesLibres",
			List.of("refurbished_furniture:*_chair", "refurbished_furniture:*_stool", "refurbished_furniture:*_sofa"),
			() -> "", o -> o instanceof String);
	/**
	 * Java package prefixes, not mod ids. Read through weaponPackages(), which returns a fresh
	 * copy.
	 */
	public static final ModConfigSpec.ConfigValue<List<? extends String>> WEAPON_PACKAGES = B
		.comment("Paquets Java des mods d'armes et de véhicules : les blocs qu'ils cassent en territoire "
			+ "revendiqué sont protégés hors guerre.")
		.defineListAllowEmpty("paquetsArmesVehicules", List.of(
			"com.atsuishio.superbwarfare", "com.tacz.guns",
			"fr.beltavan.paxnaval", "minecrafttransportsimulator", "mcinterface1211", "com.nokosse.ultimaratio"),
			() -> "", o -> o instanceof String);

	// ─── Blindage (GuerreConfig) ────────────────────────────────────────────────
	public static final ModConfigSpec.BooleanValue BLINDAGE = GuerreConfig.BLINDAGE;
	/**
	 * This field and the alias fields that follow are not defined on B. They point at
	 * GuerreConfig's own entries, so their keys, ranges and defaults live in GuerreConfig.SPEC,
	 * and loaded() checks that spec for them. Reading these fields initialises GuerreConfig when
	 * Config is initialised.
	 */
	public static final ModConfigSpec.IntValue BLINDAGE_PV_BETON = GuerreConfig.BLINDAGE_PV_BETON;
	public static final ModConfigSpec.IntValue BLINDAGE_PV_ARME = GuerreConfig.BLINDAGE_PV_ARME;
	public static final ModConfigSpec.DoubleValue BLINDAGE_RAYON_PAR_POINT = GuerreConfig.BLINDAGE_RAYON_PAR_POINT;
	public static final ModConfigSpec.BooleanValue BLINDAGE_ABRI = GuerreConfig.BLINDAGE_ABRI;
	public static final ModConfigSpec.DoubleValue BLINDAGE_ABRI_DEGATS = GuerreConfig.BLINDAGE_ABRI_DEGATS;
	public static final ModConfigSpec.ConfigValue<List<? extends String>> RESTAURATION_INTERDITS = GuerreConfig.RESTAURATION_INTERDITS;

	// ─── Réparation du blindage (GuerreConfig) ──────────────────────────────────
	public static final ModConfigSpec.IntValue BLINDAGE_REPARATION_MIN = GuerreConfig.BLINDAGE_REPARATION_MIN;
	public static final ModConfigSpec.IntValue BLINDAGE_REPAR_POINTS = GuerreConfig.BLINDAGE_REPAR_POINTS;
	public static final ModConfigSpec.IntValue BLINDAGE_REPAR_DELAI = GuerreConfig.BLINDAGE_REPAR_DELAI;

	// ─── Guerre (GuerreConfig) ──────────────────────────────────────────────────
	public static final ModConfigSpec.IntValue MODE_COMBAT_SEC = GuerreConfig.MODE_COMBAT_SEC;
	public static final ModConfigSpec.DoubleValue RAPPORT_FORCE_MAX = GuerreConfig.RAPPORT_FORCE_MAX;
	public static final ModConfigSpec.IntValue RAID_INACTIVITE_MIN = GuerreConfig.RAID_INACTIVITE_MIN;

	/**
	 * When true, states demanded by a formation or union decision whose focus is done are left out
	 * of the foreign-state cap. The exemption is limited to the number that decision requires per
	 * country.
	 */
	public static final ModConfigSpec.BooleanValue CAP_AMBITION_EXEMPT = B
		.comment("Ambitions impériales : les États exigés par une décision de formation ou d'union dont le focus "
			+ "est terminé ne comptent pas dans le plafond d'États étrangers (jusqu'au nombre exigé par pays).")
		.define("plafondHorsAmbitions", true);

	/**
	 * The range is 1 to 1440 minutes, so a state stays flagged for at least one minute and at most
	 * one day after the last combat event.
	 */
	public static final ModConfigSpec.IntValue COMBAT_PING_MIN = B
		.comment("Carte web (BlueMap) : un État reste signalé « combats en cours » pendant ce nombre "
			+ "de minutes après le dernier tir ou la dernière blessure entre nations en guerre.")
		.defineInRange("carteCombatsMinutes", 15, 1, 1440);
	/**
	 * When false, only states with recent fighting are shown, each for COMBAT_PING_MIN minutes.
	 */
	public static final ModConfigSpec.BooleanValue BLUEMAP_ALL_POINTS = B
		.comment("Carte web (BlueMap) : afficher aussi les points de contrôle de tous les États "
			+ "(comme avant 0.7.93). Faux : seuls les États où l'on se bat sont signalés.")
		.define("carteTousLesPoints", false);
	/**
	 * Defaults to false, so war declarations are refused and territories stay protected until an
	 * operator enables this.
	 */
	public static final ModConfigSpec.BooleanValue WAR_ENABLED = B
		.comment("Système de guerre actif (déclarations). Désactivé : « arrive bientôt », "
			+ "et les territoires restent toujours protégés.")
		.define("guerreActive", false);

	/**
	 * A value of 72 hours keeps an offer valid for three days. The lower bound of 1 prevents
	 * offers that expire immediately.
	 */
	public static final ModConfigSpec.IntValue CESSION_EXPIRE_H = B
		.comment("Rachat d'État : durée de validité d'une offre (heures).")
		.defineInRange("cessionExpirationHeures", 72, 1, 10000);
	/**
	 * An integer in pax, from 0 to one billion. A value of 0 allows offers at any price.
	 */
	public static final ModConfigSpec.IntValue CESSION_MIN_PRICE = B
		.comment("Rachat d'État : prix minimum d'une offre (pax).")
		.defineInRange("cessionPrixMin", 10000, 0, 1_000_000_000);

	/**
	 * Whole political power points. The default of 100 is a fifth of the default PP_MAX reserve of
	 * 500.
	 */
	public static final ModConfigSpec.IntValue WAR_COST = B
		.comment("Coût en puissance politique d'une déclaration de guerre.")
		.defineInRange("coutDeclarationGuerre", 100, 0, 10_000);
	/**
	 * Delay in hours from the declaration to the start of fighting. A value of 0 starts combat at
	 * once, and the upper bound of 720 is 30 days.
	 */
	public static final ModConfigSpec.IntValue WAR_NOTICE_H = B
		.comment("Préavis (heures) entre la déclaration de guerre et le début des combats sur les territoires.")
		.defineInRange("preavisGuerreHeures", 12, 0, 720);
	/**
	 * At 3.0 per hour, an empty reserve reaches PP_MAX (500) after about 166.7 hours. In debt,
	 * DEBT_PP_FACTOR halves the gain to 1.5 per hour at the defaults. PARLIAMENT_PP adds 2.0 per
	 * hour while a parliament sits.
	 */
	public static final ModConfigSpec.DoubleValue PP_PER_HOUR = B
		.comment("Puissance politique gagnée par heure réelle. Identique pour toutes les nations, quel que soit leur nombre de membres.")
		.defineInRange("puissancePolitiqueParHeure", 3.0, 0.0, 100000.0);
	/**
	 * The lower bound of 10 keeps a reserve large enough to pay PACT_COST at its default.
	 */
	public static final ModConfigSpec.IntValue PP_MAX = B
		.comment("Réserve maximale de puissance politique.")
		.defineInRange("puissancePolitiqueMax", 500, 10, 100000);
	/**
	 * Scales focus durations. The lower bound is 0.0001 rather than 0, so durations never collapse
	 * to zero. At 0.5, a 10-hour focus takes 5 hours.
	 */
	public static final ModConfigSpec.DoubleValue FOCUS_SPEED = B
		.comment("Multiplicateur de durée des focus (1.0 = durées du JSON, 0.5 = deux fois plus rapide).")
		.defineInRange("multiplicateurDureeFocus", 1.0, 0.0001, 100.0);
	/**
	 * Paid when the alliance is proposed, per the description, not when it is accepted.
	 */
	public static final ModConfigSpec.IntValue ALLIANCE_COST = B
		.comment("Coût en puissance politique d'une proposition d'alliance.")
		.defineInRange("coutAlliance", 25, 0, 10_000);
	/**
	 * Cheaper than ALLIANCE_COST at the defaults: 15 against 25.
	 */
	public static final ModConfigSpec.IntValue PACT_COST = B
		.comment("Coût en puissance politique d'une proposition de pacte de non-agression.")
		.defineInRange("coutPacte", 15, 0, 10_000);
	/**
	 * The most expensive diplomatic act among these defaults, at 60 PP.
	 */
	public static final ModConfigSpec.IntValue COALITION_COST = B
		.comment("Coût en puissance politique de la fondation d'une coalition "
			+ "(bloc d'alliés, adhésion par traité signé en jeu).")
		.defineInRange("coutCoalition", 60, 0, 10_000);
	/**
	 * A payment cycle lasts this many real hours, and the first cycle is paid on acceptance. At 24
	 * hours, a licence accepted at noon is next charged at noon the following day. The lower bound
	 * of 0.01 hours is 36 seconds.
	 */
	public static final ModConfigSpec.DoubleValue LICENCE_CYCLE_H = B
		.comment("Licence d'exploitation (Diplomatie) : durée d'un cycle de paiement, en heures réelles. "
			+ "Le premier cycle est payé à l'acceptation.")
		.defineInRange("licenceCycleHeures", 24.0, 0.01, 720.0);
	/**
	 * Counts licences between one ordered pair of nations, running and proposed together. A value
	 * of 0 removes the limit.
	 */
	public static final ModConfigSpec.IntValue LICENCE_MAX_SAME = B
		.comment("Licences au plus entre deux mêmes nations (accordées par l'une à l'autre), en cours et "
			+ "proposées comptées ensemble. 0 = sans limite.")
		.defineInRange("licencesMaxMemeNation", 2, 0, 100);
	/**
	 * Whole PP per guarantee granted.
	 */
	public static final ModConfigSpec.IntValue GUARANTEE_COST = B
		.comment("Coût en puissance politique d'une garantie d'indépendance accordée à une autre nation.")
		.defineInRange("coutGarantie", 20, 0, 10_000);
	/**
	 * Minimum 2, so a coalition can always hold at least its founder and one other nation.
	 */
	public static final ModConfigSpec.IntValue COALITION_MAX = B
		.comment("Nombre maximal de nations dans une coalition.")
		.defineInRange("membresMaxCoalition", 8, 2, 100);
	/**
	 * A square parcel at the default 128-block side covers 16,384 blocks of surface. The minimum
	 * side is 4.
	 */
	public static final ModConfigSpec.IntValue PARCEL_MAX_SIDE = B
		.comment("Côté maximal d'une parcelle (blocs).")
		.defineInRange("parcelleCoteMax", 128, 4, 2048);
	/**
	 * A value of 0 removes the per-player limit.
	 */
	public static final ModConfigSpec.IntValue PARCEL_MAX_PER_PLAYER = B
		.comment("Nombre maximal de parcelles possédées par un joueur (0 = sans limite).")
		.defineInRange("parcellesParJoueur", 3, 0, 1000);

	/**
	 * Each slot progresses at full speed, so the default 2 slots run two projects in parallel,
	 * each at RESEARCH_POINTS per day.
	 */
	public static final ModConfigSpec.IntValue RESEARCH_SLOTS = B
		.comment("Emplacements de recherche de base (chacun avance à pleine vitesse).")
		.defineInRange("emplacementsRecherche", 2, 1, 10);
	/**
	 * At 1000 points per day per slot, Gen I (200) takes 0.2 day, which is 4.8 hours, and Gen IV
	 * (6400) takes 6.4 days. This matches the figures quoted in the description.
	 */
	public static final ModConfigSpec.IntValue RESEARCH_POINTS = B
		.comment("Points de recherche par jour réel et par emplacement. Coûts : Gén. I 200 (4 h 48), II 1600 "
			+ "(1,6 j), III 4000 (4 j), IV 6400 (6,4 j).")
		.defineInRange("pointsRechercheParJourV3", 1000, 1, 100_000);
	/**
	 * Day of the season from which Gen II may start. At 0, it is allowed from the first day.
	 */
	public static final ModConfigSpec.IntValue GEN2_DAY = B
		.comment("Jour de la saison à partir duquel les recherches de Génération II peuvent être lancées "
			+ "(avant : impossible). 0 = dès le début.")
		.defineInRange("jourGeneration2V4", 0, 0, 1000);
	/**
	 * Gen III starts on day 7 by default and Gen IV on day 15 (GEN4_DAY). These unlocks are
	 * independent values, so the spec does not require GEN2_DAY ≤ GEN3_DAY ≤ GEN4_DAY.
	 */
	public static final ModConfigSpec.IntValue GEN3_DAY = B
		.comment("Jour de la saison à partir duquel les recherches de Génération III peuvent être lancées.")
		.defineInRange("jourGeneration3V4", 7, 0, 1000);
	/**
	 * Uses the same 0 to 1000 range as the other generation unlock days.
	 */
	public static final ModConfigSpec.IntValue GEN4_DAY = B
		.comment("Jour de la saison à partir duquel les recherches de Génération IV peuvent être lancées.")
		.defineInRange("jourGeneration4V5", 15, 0, 1000);
	/**
	 * A floor on real duration that Calculators and bonuses cannot go below. At 0.5 day, even a
	 * fully boosted Gen II project lasts at least 12 hours.
	 */
	public static final ModConfigSpec.DoubleValue MIN_DAYS_GEN2 = B
		.comment("Durée minimale d'une recherche de Génération II, en jours, quels que soient les Calculateurs "
			+ "et les bonus (réduite par la diffusion, pas par les licences).")
		.defineInRange("dureeMinGeneration2JoursV2", 0.5, 0.0, 365.0);
	/**
	 * At 1.5 days, the floor is 36 hours.
	 */
	public static final ModConfigSpec.DoubleValue MIN_DAYS_GEN3 = B
		.comment("Durée minimale d'une recherche de Génération III, en jours.")
		.defineInRange("dureeMinGeneration3JoursV2", 1.5, 0.0, 365.0);
	/**
	 * At 3.0 days, the floor is 72 hours. A value of 0.0 removes the floor.
	 */
	public static final ModConfigSpec.DoubleValue MIN_DAYS_GEN4 = B
		.comment("Durée minimale d'une recherche de Génération IV, en jours.")
		.defineInRange("dureeMinGeneration4JoursV2", 3.0, 0.0, 365.0);
	/**
	 * With the focus bonus below, the default ceiling becomes 8 + 2 = 10 Calculators.
	 */
	public static final ModConfigSpec.IntValue CALC_MAX = B
		.comment("Nombre maximal de Calculateurs par nation.")
		.defineInRange("calculateursMax", 8, 0, 1000);
	/**
	 * Added on top of CALC_MAX for nations that completed the named focus.
	 */
	public static final ModConfigSpec.IntValue CALC_FOCUS_BONUS = B
		.comment("Calculateurs en plus avec le focus « Centre de calcul national » (branche Recherche).")
		.defineInRange("calculateursBonusFocus", 2, 0, 1000);
	/**
	 * Percent cap on the combined Calculator bonus for one project. The upper bound allows up to
	 * 1000 %.
	 */
	public static final ModConfigSpec.IntValue CHIP_BONUS_CAP = B
		.comment("Bonus maximum des Calculateurs sur une même recherche, en pourcentage.")
		.defineInRange("plafondBonusCalculateurs", 125, 0, 1000);
	/**
	 * Both diffusion bounds stop at 95 %, so a discount never makes research free.
	 */
	public static final ModConfigSpec.IntValue DIFFUSION_MIN = B
		.comment("Diffusion technologique : remise (%) sur une recherche dès qu'une autre nation la connaît.")
		.defineInRange("diffusionRemiseMin", 20, 0, 95);
	/**
	 * Reached once the share of active nations knowing the research hits DIFFUSION_SHARE. By its
	 * description, the minimum duration also shrinks by this discount.
	 */
	public static final ModConfigSpec.IntValue DIFFUSION_MAX = B
		.comment("Diffusion technologique : remise maximale (%), atteinte quand la part de nations actives "
			+ "qui la connaissent atteint diffusionPartMax. La durée minimale baisse d'autant.")
		.defineInRange("diffusionRemiseMax", 70, 0, 95);
	/**
	 * The lower bound of 1 % means a single other active nation can be enough when there are few
	 * nations.
	 */
	public static final ModConfigSpec.IntValue DIFFUSION_SHARE = B
		.comment("Diffusion technologique : part (%) des autres nations actives qui doivent connaître "
			+ "la recherche pour la remise maximale.")
		.defineInRange("diffusionPartMax", 50, 1, 100);
	/**
	 * Activity window for the diffusion count. At 7, a nation whose citizens last logged in 8 days
	 * ago stops counting.
	 */
	public static final ModConfigSpec.IntValue DIFFUSION_ACTIVE_DAYS = B
		.comment("Une nation compte comme active pour la diffusion si un de ses citoyens s'est connecté "
			+ "depuis ce nombre de jours.")
		.defineInRange("diffusionJoursActivite", 7, 1, 365);
	/**
	 * Multiplied by the square of the generation. At the default 5000, finishing a Gen III first
	 * pays 5000 × 9 = 45,000 pax, and Gen IV pays 80,000.
	 */
	public static final ModConfigSpec.IntValue PIONEER_PAX = B
		.comment("Prime du pionnier : pax versés à la première nation qui termine une recherche, "
			+ "multipliés par le carré de la génération (I ×1, II ×4, III ×9, IV ×16).")
		.defineInRange("primePionnierPax", 5000, 0, 100_000_000);
	/**
	 * Multiplied linearly by the generation, unlike the pax prize. Gen III at the default pays 10
	 * × 3 = 30 PP.
	 */
	public static final ModConfigSpec.IntValue PIONEER_PP = B
		.comment("Prime du pionnier : puissance politique, multipliée par la génération.")
		.defineInRange("primePionnierPp", 10, 0, 100_000);
	/**
	 * Applies only while the licence is in use, and it does not lower the minimum durations.
	 * Capped at 95 % like the diffusion values.
	 */
	public static final ModConfigSpec.IntValue LICENCE_RESEARCH_DISCOUNT = B
		.comment("Transfert de technologie : remise (%) sur une recherche tant que la nation l'utilise "
			+ "sous licence (la durée minimale ne baisse pas).")
		.defineInRange("licenceRemiseRecherche", 50, 0, 95);
	/**
	 * Counts licences granted by one nation across all client nations, running and proposed. A
	 * value of 0 removes the limit.
	 */
	public static final ModConfigSpec.IntValue LICENCE_MAX_GIVEN = B
		.comment("Licences au plus accordées par une même nation, toutes nations clientes confondues "
			+ "(en cours et proposées). 0 = sans limite.")
		.defineInRange("licencesMaxAccordees", 2, 0, 100);
	/**
	 * Spacing in days between two licences accepted by the same client. A value of 0 removes the
	 * delay.
	 */
	public static final ModConfigSpec.DoubleValue LICENCE_RECEIVE_DAYS = B
		.comment("Délai (jours) entre deux licences acceptées par une même nation cliente. 0 = sans limite.")
		.defineInRange("licenceDelaiReceptionJours", 7.0, 0.0, 365.0);
	/**
	 * A nation must have held a technology for this many days before licensing it. At 2.0, a
	 * technology acquired one day ago cannot be licensed yet.
	 */
	public static final ModConfigSpec.DoubleValue LICENCE_HOLD_DAYS = B
		.comment("Une nation ne peut accorder une licence que sur une technologie acquise "
			+ "depuis au moins ce nombre de jours.")
		.defineInRange("licenceAncienneteJours", 2.0, 0.0, 365.0);
	/**
	 * The lower bound is 0.0001, as with FOCUS_SPEED. At 2.0, the T3 engraving described as 2
	 * hours takes 4.
	 */
	public static final ModConfigSpec.DoubleValue ENGRAVE_SPEED = B
		.comment("Multiplicateur de durée de gravure des puces (1.0 : T1 10 min, T2 45 min, T3 2 h).")
		.defineInRange("multiplicateurDureeGravure", 1.0, 0.0001, 100.0);

	/**
	 * Counts regular contracts, active or pending, per nation. A value of 0 allows no regular
	 * contracts beyond focus and research bonuses.
	 */
	public static final ModConfigSpec.IntValue CONTRACTS_MAX = B
		.comment("Contrats réguliers actifs ou en attente par nation (bonus de focus et de recherche en plus).")
		.defineInRange("contratsMax", 4, 0, 100);
	/**
	 * 1728 is 27 stacks of 64, which is one chest-sized wagon at the default WAGON_SLOTS.
	 */
	public static final ModConfigSpec.IntValue CONTRACT_MAX_QTY = B
		.comment("Quantité maximale d'objets par livraison.")
		.defineInRange("quantiteMaxContrat", 1728, 1, 1_000_000);
	/**
	 * A contract with the default 24-hour period delivers once per real day. The lower bound is
	 * 0.001 hours, about 3.6 seconds.
	 */
	public static final ModConfigSpec.DoubleValue DELIVERY_PERIOD_HOURS = B
		.comment("Temps entre deux livraisons d'un contrat régulier, en heures réelles.")
		.defineInRange("periodeLivraisonHeures", 24.0, 0.001, 720.0);
	/**
	 * At 300 blocks per minute, a 6000-block rail trip takes 20 minutes.
	 */
	public static final ModConfigSpec.IntValue TRAIN_SPEED = B
		.comment("Vitesse des convois ferroviaires virtuels, en blocs par minute réelle (en attendant les vrais trains).")
		.defineInRange("vitesseTrain", 300, 1, 100_000);
	/**
	 * The same 6000 blocks by sea take 30 minutes at 200 blocks per minute. MIN_TRANSIT_MIN still
	 * applies to very short trips.
	 */
	public static final ModConfigSpec.IntValue BOAT_SPEED = B
		.comment("Vitesse des convois maritimes (entre deux Entrepôts portuaires), en blocs par minute réelle.")
		.defineInRange("vitesseBateau", 200, 1, 100_000);
	/**
	 * Floor for any convoy trip. A 200-block rail trip would take 0.67 minute at the default speed
	 * but is raised to 2.
	 */
	public static final ModConfigSpec.IntValue MIN_TRANSIT_MIN = B
		.comment("Durée minimale d'un trajet de convoi, en minutes.")
		.defineInRange("trajetMinimumMinutes", 2, 0, 10_000);
	public static final ModConfigSpec.IntValue ARMS_QUOTA = B
		.comment("Inutilisé depuis la 0.7.17 : plus de quota d'export d'armes.")
		.defineInRange("quotaExportArmes", 30, 0, 100);
	/**
	 * Namespaces, not full ids: every item under these mod ids counts as a weapon. Read through
	 * weaponNamespaces().
	 */
	public static final ModConfigSpec.ConfigValue<List<? extends String>> WEAPON_NAMESPACES = B
		.comment("Mods dont tous les objets comptent comme des armes (quota d'export, revente interdite).")
		.defineListAllowEmpty("modsArmes", List.of("tacz", "superbwarfare", "sbw"), () -> "", o -> o instanceof String);
	/**
	 * With WAGON_SLOTS, a default train carries 6 × 27 = 162 slots.
	 */
	public static final ModConfigSpec.IntValue WAGONS = B
		.comment("Wagons du train de fret (sans mod de trains) : nombre de wagons à quai.")
		.defineInRange("wagonsParTrain", 6, 1, 32);
	/**
	 * With WAGON_SLOTS, a default cargo ship carries 8 × 27 = 216 slots.
	 */
	public static final ModConfigSpec.IntValue HOLDS = B
		.comment("Cales d'un cargo (Entrepôt portuaire).")
		.defineInRange("calesParCargo", 8, 1, 32);
	/**
	 * The upper bound of 108 equals four chests of 27.
	 */
	public static final ModConfigSpec.IntValue WAGON_SLOTS = B
		.comment("Emplacements par wagon ou par cale (27 = un wagon-coffre).")
		.defineInRange("emplacementsParWagon", 27, 1, 108);
	/**
	 * Given two comment strings, so the file shows two comment lines. Unlike MAP, this define has
	 * no validator, so the spec accepts any string here, and interpreting values other than TOUS,
	 * NATION or PERSONNE is left to readers of the option.
	 */
	public static final ModConfigSpec.ConfigValue<String> FREIGHT_ACCESS = B
		.comment("Qui peut ouvrir un wagon ou une cale chargée (transporteurs physiques) : TOUS (piraterie libre),",
			"NATION (membres de la nation expéditrice ; les administrateurs toujours), PERSONNE (administrateurs seulement).")
		.define("ouvertureCargaison", "NATION");
	/**
	 * Display time for a lost run. A value of 0 does not show it at all.
	 */
	public static final ModConfigSpec.IntValue LOST_SHOW_MIN = B
		.comment("Durée d'affichage d'une tournée perdue (« ⚠ coulé (x, z) ») dans les Convois et au quai, "
			+ "en minutes.")
		.defineInRange("tourneePerdueAffichageMinutes", 60, 0, 1440);
	/**
	 * Capped at 16 stops. Beyond 8, the description says the stop order is only approximate.
	 */
	public static final ModConfigSpec.IntValue STOPS_MAX = B
		.comment("Nombre maximal de gares clientes desservies par une tournée (au-delà de 8, ordre approché).")
		.defineInRange("arretsMaxParTournee", 8, 1, 16);
	/**
	 * A train at a client station with the default 5 minutes spends that long unloading gradually.
	 * The range is from 0.1 to 60 minutes.
	 */
	public static final ModConfigSpec.DoubleValue DWELL_MINUTES = B
		.comment("Temps d'arrêt à chaque gare cliente, pendant lequel le train se décharge progressivement (minutes).")
		.defineInRange("arretMinutes", 5.0, 0.1, 60.0);
	/**
	 * Each compartment holds 54 slots, so the default 8 compartments link 432 slots to one
	 * warehouse. A value of 0 allows no container link.
	 */
	public static final ModConfigSpec.IntValue CONTAINER_SLOTS_MAX = B
		.comment("Nombre maximal de compartiments de conteneur (54 emplacements chacun, 2 par conteneur) "
			+ "reliés à un Entrepôt.")
		.defineInRange("compartimentsMaxParEntrepot", 8, 0, 64);
	/**
	 * Both sender and receiver gain this. Ten delivered stacks give each side 10 × 0.25 = 2.5 PP.
	 */
	public static final ModConfigSpec.DoubleValue TRADE_PP_PER_STACK = B
		.comment("PP gagnée par l'expéditeur ET le destinataire pour chaque emplacement (pile) livré par train ou cargo.")
		.defineInRange("ppCommerceParPile", 0.25, 0.0, 100.0);
	/**
	 * Floor per arrived delivery. A single-stack delivery earns 1.0 PP rather than 0.25.
	 */
	public static final ModConfigSpec.DoubleValue TRADE_PP_MIN = B
		.comment("PP minimum par livraison arrivée (même petite).")
		.defineInRange("ppCommerceMinParLivraison", 1.0, 0.0, 100.0);
	/**
	 * Rolling 24-hour cap per partner. At 10 PP, the 2.5 PP deliveries above stop paying after
	 * four with the same partner that day.
	 */
	public static final ModConfigSpec.DoubleValue TRADE_PP_PAIR_DAY = B
		.comment("Plafond de PP gagnée avec un même partenaire sur 24 h glissantes (pousse à commercer avec plusieurs nations).")
		.defineInRange("ppCommercePlafondPartenaire", 10.0, 0.0, 10000.0);
	/**
	 * Total rolling cap. With the 10 PP per-partner cap, reaching 30 PP needs at least three
	 * partners.
	 */
	public static final ModConfigSpec.DoubleValue TRADE_PP_DAY = B
		.comment("Plafond total de PP gagnée par le commerce sur 24 h glissantes.")
		.defineInRange("ppCommercePlafondJour", 30.0, 0.0, 10000.0);

	/**
	 * Starting treasury for a new nation. The upper bound of 10^12 is written as a double literal.
	 */
	public static final ModConfigSpec.DoubleValue MONEY_START = B
		.comment("Trésor de départ d'une nation à sa fondation (pax).")
		.defineInRange("tresorDepartPax", 25_000.0, 0.0, 1_000_000_000_000.0);
	/**
	 * Summing the listed hourly rates for a nation with its capital, 4 origin states, 2 foreign
	 * states and 3 active citizens gives 2500 + 1600 + 500 + 900 = 5500 pax per hour. That figure
	 * comes before fiscal policy and before UPKEEP_FOREIGN.
	 */
	public static final ModConfigSpec.DoubleValue TAX_CAPITAL = B
		.comment("Impôts par heure de l'État-capitale (pax), avant la politique fiscale.")
		.defineInRange("impotCapitalePaxH", 2_500.0, 0.0, 1_000_000_000.0);
	/**
	 * Per home-country state, excluding the capital, which has its own rate above.
	 */
	public static final ModConfigSpec.DoubleValue TAX_ORIGIN = B
		.comment("Impôts par heure de chaque État du pays d'origine (pax).")
		.defineInRange("impotEtatOriginePaxH", 400.0, 0.0, 1_000_000_000.0);
	/**
	 * Foreign states also pay UPKEEP_FOREIGN. At the defaults, each nets 250 − 100 = 150 pax per
	 * hour, reading the two rates as simple subtraction.
	 */
	public static final ModConfigSpec.DoubleValue TAX_FOREIGN = B
		.comment("Impôts par heure de chaque État étranger (pax).")
		.defineInRange("impotEtatEtrangerPaxH", 250.0, 0.0, 1_000_000_000.0);
	/**
	 * A citizen counts as active only if they played in the last 24 hours.
	 */
	public static final ModConfigSpec.DoubleValue TAX_CITIZEN = B
		.comment("Impôts par heure de chaque citoyen actif (venu jouer dans les dernières 24 h) (pax).")
		.defineInRange("impotCitoyenActifPaxH", 300.0, 0.0, 1_000_000_000.0);
	/**
	 * Applied per PP earned by a delivery, for both sender and receiver. The 2.5 PP delivery above
	 * adds 2.5 × 200 = 500 pax to each treasury.
	 */
	public static final ModConfigSpec.DoubleValue CUSTOMS_PER_PP = B
		.comment("Droits de douane : pax versés au trésor par point de PP gagné par une livraison "
			+ "(expéditeur et destinataire).")
		.defineInRange("douanePaxParPp", 200.0, 0.0, 1_000_000_000.0);
	/**
	 * Percent of the debt added each hour while the treasury is negative. A debt of 100,000 pax
	 * grows by 500 in the first hour at 0.5 %.
	 */
	public static final ModConfigSpec.DoubleValue DEBT_INTEREST = B
		.comment("Intérêts de la dette : % du montant dû ajouté chaque heure quand le trésor est négatif.")
		.defineInRange("interetDettePctHeure", 0.5, 0.0, 100.0);
	/**
	 * Charged per foreign state per hour. It offsets part of TAX_FOREIGN.
	 */
	public static final ModConfigSpec.DoubleValue UPKEEP_FOREIGN = B
		.comment("Entretien par heure de chaque État étranger : garnison, administration (pax).")
		.defineInRange("entretienEtatEtrangerPaxHV2", 100.0, 0.0, 1_000_000_000.0);
	/**
	 * Charged per weapon or military vehicle kept in the nation's warehouses. At 2 pax, 50 stored
	 * rifles cost 100 pax per hour.
	 */
	public static final ModConfigSpec.DoubleValue UPKEEP_WEAPON = B
		.comment("Entretien par heure de chaque arme ou véhicule militaire stocké dans les Entrepôts "
			+ "de la nation (pax).")
		.defineInRange("entretienArmePaxHV2", 2.0, 0.0, 1_000_000_000.0);
	/**
	 * At 50 pax, a nation at the default CALC_MAX of 8 Calculators pays 400 pax per hour.
	 */
	public static final ModConfigSpec.DoubleValue UPKEEP_CALCULATOR = B
		.comment("Entretien par heure de chaque Calculateur posé par la nation (pax).")
		.defineInRange("entretienCalculateurPaxH", 50.0, 0.0, 1_000_000_000.0);
	/**
	 * Percent per hour of purchase price. At 0.035 %, a 120,000-pax vehicle costs 42 pax per hour.
	 * The 0.05 % figure in the description equals price ÷ 2000.
	 */
	public static final ModConfigSpec.DoubleValue UPKEEP_VEHICLE_PCT = B
		.comment("Entretien par heure d'un véhicule militaire ou d'un navire de guerre sorti dans le monde, "
			+ "en % de son prix d'achat (0,05 = prix ÷ 2 000). Payé par le trésor de la nation qui l'a "
			+ "assemblé, jusqu'à sa destruction.")
		.defineInRange("entretienVehiculePctHeure", 0.035, 0.0, 100.0);
	/**
	 * Exact entity ids exempt from upkeep. Civilian-category vehicles are exempt as well, per the
	 * description.
	 */
	public static final ModConfigSpec.ConfigValue<List<? extends String>> UPKEEP_FREE_VEHICLES = B
		.comment("Véhicules civils sans entretien (identifiants d'entités). Les véhicules de catégorie "
			+ "« civilian » n'en paient pas non plus.")
		.defineListAllowEmpty("vehiculesSansEntretien", List.of(
			"superbwarfare:sodayo_pick_up", "superbwarfare:truck",
			"superbwarfare:tiny_speedboat", "superbwarfare:speedboat",
			"paxnaval:peniche", "paxnaval:cargo_ship",
			"ultimaratio:renault_kerax", "paxnaval:ferry", "paxnaval:tanker"), () -> "", o -> o instanceof String);

	// ─── Bourse (offres publiques) ──────────────────────────────────────────
	public static final ModConfigSpec.IntValue OFFER_DAYS = B
		.comment("Bourse : nombre de jours avant qu'une offre publique non prise expire.")
		.defineInRange("bourseDureeOffreJours", 3, 1, 60);
	/**
	 * With OFFER_DAYS, each nation has at most 5 public offers, each expiring after 3 days at the
	 * defaults.
	 */
	public static final ModConfigSpec.IntValue OFFERS_MAX = B
		.comment("Bourse : nombre maximal d'offres publiques en cours par nation.")
		.defineInRange("bourseOffresMax", 5, 1, 100);
	/**
	 * Capped at 1.0, so debt never speeds up PP gain. At 0.0, a nation in debt gains none.
	 */
	public static final ModConfigSpec.DoubleValue DEBT_PP_FACTOR = B
		.comment("En dette (trésor négatif), le gain de puissance politique par heure est multiplié par ce facteur.")
		.defineInRange("detteFacteurPp", 0.5, 0.0, 1.0);
	/**
	 * Per-delivery price cap for deals paid in pax.
	 */
	public static final ModConfigSpec.IntValue MONEY_MAX_PRICE = B
		.comment("Prix maximal d'un accord payé en pax (par livraison).")
		.defineInRange("prixMaxEcus", 1_000_000, 1, 1_000_000_000);

	/**
	 * Base count, plus one per whole STATES_PER_WAREHOUSE states per the description. At the
	 * defaults, 9 states would allow 2 + 2 = 4, assuming only whole tranches count.
	 */
	public static final ModConfigSpec.IntValue WAREHOUSES_BASE = B
		.comment("Entrepôts nationaux (gare + port) autorisés de base, quelle que soit la taille de la nation.")
		.defineInRange("entrepotsDeBase", 2, 1, 1000);
	/**
	 * The lower bound of 1 keeps the tranche size from being zero.
	 */
	public static final ModConfigSpec.IntValue STATES_PER_WAREHOUSE = B
		.comment("Un Entrepôt de plus par tranche de ce nombre d'États.")
		.defineInRange("etatsParEntrepot", 4, 1, 1000);

	/**
	 * One per STATES_PER_DEPOT claimed states, with DEPOTS_MIN as the floor. At 10 states per
	 * depot, a nation with 25 states gets 2, assuming whole tranches, and a 3-state nation still
	 * gets 1.
	 */
	public static final ModConfigSpec.IntValue STATES_PER_DEPOT = B
		.comment("Entrepôts nationaux (stockage, Marché mondial) : un par tranche de ce nombre d'États revendiqués.")
		.defineInRange("etatsParEntrepotNational", 10, 1, 1000);
	/**
	 * A value of 0 lets a nation with fewer than STATES_PER_DEPOT states have none.
	 */
	public static final ModConfigSpec.IntValue DEPOTS_MIN = B
		.comment("Entrepôts nationaux autorisés au minimum, même avec peu d'États.")
		.defineInRange("entrepotsNationauxMin", 1, 0, 1000);

	/**
	 * Paid from government aid, not the treasury, as are the minister, deputy and base citizen
	 * rates below.
	 */
	public static final ModConfigSpec.IntValue SALARY_CHIEF = B
		.comment("Salaire du chef, par heure de jeu (pax, versé par l'aide gouvernementale : ne coûte "
			+ "rien au trésor).")
		.defineInRange("salaireChefHeure", 1500, 0, 1_000_000);
	/**
	 * Equal to SALARY_CHIEF at the defaults.
	 */
	public static final ModConfigSpec.IntValue SALARY_MINISTER = B
		.comment("Salaire d'un ministre, par heure de jeu (pax, aide gouvernementale).")
		.defineInRange("salaireMinistreHeure", 1500, 0, 1_000_000);
	/**
	 * Equal to SALARY_CHIEF at the defaults.
	 */
	public static final ModConfigSpec.IntValue SALARY_DEPUTY = B
		.comment("Salaire d'un député (Parlement), par heure de jeu (pax, aide gouvernementale).")
		.defineInRange("salaireDeputeHeure", 1500, 0, 1_000_000);
	/**
	 * The base citizen rate is covered by aid. If a nation decrees 800 pax, the treasury pays the
	 * 300 above this 500 base.
	 */
	public static final ModConfigSpec.IntValue CITIZEN_AID = B
		.comment("Salaire de base d'un citoyen, par heure de jeu (pax, aide gouvernementale). Au-delà, "
			+ "le surplus décrété par la nation est payé par son trésor.")
		.defineInRange("aideCitoyenHeure", 500, 0, 1_000_000);
	/**
	 * Upper bound on the rate a nation may decree. At 5000, the treasury could owe up to 4500 per
	 * citizen-hour above the 500 base.
	 */
	public static final ModConfigSpec.IntValue MIN_WAGE_MAX = B
		.comment("Salaire des citoyens maximal qu'une nation peut décréter (pax par heure).")
		.defineInRange("salaireCitoyenMaxHeure", 5000, 0, 1_000_000);
	/**
	 * The range runs from 1 minute to 10,080 minutes, one week. Only players online during the
	 * period are paid.
	 */
	public static final ModConfigSpec.IntValue PAY_PERIOD_MIN = B
		.comment("Période de paie (minutes). Seuls les joueurs connectés pendant la période sont payés.")
		.defineInRange("periodePaieMinutes", 60, 1, 10080);
	/**
	 * A whole-percent cap from 0 to 100 on the income tax a nation may decree.
	 */
	public static final ModConfigSpec.IntValue INCOME_TAX_MAX = B
		.comment("Impôt sur le revenu maximal qu'une nation peut décréter (%).")
		.defineInRange("impotRevenuMax", 30, 0, 100);
	/**
	 * Applies to every buy-back price. At 0.0, the world market pays nothing.
	 */
	public static final ModConfigSpec.DoubleValue MARKET_PRICE_MULT = B
		.comment("Marché mondial : multiplicateur de tous les prix de rachat.")
		.defineInRange("prixMarcheMondialMultiplicateur", 1.0, 0.0, 1000.0);
	/**
	 * When false, players can only sell to the world market, not buy from it.
	 */
	public static final ModConfigSpec.BooleanValue MARKET_BUY = B
		.comment("Marché mondial : les joueurs peuvent aussi y acheter des produits courants (nourriture, bois, "
			+ "matériaux, teintures…) avec leur compte personnel. L'argent dépensé sort de l'économie.")
		.define("marcheMondialAchat", true);
	/**
	 * Separate from MARKET_PRICE_MULT, so buying and selling can be tuned apart.
	 */
	public static final ModConfigSpec.DoubleValue MARKET_BUY_MULT = B
		.comment("Marché mondial : multiplicateur de tous les prix d'achat.")
		.defineInRange("prixAchatMondialMultiplicateur", 1.0, 0.0, 1000.0);
	/**
	 * With the default 24-hour duration, the bonus is active one day in three at most.
	 */
	public static final ModConfigSpec.IntValue FLEET_COOLDOWN_H = B
		.comment("Décision « Flotte marchande » : délai (heures) entre deux activations du bonus.")
		.defineInRange("flotteDelaiHeures", 72, 1, 10000);
	/**
	 * Length of the sea customs bonus in hours.
	 */
	public static final ModConfigSpec.IntValue FLEET_DURATION_H = B
		.comment("Décision « Flotte marchande » : durée (heures) du bonus de douane maritime.")
		.defineInRange("flotteDureeHeures", 24, 1, 10000);
	/**
	 * A percent bonus on sea customs. At 30 %, customs of 500 pax on a boat delivery become 650,
	 * assuming a plain percentage.
	 */
	public static final ModConfigSpec.IntValue FLEET_BONUS_PCT = B
		.comment("Décision « Flotte marchande » : bonus (%) sur la douane des livraisons par bateau.")
		.defineInRange("flotteBonusDouanePct", 30, 0, 1000);
	/**
	 * Paid together with FLEET_COST_PAX for each activation.
	 */
	public static final ModConfigSpec.IntValue FLEET_COST_PP = B
		.comment("Décision « Flotte marchande » : coût en PP.")
		.defineInRange("flotteCoutPp", 20, 0, 10000);
	/**
	 * Paid from the treasury for each activation.
	 */
	public static final ModConfigSpec.IntValue FLEET_COST_PAX = B
		.comment("Décision « Flotte marchande » : coût en pax (trésor).")
		.defineInRange("flotteCoutPax", 10000, 0, 1_000_000_000);
	/**
	 * Paid to the buyer's nation when the buyer pays from a personal account. At 20 %, a
	 * 50,000-pax purchase sends 10,000 to the treasury.
	 */
	public static final ModConfigSpec.IntValue CAR_VAT_PCT = B
		.comment("Concession automobile : part du prix (%) versée au trésor de la nation de l'acheteur "
			+ "quand il paie avec son compte (TVA).")
		.defineInRange("tvaConcessionPct", 20, 0, 100);
	/**
	 * Scales every catalogue price, separately from VEHICLE_PRICE_MULT.
	 */
	public static final ModConfigSpec.DoubleValue CAR_PRICE_MULT = B
		.comment("Concession automobile : multiplicateur appliqué à tous les prix du catalogue.")
		.defineInRange("prixConcessionMultiplicateur", 1.0, 0.0, 1000.0);
	/**
	 * Pair with ECONOMY_DECREE_COOLDOWN_H: a decree costs 15 PP and the next one waits 12 hours at
	 * the defaults.
	 */
	public static final ModConfigSpec.IntValue ECONOMY_DECREE_COST = B
		.comment("Coût en PP d'un décret Salaires et impôts.")
		.defineInRange("coutDecretEconomie", 15, 0, 1000);
	/**
	 * A value of 0 removes the wait between decrees.
	 */
	public static final ModConfigSpec.IntValue ECONOMY_DECREE_COOLDOWN_H = B
		.comment("Délai (heures) entre deux décrets Salaires et impôts.")
		.defineInRange("delaiDecretEconomieHeures", 12, 0, 1000);

	/**
	 * Percent rise per home state already owned. If the rise is linear, owning 49 states makes the
	 * 50th cost about 1 + 49 × 0.02 = 1.98 times the base, which the description rounds to 2×.
	 */
	public static final ModConfigSpec.DoubleValue CLAIM_ORIGIN_STEP = B
		.comment("Hausse du coût (%) de chaque État historique supplémentaire, par État historique déjà possédé "
			+ "(2 = le 50e coûte 2× le prix de base).")
		.defineInRange("hausseParEtatHistorique", 2.0, 0.0, 100.0);
	/**
	 * The lower bound of 1.0 keeps the multiplier from lowering the cost. With the default 2 %
	 * step, the ×3 cap is reached at about 100 home states owned.
	 */
	public static final ModConfigSpec.DoubleValue CLAIM_ORIGIN_MAX_MULT = B
		.comment("Multiplicateur maximal du coût d'un État historique (la hausse s'arrête là).")
		.defineInRange("multiplicateurHistoriqueMax", 3.0, 1.0, 100.0);
	/**
	 * Member threshold for the parliamentarism focus.
	 */
	public static final ModConfigSpec.IntValue PARLIAMENT_MIN_MEMBERS = B
		.comment("Joueurs minimum dans la nation pour prendre le focus Parlementarisme.")
		.defineInRange("parlementJoueursMin", 5, 1, 1000);
	/**
	 * Added to PP_PER_HOUR while the parliament sits. At the defaults, a democracy gains 3 + 2 = 5
	 * PP per hour.
	 */
	public static final ModConfigSpec.DoubleValue PARLIAMENT_PP = B
		.comment("Puissance politique par heure en plus tant que le Parlement siège (démocratie).")
		.defineInRange("parlementPpParHeure", 2.0, 0.0, 1000.0);
	/**
	 * Election length, from 0.01 to 720 hours.
	 */
	public static final ModConfigSpec.DoubleValue ELECTION_HOURS = B
		.comment("Durée d'une élection parlementaire (heures).")
		.defineInRange("electionHeures", 24.0, 0.01, 720.0);
	/**
	 * Counted from the end of one election to the next call. A value of 0 allows an immediate new
	 * election.
	 */
	public static final ModConfigSpec.DoubleValue ELECTION_COOLDOWN_HOURS = B
		.comment("Délai minimum entre la fin d'une élection et la convocation de la suivante (heures).")
		.defineInRange("electionDelaiHeures", 24.0, 0.0, 720.0);
	/**
	 * PP cost of dissolving the parliament.
	 */
	public static final ModConfigSpec.IntValue DISSOLUTION_PP = B
		.comment("Coût en puissance politique d'une dissolution du Parlement.")
		.defineInRange("dissolutionCoutPp", 30, 0, 10000);
	/**
	 * Minimum hours between two dissolutions.
	 */
	public static final ModConfigSpec.DoubleValue DISSOLUTION_COOLDOWN_HOURS = B
		.comment("Délai minimum entre deux dissolutions (heures).")
		.defineInRange("dissolutionDelaiHeures", 72.0, 0.0, 2000.0);
	/**
	 * With no vote running, the leading choice starts after this many minutes. A value of 0 starts
	 * it at once, and an absolute majority always starts it immediately.
	 */
	public static final ModConfigSpec.DoubleValue VOTE_DELAY_MINUTES = B
		.comment("Quand rien n'est en cours, le choix arrivé en tête est lancé après ce délai sans nouveau vote "
			+ "(minutes). Une majorité absolue le lance tout de suite.")
		.defineInRange("delaiScrutinMinutes", 10.0, 0.0, 1440.0);

	/**
	 * Entries use "id[components]*quantity". "minecraft:bread*8" gives 8 bread, and an entry
	 * without "*n", like the first, gives no explicit count. Order matters because the first entry
	 * must be the bolt-action rifle. The two comment strings become two file comment lines. Read
	 * through kitItems().
	 */
	public static final ModConfigSpec.ConfigValue<List<? extends String>> KIT_ITEMS = B
		.comment("Kit de mobilisation donné à chaque membre (format : id[composants]*quantité). Les objets "
			+ "du kit disparaissent à la mort.",
			"Le premier doit être le fusil à verrou (TaCZ par défaut). Adaptez les identifiants à votre pack d'armes.")
		.defineListAllowEmpty("kitMobilisation",
			List.of("tacz:modern_kinetic_gun[minecraft:custom_data={GunId:\"tacz:m700\",GunFireMode:\"SEMI\",GunCurrentAmmoCount:5,HasBulletInBarrel:1b}]",
				"tacz:ammo[minecraft:custom_data={AmmoId:\"tacz:308\"}]*30",
				"minecraft:bread*8"), () -> "", o -> o instanceof String);
	/**
	 * Any id here that also appears in ALWAYS_ALLOWED is dropped by bannedItems(), so listing
	 * "minecraft:bow" would have no effect. Entries are only checked for being Strings.
	 */
	public static final ModConfigSpec.ConfigValue<List<? extends String>> BANNED_ITEMS = B
		.comment("Objets interdits (non RP) : retirés des inventaires des joueurs (hors créatif) toutes les 10 s. "
			+ "Leurs recettes vanilla sont désactivées par le mod.")
		.defineListAllowEmpty("objetsInterdits", List.of(
			// épées
			"minecraft:wooden_sword", "minecraft:stone_sword", "minecraft:iron_sword",
			"minecraft:golden_sword", "minecraft:diamond_sword", "minecraft:netherite_sword",
			// autres armes de Minecraft
			"minecraft:crossbow", "minecraft:trident", "minecraft:mace", "minecraft:spectral_arrow",
			"minecraft:tipped_arrow",
			// armures (sauf le cuir)
			"minecraft:chainmail_helmet", "minecraft:chainmail_chestplate", "minecraft:chainmail_leggings",
			"minecraft:chainmail_boots", "minecraft:iron_helmet", "minecraft:iron_chestplate",
			"minecraft:iron_leggings", "minecraft:iron_boots", "minecraft:golden_helmet",
			"minecraft:golden_chestplate", "minecraft:golden_leggings", "minecraft:golden_boots",
			"minecraft:diamond_helmet", "minecraft:diamond_chestplate", "minecraft:diamond_leggings",
			"minecraft:diamond_boots", "minecraft:netherite_helmet", "minecraft:netherite_chestplate",
			"minecraft:netherite_leggings", "minecraft:netherite_boots",
			// enchantements et expérience
			"minecraft:enchanting_table", "minecraft:enchanted_book", "minecraft:experience_bottle",
			// établi de véhicules et armes TaCZ
			"mts:mts.vehiclebench",
			"tacz:gun/deagle_golden", "tacz:gun/timeless50", "tacz:gun/lonetrail",
			// objets hors RP (vanilla et autres mods)
			"minecraft:totem_of_undying", "minecraft:elytra", "minecraft:ender_pearl",
			"minecraft:enchanted_golden_apple",
			"minecraft:shield", "minecraft:leather_horse_armor", "minecraft:iron_horse_armor",
			"minecraft:golden_horse_armor", "minecraft:diamond_horse_armor",
			"superbwarfare:bocek", "superbwarfare:ql_1031",
			"superbwarfare:secondary_cataclysm", "superbwarfare:super_star_shooter", "superbwarfare:trachelium",
			"superbwarfare:cupid_arrow"
		), () -> "", o -> o instanceof String);
	/**
	 * Covers same-nation members and allies. Neutral and enemy players still damage each other.
	 */
	public static final ModConfigSpec.BooleanValue NO_FRIENDLY_FIRE = B
		.comment("Pas de dégâts entre joueurs d'une même nation ni entre alliés (armes, explosifs, véhicules). "
			+ "Les neutres et ennemis se blessent normalement.")
		.define("protectionAllies", true);
	/**
	 * Covers vehicles of the player's nation and allies, coalitions included.
	 */
	public static final ModConfigSpec.BooleanValue SBW_FRIENDS = B
		.comment("Superb Warfare : un joueur ne peut pas abîmer les véhicules de sa nation ni ceux de ses alliés "
			+ "(coalitions comprises). Les radars, missiles, tourelles et l'IFF suivent la diplomatie "
			+ "grâce au mod Pax IFF.")
		.define("sbwAmisNations", true);
	/**
	 * Access depends on diplomatic status: allies may drive, neutrals may only ride as passengers,
	 * and enemies may not board.
	 */
	public static final ModConfigSpec.BooleanValue VEHICLE_DIPLOMACY = B
		.comment("Véhicules et diplomatie : un véhicule appartient à sa nation ; ses alliés le conduisent, "
			+ "les neutres n'y montent qu'en passager, les ennemis (guerre, rivaux) pas du tout.")
		.define("vehiculesDiplomatie", true);
	/**
	 * Counted in game time while the server runs. A value of 0 means vehicles never become
	 * stealable. The maximum of 100,000 minutes is about 69 days.
	 */
	public static final ModConfigSpec.IntValue VEHICLE_ABANDON_MIN = B
		.comment("Véhicule abandonné : sans personne à bord depuis ce nombre de minutes (temps de jeu, "
			+ "serveur allumé), il devient volable : il reste à sa nation, qui paie son entretien, "
			+ "jusqu'à ce qu'un conducteur d'une autre nation l'emporte (entretien compris). 0 = jamais.")
		.defineInRange("vehiculesAbandonMinutes", 30, 0, 100000);
	/**
	 * "mod:*" covers a whole namespace, so "paxnaval:*" protects every entity of that mod.
	 */
	public static final ModConfigSpec.ConfigValue<List<? extends String>> PROTECTED_BOATS = B
		.comment("Bateaux protégés : jamais volables (même abandonnés), et les alliés n'y montent qu'en passager. "
			+ "« mod:* » = tout un mod.")
		.defineListAllowEmpty("bateauxProteges",
			List.of("paxnaval:*", "superbwarfare:speedboat", "superbwarfare:tiny_speedboat"),
			() -> "", o -> o instanceof String);
	/**
	 * Percent of the puppet's taxes sent each hour. A puppet collecting 4000 pax per hour pays 600
	 * to its overlord at 15 %.
	 */
	public static final ModConfigSpec.IntValue PUPPET_TRIBUTE_PCT = B
		.comment("Fantoche : part (%) de ses impôts versée chaque heure au trésor de son suzerain.")
		.defineInRange("fantocheTributPct", 15, 0, 100);
	/**
	 * Counts animals on a nation's territory, excluding horses, donkeys, mules and tamed animals,
	 * which BREED_MAX_HORSES and the description handle apart. A value of 0 removes the cap.
	 */
	public static final ModConfigSpec.IntValue BREED_MAX_NATION = B
		.comment("Élevage : animaux au plus sur le territoire d'une nation (chevaux, ânes, mulets et "
			+ "animaux apprivoisés à part). Au-delà, pas de naissance. 0 = sans limite.")
		.defineInRange("elevageMaxNation", 100, 0, 100000);
	/**
	 * Applies everywhere, in 16 × 16 chunk columns of full height. A value of 0 removes the cap.
	 */
	public static final ModConfigSpec.IntValue BREED_MAX_CHUNK = B
		.comment("Élevage : animaux au plus dans un même chunk (16 × 16 blocs, toute la hauteur), partout. "
			+ "Évite les enclos entassés (naissances, œufs ; avec Pax Opti, les apparitions naturelles "
			+ "relèvent de lui). 0 = sans limite.")
		.defineInRange("elevageMaxParChunk", 16, 0, 100000);
	/**
	 * Separate cap for equines on a nation's territory. A value of 0 removes it.
	 */
	public static final ModConfigSpec.IntValue BREED_MAX_HORSES = B
		.comment("Élevage : chevaux, ânes et mulets au plus sur le territoire d'une nation. 0 = sans limite.")
		.defineInRange("elevageMaxChevaux", 50, 0, 100000);
	/**
	 * Counted per breeding player for animals outside every nation.
	 */
	public static final ModConfigSpec.IntValue BREED_MAX_WILD = B
		.comment("Élevage en zone libre (hors nations) : animaux au plus par joueur (ceux qu'il a fait "
			+ "naître et qui sont hors des nations).")
		.defineInRange("elevageMaxZoneLibre", 30, 0, 100000);
	/**
	 * Percent of natural spawns allowed. At 50, about half of natural wild spawns take place.
	 */
	public static final ModConfigSpec.IntValue WILD_SPAWN_PCT = B
		.comment("Animaux sauvages : part (%) des apparitions naturelles qui ont lieu (100 = normal). "
			+ "Ignoré si Pax Opti est installé (il gère les animaux sauvages).")
		.defineInRange("animauxSauvagesPct", 50, 0, 100);
	/**
	 * A spawn is refused if this many wild animals are already within simulation distance. A value
	 * of 0 removes the limit.
	 */
	public static final ModConfigSpec.IntValue WILD_MAX_AREA = B
		.comment("Animaux sauvages : pas d'apparition naturelle s'il y a déjà autant d'animaux sauvages "
			+ "(sans éleveur, hors nations) dans la distance de simulation du serveur autour du point "
			+ "d'apparition (0 = sans limite). Ignoré si Pax Opti est installé.")
		.defineInRange("animauxSauvagesMaxZone", 20, 0, 100000);
	/**
	 * Only natural spawns are blocked. Spawn eggs and commands still work, and MOB_ALLOW lists
	 * exceptions.
	 */
	public static final ModConfigSpec.BooleanValue BLOCK_MONSTERS = B
		.comment("Empêche l'apparition des monstres (zombies, squelettes, creepers, araignées, phantoms, "
			+ "endermen, pillards…) : serveur RP moderne. Œufs et commandes restent possibles.")
		.define("bloquerMonstres", true);
	/**
	 * Empty by default, so every monster is blocked while BLOCK_MONSTERS is true.
	 */
	public static final ModConfigSpec.ConfigValue<List<? extends String>> MOB_ALLOW = B
		.comment("Monstres autorisés malgré tout (identifiants d'entités).")
		.defineListAllowEmpty("monstresAutorises", List.of(), () -> "", o -> o instanceof String);
	/**
	 * Exact item ids whose recipes are all removed, whatever mod defines them.
	 */
	public static final ModConfigSpec.ConfigValue<List<? extends String>> RECIPE_BAN_ITEMS = B
		.comment("Objets dont toutes les recettes sont retirées (n'importe quel mod). Par défaut : les rails "
			+ "de Create (le serveur utilise le mod de trains Pax).")
		.defineListAllowEmpty("objetsSansRecette", List.of("create:track"), () -> "", o -> o instanceof String);
	/**
	 * Matched as a substring of item ids. "asphalt" removes recipes for every id containing that
	 * word, except in mods listed in RECIPE_BAN_KEEP_MODS.
	 */
	public static final ModConfigSpec.ConfigValue<List<? extends String>> RECIPE_BAN_WORDS = B
		.comment("Mots : les recettes de tout objet dont l'identifiant contient l'un d'eux sont retirées "
			+ "(ex. « asphalt » : tous les enrobés).")
		.defineListAllowEmpty("motsSansRecette", List.of("asphalt"), () -> "", o -> o instanceof String);
	/**
	 * Exempts only from RECIPE_BAN_WORDS, not from RECIPE_BAN_ITEMS.
	 */
	public static final ModConfigSpec.ConfigValue<List<? extends String>> RECIPE_BAN_KEEP_MODS = B
		.comment("Mods épargnés par motsSansRecette (ex. « paxrail » : l'enrobé du mod de trains Pax "
			+ "reste fabricable).")
		.defineListAllowEmpty("modsGardesSansRecette", List.of("paxrail"), () -> "", o -> o instanceof String);
	/**
	 * Entries use "entité=prix" in pax. By the descriptions of the next three options, an entity
	 * missing here falls back to its category price, then to VEHICLE_PRICE_DEFAULT, and every
	 * price is scaled by VEHICLE_PRICE_MULT.
	 */
	public static final ModConfigSpec.ConfigValue<List<? extends String>> VEHICLE_PRICES = B
		.comment("Prix d'achat (pax) des véhicules assemblés à la table d'assemblage (« entité=prix »). "
			+ "Chef et ministres : trésor ; citoyens : compte personnel.")
		.defineListAllowEmpty("prixVehicules", List.of(
			// terrestres
			"superbwarfare:sodayo_pick_up=6500", "superbwarfare:sodayo_pick_up_hmg=18000",
			"superbwarfare:sodayo_pick_up_rocket=22000", "superbwarfare:sodayo_pick_up_tow=22000",
			"superbwarfare:truck=9500", "superbwarfare:lav_150=36000", "superbwarfare:lav_25=48000",
			"superbwarfare:lav_ad=54000", "superbwarfare:bmp_2=60000", "superbwarfare:bradley=66000",
			"superbwarfare:yx_100=72000", "superbwarfare:fh_77bw=72000", "superbwarfare:plz_05=96000",
			"superbwarfare:t_90a=108000", "superbwarfare:ztz_99a=114000", "superbwarfare:m_1a_2=120000",
			// aériens
			"superbwarfare:tom_6=18000", "superbwarfare:kv_16=30000", "superbwarfare:ah_6=48000",
			"superbwarfare:ju_87=54000", "superbwarfare:mi_28=108000", "superbwarfare:a_10a=132000",
			"superbwarfare:ac_130h=180000",
			// armes statiques
			"superbwarfare:tow=10000", "superbwarfare:type_63=18000", "superbwarfare:mle_1934=30000",
			"superbwarfare:mk_42=36000", "superbwarfare:hpj_11=48000", "superbwarfare:bl_132=48000",
			// bateaux
			"superbwarfare:tiny_speedboat=4000", "superbwarfare:speedboat=8000",
			// navires (paxnaval)
			"paxnaval:interceptor=36000", "paxnaval:peniche=32000", "paxnaval:patrol_boat=72000",
			"paxnaval:lcu=84000", "paxnaval:cargo_ship=64000", "paxnaval:corvette=225000",
			"paxnaval:frigate=375000", "paxnaval:submarine=750000",
			// Ultima Ratio — terrestres
			"ultimaratio:renault_kerax=9500", "ultimaratio:serval=36000", "ultimaratio:serval_dsa=48000",
			"ultimaratio:vbmr=48000", "ultimaratio:vbmr_mepac=54000", "ultimaratio:leclerc_xlr=120000",
			"ultimaratio:leclerc_azur=126000", "ultimaratio:caesar=84000", "ultimaratio:thundart=96000",
			"ultimaratio:hades=144000", "ultimaratio:mamba_radar=36000", "ultimaratio:mamba=108000",
			"ultimaratio:samp_t_ng=120000",
			// Ultima Ratio — autres
			"ultimaratio:rafale_c=180000", "ultimaratio:vab_p=30000", "ultimaratio:serval_lad=42000",
			"ultimaratio:vsr700=60000", "ultimaratio:mq9_reaper=135000", "ultimaratio:as350=48000",
			"ultimaratio:tigre=108000",
			// paxnaval — autres navires
			"paxnaval:trawler=16000", "paxnaval:lhd=450000", "paxnaval:ferry=56000",
			"paxnaval:tanker=72000",
			// avion
			"superbwarfare:j_16=180000"), () -> "", o -> o instanceof String);
	/**
	 * Uses the keys land, aircraft, water, defense and civilian. The list is only checked for
	 * String entries.
	 */
	public static final ModConfigSpec.ConfigValue<List<? extends String>> VEHICLE_CATEGORY_PRICES = B
		.comment("Prix par catégorie pour les véhicules absents de prixVehicules (addons) : "
			+ "land, aircraft, water, defense, civilian.")
		.defineListAllowEmpty("prixVehiculesCategories",
			List.of("land=60000", "aircraft=84000", "water=60000", "defense=24000", "civilian=8000"),
			() -> "", o -> o instanceof String);
	/**
	 * Last fallback when neither an exact price nor a known category exists.
	 */
	public static final ModConfigSpec.IntValue VEHICLE_PRICE_DEFAULT = B
		.comment("Prix d'un véhicule sans prix ni catégorie connue.")
		.defineInRange("prixVehiculeDefaut", 32000, 0, 1_000_000_000);
	/**
	 * At 0.0, every vehicle is free. At 1.5, a 120,000-pax vehicle costs 180,000.
	 */
	public static final ModConfigSpec.DoubleValue VEHICLE_PRICE_MULT = B
		.comment("Multiplicateur appliqué à tous les prix de véhicules (0 = gratuits).")
		.defineInRange("prixVehiculesMultiplicateur", 1.0, 0.0, 1000.0);
	/**
	 * Wait in minutes between two capital teleports. A value of 0 removes it, and the maximum of
	 * 10,080 minutes is one week.
	 */
	public static final ModConfigSpec.IntValue TP_COOLDOWN_MIN = B
		.comment("/nation capitale : minutes à attendre entre deux téléportations (0 = aucune attente).")
		.defineInRange("capitaleRechargeMinutes", 30, 0, 10080);
	/**
	 * Warm-up in seconds. Moving or taking damage cancels the teleport.
	 */
	public static final ModConfigSpec.IntValue TP_WARMUP_S = B
		.comment("/nation capitale : secondes à rester immobile avant la téléportation "
			+ "(annulée si on bouge ou si on est blessé).")
		.defineInRange("capitaleDelaiSecondes", 5, 0, 120);
	/**
	 * Uses the same warm-up as the capital command, TP_WARMUP_S.
	 */
	public static final ModConfigSpec.BooleanValue CITY_TELEPORT = B
		.comment("/nation ville <nom> : téléportation vers une grande ville de la nation (capitale d'un pays "
			+ "dont elle possède la capitale, par exemple Varsovie pour une Allemagne qui a annexé la Pologne). "
			+ "Même délai immobile que /nation capitale.")
		.define("villeTeleportation", true);
	/**
	 * Tracked separately from TP_COOLDOWN_MIN, so a city teleport does not reset the capital
	 * timer.
	 */
	public static final ModConfigSpec.IntValue CITY_TP_COOLDOWN_MIN = B
		.comment("/nation ville : minutes à attendre entre deux téléportations vers une ville "
			+ "(0 = aucune attente). Compté à part de /nation capitale.")
		.defineInRange("villeRechargeMinutes", 10, 0, 10080);
	/**
	 * Its description covers both this minimum and ANIMAL_BONES_MAX. Both ranges are 0 to 16, and
	 * the spec does not require the minimum to be at most the maximum.
	 */
	public static final ModConfigSpec.IntValue ANIMAL_BONES_MIN = B
		.comment("Os lâchés par un animal adulte abattu (vache, cochon, mouton, poulet, cheval…) : "
			+ "minimum et maximum.")
		.defineInRange("osAnimauxMin", 0, 0, 16);
	/**
	 * Has no comment() call of its own, so the file shows no comment for this key.
	 */
	public static final ModConfigSpec.IntValue ANIMAL_BONES_MAX = B
		.defineInRange("osAnimauxMax", 2, 0, 16);
	/**
	 * When true, the vanilla daylight rule is turned off and the mod advances time itself, using
	 * DAY_MINUTES and NIGHT_MINUTES.
	 */
	public static final ModConfigSpec.BooleanValue DAY_CYCLE = B
		.comment("Cycle jour/nuit réglé par le mod (la règle doDaylightCycle est alors coupée et le mod "
			+ "avance l'heure lui-même). Faux : cycle vanilla (20 min).")
		.define("cycleJourNuitActif", true);
	/**
	 * Together with the night, the defaults give a full cycle of 50 + 10 = 60 real minutes,
	 * instead of vanilla's 20.
	 */
	public static final ModConfigSpec.IntValue DAY_MINUTES = B
		.comment("Durée du jour, aube et crépuscule compris (minutes réelles).")
		.defineInRange("jourMinutes", 50, 1, 1440);
	/**
	 * Night length in real minutes, from 1 to 1440.
	 */
	public static final ModConfigSpec.IntValue NIGHT_MINUTES = B
		.comment("Durée de la nuit (minutes réelles).")
		.defineInRange("nuitMinutes", 10, 1, 1440);
	/**
	 * Applies only when WEATHER is false. Admin /weather commands are unaffected.
	 */
	public static final ModConfigSpec.BooleanValue MILD_WEATHER = B
		.comment("Météo clémente (seulement si « meteoRegionale » est coupé) : moins de pluie, pluies plus "
			+ "courtes, orages rares. Les commandes /weather des admins ne sont pas touchées.")
		.define("meteoClemente", true);
	/**
	 * Percent chance that a rain the game schedules really happens. At 40, six in ten scheduled
	 * rains leave the sky clear.
	 */
	public static final ModConfigSpec.IntValue RAIN_CHANCE = B
		.comment("Chance (%) qu'une pluie prévue par le jeu ait vraiment lieu (sinon le ciel reste dégagé).")
		.defineInRange("pluieChancePct", 40, 0, 100);
	/**
	 * Cap in real minutes on one rain under the mild-weather rules.
	 */
	public static final ModConfigSpec.IntValue RAIN_MAX_MIN = B
		.comment("Durée maximale d'une pluie (minutes réelles).")
		.defineInRange("pluieDureeMaxMinutes", 8, 1, 120);
	/**
	 * Percent chance that a scheduled thunderstorm really happens, under mild weather.
	 */
	public static final ModConfigSpec.IntValue THUNDER_CHANCE = B
		.comment("Chance (%) qu'un orage prévu par le jeu ait vraiment lieu.")
		.defineInRange("orageChancePct", 10, 0, 100);
	/**
	 * Cap in real minutes on one thunderstorm under mild weather.
	 */
	public static final ModConfigSpec.IntValue THUNDER_MAX_MIN = B
		.comment("Durée maximale d'un orage (minutes réelles).")
		.defineInRange("orageDureeMaxMinutes", 3, 1, 60);
	/**
	 * Replaces both vanilla weather and MILD_WEATHER when true.
	 */
	public static final ModConfigSpec.BooleanValue WEATHER = B
		.comment("Météo régionale : chaque joueur voit le temps de l'endroit où il est (fronts d'ouest en est, "
			+ "climat réel de l'Europe, saisons). Remplace la météo vanilla et « meteoClemente ». "
			+ "« /weather rain » impose la pluie partout jusqu'à « /weather clear ».")
		.define("meteoRegionale", true);
	/**
	 * A year is four seasons, so the default 7 days per season gives a 28-day year.
	 */
	public static final ModConfigSpec.IntValue WEATHER_SEASON_DAYS = B
		.comment("Durée d'une saison (jours réels) ; une année = 4 saisons. "
			+ "« /meteo saison <printemps|ete|automne|hiver> » (op) change la saison en cours.")
		.defineInRange("meteoSaisonJours", 7, 1, 365);
	/**
	 * The view-distance reduction needs the mod on the client.
	 */
	public static final ModConfigSpec.BooleanValue WEATHER_VISIBILITY = B
		.comment("Brouillard, tempêtes de neige et de sable (et un peu l'orage) réduisent la distance de vue "
			+ "des joueurs (clients avec le mod).")
		.define("meteoVisibiliteReduite", true);
	/**
	 * At 45 minutes, a storm held over one spot turns into heavy rain afterwards. A value of 0
	 * removes the cap.
	 */
	public static final ModConfigSpec.IntValue WEATHER_STORM_MAX = B
		.comment("Durée maximale d'un orage au même endroit (minutes réelles) ; ensuite il reste de fortes "
			+ "pluies. 0 = sans limite.")
		.defineInRange("meteoOrageMaxMinutes", 45, 0, 600);
	/**
	 * Covers rain, heavy rain and storms but not snow. Once reached, the sky stays cloudy until
	 * the front passes. A value of 0 removes the cap.
	 */
	public static final ModConfigSpec.IntValue WEATHER_RAIN_MAX = B
		.comment("Durée maximale d'une pluie (pluie, fortes pluies ou orage) au même endroit (minutes réelles) ; "
			+ "ensuite le ciel reste nuageux jusqu'à la fin de la perturbation. La neige n'est pas limitée. "
			+ "0 = sans limite.")
		.defineInRange("meteoPluieMaxMinutes", 60, 0, 1440);
	/**
	 * Cap on consecutive bad weather at one spot. With WEATHER_BAD_PAUSE, the defaults allow at
	 * most 45 bad minutes followed by at least 135 clear minutes.
	 */
	public static final ModConfigSpec.IntValue WEATHER_BAD_MAX = B
		.comment("Mauvais temps (pluie, orage, neige, brouillard, tempêtes de neige ou de sable) : durée "
			+ "maximale d'affilée au même endroit (minutes réelles). 0 = sans limite.")
		.defineInRange("meteoGeneMaxMinutes", 45, 0, 1440);
	/**
	 * Minimum clear minutes at one spot before the next bad spell. The maximum is 10,080 minutes,
	 * one week.
	 */
	public static final ModConfigSpec.IntValue WEATHER_BAD_PAUSE = B
		.comment("Mauvais temps : temps minimal sans mauvais temps au même endroit avant le suivant "
			+ "(minutes réelles).")
		.defineInRange("meteoGenePauseMinutes", 135, 0, 10080);
	/**
	 * At 100, storms need heavy rain and at least 15 °C. At 150, they start from 12.5 °C with
	 * lighter rain. At 0, there are none.
	 */
	public static final ModConfigSpec.IntValue WEATHER_STORMS = B
		.comment("Fréquence des orages (%) : 100 = orages seulement par fortes pluies et au moins 15 °C ; "
			+ "150 = un peu plus (dès 12,5 °C, pluies moins fortes) ; 0 = aucun.")
		.defineInRange("meteoOragesPct", 150, 0, 400);
	/**
	 * Whether snow settles on the ground depends on the temperature at the block's altitude, so
	 * mountains gather more layers.
	 */
	public static final ModConfigSpec.BooleanValue WEATHER_SNOW = B
		.comment("Neige au sol et sur les toits là où il neige (selon la température à l'altitude du bloc), "
			+ "fonte au redoux. Plus de couches en montagne.")
		.define("meteoNeigeAuSol", true);
	/**
	 * Ice forms only on calm water. It never forms at sea or within 2 chunks of a coast.
	 */
	public static final ModConfigSpec.BooleanValue WEATHER_ICE = B
		.comment("Glace sur l'eau calme par grand froid (lacs, rivières), jamais en mer ni à moins de "
			+ "2 chunks des côtes ; dégel au redoux.")
		.define("meteoGlace", true);
	/**
	 * Columns checked per player per tick within 96 blocks. At 4, a server with 20 players checks
	 * 80 columns each tick.
	 */
	public static final ModConfigSpec.IntValue WEATHER_SNOW_COLUMNS = B
		.comment("Neige et glace : colonnes testées par joueur et par tick, dans un rayon de 96 blocs "
			+ "(plus = la neige se pose et fond plus vite, un peu plus de travail serveur).")
		.defineInRange("meteoNeigeColonnes", 4, 1, 64);
	/**
	 * Block ids where "*" is a wildcard on either side. "*rail*" matches any id containing "rail".
	 */
	public static final ModConfigSpec.ConfigValue<List<? extends String>> WEATHER_SNOW_EXCLUDE = B
		.comment("Blocs sur lesquels la neige ne se pose pas (identifiants, « * » = joker) : "
			+ "routes, rails, machines de Create…")
		.defineListAllowEmpty("meteoNeigeExclus",
			List.of("create:*", "*asphalt*", "*road*", "*rail*", "*track*"), () -> "", o -> o instanceof String);
	/**
	 * Lightning is visual only, except bolts drawn to a lightning rod within 128 blocks, which
	 * strike for real.
	 */
	public static final ModConfigSpec.BooleanValue WEATHER_LIGHTNING = B
		.comment("Éclairs pendant les orages : visuels (sans feu ni dégâts), sauf ceux attirés par un "
			+ "paratonnerre (à moins de 128 blocs), qui le frappent vraiment (Create: New Age, cuivre…).")
		.define("meteoEclairs", true);
	/**
	 * Projectiles keep moving in chunks that are already loaded beyond simulation distance. No
	 * extra chunk is simulated.
	 */
	public static final ModConfigSpec.BooleanValue LONG_SHOTS = B
		.comment("Tirs à longue distance : les balles et obus des mods d'armes continuent leur vol au-delà "
			+ "de la distance de simulation, dans les chunks déjà chargés (jusqu'à la distance de vue), "
			+ "au lieu de se figer en l'air. Seuls les projectiles sont avancés : aucun chunk de plus "
			+ "n'est simulé.")
		.define("tirsLongueDistance", true);
	/**
	 * Matched against entity namespaces, like WEAPON_NAMESPACES but for projectiles.
	 */
	public static final ModConfigSpec.ConfigValue<List<? extends String>> LONG_SHOT_MODS = B
		.comment("Mods dont les projectiles sont concernés (espace de noms des entités).")
		.defineListAllowEmpty("tirsLongueDistanceMods",
			List.of("tacz", "superbwarfare", "ultimaratio"), () -> "", o -> o instanceof String);
	/**
	 * At 20 ticks per second, the default 200 ticks give 10 seconds of extra flight. The
	 * projectile is then no longer advanced, but it is not removed.
	 */
	public static final ModConfigSpec.IntValue LONG_SHOT_TICKS = B
		.comment("Durée de vol maximale hors zone simulée assurée par Pax Territoires (ticks ; 20 = 1 s) ; "
			+ "ensuite le projectile n'est plus avancé par Pax Territoires (il n'est jamais supprimé).")
		.defineInRange("tirsLongueDistanceTicks", 200, 1, 2400);
	/**
	 * Chunk simulation time after an off-range hit on an entity. At most 32 areas run at once, and
	 * a change takes effect only after a restart. A value of 0 turns this off.
	 */
	public static final ModConfigSpec.IntValue LONG_SHOT_IMPACT_SECONDS = B
		.comment("Impact hors zone simulée sur une entité (véhicule vide, animal…) : le chunk de l'impact "
			+ "est simulé pendant ce nombre de secondes, pour qu'elle réagisse tout de suite (explosion, "
			+ "épave, feu). 0 = non. Au plus 32 zones à la fois. Pris en compte au redémarrage.")
		.defineInRange("tirsImpactSecondes", 10, 0, 120);

	/**
	 * Fixed and mobile radars share one count. A value of 0 removes the cap.
	 */
	public static final ModConfigSpec.IntValue RADAR_MAX = B
		.comment("Radars par nation, fixes et mobiles confondus (0 = sans limite). Au plafond : pose d'un "
			+ "radar fixe refusée, radar mobile inutilisable (ni monter ni déployer) ; un radar qui n'est "
			+ "pas compté (posé par Create, sorti du garage…) ne fonctionne pas. Un radar cassé, détruit "
			+ "ou rangé au garage libère sa place. /nation radars : la liste.")
		.defineInRange("radarsMaxNation", 6, 0, 1000);
	/**
	 * Exact block ids counted as fixed radars toward RADAR_MAX.
	 */
	public static final ModConfigSpec.ConfigValue<List<? extends String>> RADAR_BLOCKS = B
		.comment("Radars fixes comptés (blocs) : FuMO25 de Superb Warfare, Thales GF300 (NG) d'Ultima Ratio.")
		.defineListAllowEmpty("radarsBlocs",
			List.of("superbwarfare:fumo_25", "ultimaratio:gf300"), () -> "", o -> o instanceof String);
	/**
	 * Exact entity ids counted as mobile radars toward RADAR_MAX.
	 */
	public static final ModConfigSpec.ConfigValue<List<? extends String>> RADAR_MOBILES = B
		.comment("Radars mobiles comptés (véhicules) : SAMP/T ARABEL et SAMP/T NG d'Ultima Ratio.")
		.defineListAllowEmpty("radarsMobiles",
			List.of("ultimaratio:mamba_radar", "ultimaratio:samp_t_ng"), () -> "", o -> o instanceof String);
	/**
	 * When true, this radar detects only aircraft at least 4 blocks above the terrain, and their
	 * pilots.
	 */
	public static final ModConfigSpec.BooleanValue RADAR_AIR_ONLY = B
		.comment("Le radar FuMO25 de Superb Warfare ne repère que les aéronefs en vol (avions, hélicoptères, "
			+ "drones, missiles, au moins 4 blocs au-dessus du relief) et leurs pilotes : ni animaux "
			+ "(même volants), ni piétons, ni véhicules au sol, ni navires.")
		.define("radarFumoVolSeulement", true);
	/**
	 * Applies the same air-only filter as RADAR_AIR_ONLY to the other radar family listed.
	 */
	public static final ModConfigSpec.BooleanValue RADAR_UR_AIR_ONLY = B
		.comment("Même chose pour les radars d'Ultima Ratio (GF300 fixe, SAMP/T ARABEL et NG mobiles) : "
			+ "seulement les aéronefs en vol.")
		.define("radarUltimaRatioVolSeulement", true);
	/**
	 * Weekly session, timed by UN_DAY, UN_HOUR, UN_MINUTE and UN_ZONE.
	 */
	public static final ModConfigSpec.BooleanValue UN = B
		.comment("Réunion hebdomadaire de l'ONU : résolutions déposées pendant la semaine, "
			+ "votées pendant la séance (une voix par nation).")
		.define("onu", true);
	/**
	 * Uses 1 for Monday through 7 for Sunday, the same numbering as ISO days of the week.
	 */
	public static final ModConfigSpec.IntValue UN_DAY = B
		.comment("ONU : jour de la séance (1 = lundi … 6 = samedi, 7 = dimanche).")
		.defineInRange("onuJour", 6, 1, 7);
	/**
	 * Hour from 0 to 23. The default is 21:00 in UN_ZONE.
	 */
	public static final ModConfigSpec.IntValue UN_HOUR = B
		.comment("ONU : heure de début de la séance.")
		.defineInRange("onuHeure", 21, 0, 23);
	/**
	 * Has no comment() call, so the file shows none. The range is 0 to 59.
	 */
	public static final ModConfigSpec.IntValue UN_MINUTE = B
		.defineInRange("onuMinute", 0, 0, 59);
	/**
	 * Defined without a validator, so the spec accepts any string here. The default is a time-zone
	 * region id.
	 */
	public static final ModConfigSpec.ConfigValue<String> UN_ZONE = B
		.comment("ONU : fuseau horaire de l'heure de séance.")
		.define("onuFuseau", "Europe/Paris");
	/**
	 * Voting lasts 5 to 1440 minutes from the session start. At the defaults, votes close at
	 * 22:00.
	 */
	public static final ModConfigSpec.IntValue UN_DURATION = B
		.comment("ONU : durée du vote (minutes).")
		.defineInRange("onuDureeMinutes", 60, 5, 1440);
	/**
	 * Counts nations voting for or against. Abstentions do not reach the quorum.
	 */
	public static final ModConfigSpec.IntValue UN_QUORUM = B
		.comment("ONU : nombre minimal de nations votant pour ou contre pour qu'une résolution puisse être adoptée.")
		.defineInRange("onuQuorum", 3, 1, 100);
	/**
	 * Cap on resolutions each nation may file per week.
	 */
	public static final ModConfigSpec.IntValue UN_MAX_PER_NATION = B
		.comment("ONU : résolutions qu'une nation peut déposer par semaine.")
		.defineInRange("onuResolutionsParNation", 2, 1, 20);
	/**
	 * A sanction lasts this many days and includes an embargo from all nations and exclusion from
	 * the world market.
	 */
	public static final ModConfigSpec.IntValue UN_SANCTION_DAYS = B
		.comment("ONU : durée des sanctions (jours) : embargo de toutes les nations et plus de marché mondial.")
		.defineInRange("onuSanctionJours", 7, 1, 60);
	/**
	 * PP removed from a condemned nation.
	 */
	public static final ModConfigSpec.IntValue UN_CONDEMN_PP = B
		.comment("ONU : PP perdus par une nation condamnée.")
		.defineInRange("onuCondamnationPP", 50, 0, 10000);
	/**
	 * Each nation voting for an adopted aid pays this. Five supporting nations give 10,000 pax at
	 * the default.
	 */
	public static final ModConfigSpec.IntValue UN_AID_PER_NATION = B
		.comment("ONU : contribution (pax) de chaque nation qui vote pour une aide internationale adoptée.")
		.defineInRange("onuAideParNation", 2000, 0, 10_000_000);

	/**
	 * Charged to the founder's personal account, not a nation treasury.
	 */
	public static final ModConfigSpec.IntValue COMPANY_COST = B
		.comment("Prix de création d'une entreprise (pax, compte personnel du fondateur).")
		.defineInRange("entrepriseCout", 5000, 0, 100_000_000);

	/**
	 * When true, each player sets a roleplay first name, last name and age at first login.
	 */
	public static final ModConfigSpec.BooleanValue ID_CARDS = B
		.comment("Carte d'identité : à la première connexion, chaque joueur choisit son identité RP "
			+ "(prénom, nom, âge) et reçoit sa carte.")
		.define("cartesIdentite", true);
	/**
	 * Compared without accents or case, and digits are read as letters per the description.
	 * Entries are only checked for being Strings.
	 */
	public static final ModConfigSpec.ConfigValue<List<? extends String>> BANNED_NAMES = B
		.comment("Noms RP refusés (comparés sans accents ni majuscules, chiffres lus comme des lettres : "
			+ "H1tl3r = hitler) : dictateurs, criminels de guerre, terroristes, insultes.")
		.defineListAllowEmpty("nomsInterdits", List.of(
			// dictateurs et criminels de guerre
			"hitler", "adolf", "fuhrer", "fuehrer", "nazi", "himmler", "goebbels", "goering",
			"goring", "heydrich", "eichmann", "mengele", "bormann", "ribbentrop",
			"staline", "stalin", "beria", "mussolini", "polpot", "pinochet",
			"binladen", "benladen", "baghdadi", "zarqawi", "breivik", "tarrant",
			"mladic", "karadzic", "milosevic", "pavelic", "ceausescu", "kimjong",
			"saddam", "kadhafi", "gaddafi", "bokassa", "idiamin", "mao", "maozedong",
			// religieux
			"allah", "satan", "lucifer",
			// racismes et insultes fréquentes
			"nigger", "nigga", "negre", "bougnoul", "youpin", "pedo", "pedophile",
			"salope", "connard", "encule", "enculer", "pute", "batard",
			"merde", "fdp", "ntm", "fuck", "shit", "bitch", "whore", "cunt",
			// sexualité
			"penis", "vagin", "bite", "couille", "chatte", "sexe", "porn", "porno",
			// usurpation
			"admin", "moderateur", "anthropic"
		), () -> "", o -> o instanceof String);
	/**
	 * Master switch for the ORE_WEIGHT thresholds, ORE_PLAYER_MAX and the light-helicopter cap.
	 */
	public static final ModConfigSpec.BooleanValue ORE_WEIGHT = B
		.comment("Poids du minerai : un joueur chargé de minerai (minerais, minerais bruts, blocs de "
			+ "minerai brut ×9, boîtes et sacs compris) est ralenti ; les petits hélicoptères ont une "
			+ "charge maximale.")
		.define("poidsMinerai", true);
	/**
	 * 192 ores is 3 stacks of 64. Level II starts at 288 (4.5 stacks) and level III at 352 (5.5
	 * stacks). The spec does not enforce that the three thresholds rise.
	 */
	public static final ModConfigSpec.IntValue ORE_WEIGHT_1 = B
		.comment("Poids du minerai : Lenteur I à partir de ce nombre de minerais portés.")
		.defineInRange("poidsMineraiLenteur1V2", 192, 1, 100000);
	/**
	 * Second slowness threshold, counted in ores.
	 */
	public static final ModConfigSpec.IntValue ORE_WEIGHT_2 = B
		.comment("Poids du minerai : Lenteur II à partir de ce nombre.")
		.defineInRange("poidsMineraiLenteur2V2", 288, 1, 100000);
	/**
	 * Third slowness threshold, 32 ores below the default ORE_PLAYER_MAX of 384.
	 */
	public static final ModConfigSpec.IntValue ORE_WEIGHT_3 = B
		.comment("Poids du minerai : Lenteur III à partir de ce nombre.")
		.defineInRange("poidsMineraiLenteur3V2", 352, 1, 100000);
	/**
	 * Exact entity ids limited to LIGHT_HELI_MAX ores.
	 */
	public static final ModConfigSpec.ConfigValue<List<? extends String>> LIGHT_HELIS = B
		.comment("Petits hélicoptères à charge limitée en minerai (passagers et soute).")
		.defineListAllowEmpty("helicopteresLegers",
			List.of("superbwarfare:ah_6", "ultimaratio:as350", "ultimaratio:vsr700"), () -> "", o -> o instanceof String);
	/**
	 * 1024 ores is 16 stacks of 64, counting passengers and hold. A value of 0 allows no ore at
	 * all.
	 */
	public static final ModConfigSpec.IntValue LIGHT_HELI_MAX = B
		.comment("Charge maximale d'un petit hélicoptère, en minerais (16 piles de 64 par défaut).")
		.defineInRange("helicoptereLegerMineraiMaxV2", 1024, 0, 100000);
	/**
	 * 384 is 6 stacks of 64. Above it, the player picks up no more ore. A value of 0 removes the
	 * limit.
	 */
	public static final ModConfigSpec.IntValue ORE_PLAYER_MAX = B
		.comment("Minerai porté au plus par un joueur (6 piles de 64 par défaut) : au-delà, il ne "
			+ "ramasse plus de minerai et il est presque immobilisé. 0 = sans limite.")
		.defineInRange("poidsMineraiMaxJoueur", 384, 0, 100000);

	/**
	 * The bonuses are kept as strings, so the spec accepts non-numeric entries. Position gives the
	 * rank: the default ["3", "2", "1"] pays 3 PP per hour to first place and 1 to third.
	 */
	public static final ModConfigSpec.ConfigValue<List<? extends String>> EVENT_PP = B
		.comment("Événements mondiaux : PP par heure en plus pour les nations classées 1re, 2e, 3e… (dans l'ordre).")
		.defineListAllowEmpty("evenementPrimesPpHeure", List.of("3", "2", "1"), () -> "", o -> o instanceof String);
	/**
	 * Length of the event PP bonus in days.
	 */
	public static final ModConfigSpec.IntValue EVENT_PP_DAYS = B
		.comment("Événements mondiaux : durée de la prime de PP, en jours.")
		.defineInRange("evenementPrimeJours", 7, 1, 365);

	/**
	 * When true, gear stays in a player head placed where the player died, and anyone may loot it.
	 */
	public static final ModConfigSpec.BooleanValue CORPSES = B
		.comment("Corps : à la mort, l'équipement reste dans une tête de joueur posée là où il est tombé "
			+ "(n'importe qui peut la fouiller) au lieu de s'éparpiller.")
		.define("corps", true);
	/**
	 * Minutes before the corpse disappears.
	 */
	public static final ModConfigSpec.IntValue CORPSE_MINUTES = B
		.comment("Corps : minutes avant que le corps disparaisse.")
		.defineInRange("corpsMinutes", 10, 1, 1440);
	/**
	 * When false, items still inside vanish with the corpse. When true, they drop on the ground.
	 */
	public static final ModConfigSpec.BooleanValue CORPSE_DROP_AT_END = B
		.comment("Corps : à la fin du délai, ce qu'il contient encore tombe au sol (true) ou disparaît "
			+ "avec lui (false).")
		.define("corpsALaFinTombeAuSol", false);

	/**
	 * The three thresholds (3, 5 and 8 drinks) count drinks within KALEIDO_DRINK_WINDOW. The spec
	 * does not enforce that they rise.
	 */
	public static final ModConfigSpec.IntValue KALEIDO_TIPSY_DRINKS = B
		.comment("Ivresse : à partir de ce nombre de verres d'alcool en kaleidoscopeIvresseFenetreMinutes, "
			+ "on est éméché (Lenteur I, nausée plus longue).")
		.defineInRange("kaleidoscopeVerresEmeche", 3, 1, 100);
	/**
	 * Second threshold, counted in drinks within the window.
	 */
	public static final ModConfigSpec.IntValue KALEIDO_DRUNK_DRINKS = B
		.comment("Ivresse : à partir de ce nombre de verres, on est ivre (Lenteur II, Faiblesse, Fatigue, "
			+ "plus de bonus d'alcool).")
		.defineInRange("kaleidoscopeVerresIvre", 5, 1, 100);
	/**
	 * Third threshold, counted in drinks within the window.
	 */
	public static final ModConfigSpec.IntValue KALEIDO_WASTED_DRINKS = B
		.comment("Ivresse : à partir de ce nombre de verres, ivre mort (en plus : cécité quelques "
			+ "secondes, Lenteur III).")
		.defineInRange("kaleidoscopeVerresIvreMort", 8, 1, 100);
	/**
	 * A drink stops counting after this many minutes.
	 */
	public static final ModConfigSpec.IntValue KALEIDO_DRINK_WINDOW = B
		.comment("Ivresse : les verres comptent pendant ce nombre de minutes.")
		.defineInRange("kaleidoscopeIvresseFenetreMinutes", 10, 1, 240);
	/**
	 * When true, the effects these mods add are cancelled. An alcoholic drink then gives only
	 * nausea and the slight-tipsy effect, plus any KALEIDO_BONUS.
	 */
	public static final ModConfigSpec.BooleanValue KALEIDO_CANCEL = B
		.comment("Mods Kaleidoscope (Cookery, Tavern, World Liquor) : effets annulés (vol créatif, dégâts "
			+ "doublés, marche sur l'eau, vision des monstres, bonus de nourriture…). Un alcool ne donne "
			+ "plus que la nausée et « Légèrement éméché ».")
		.define("kaleidoscopeEffetsAnnules", true);
	/**
	 * Matched as id prefixes: "kaleidoscope" covers every mod id starting with it.
	 */
	public static final ModConfigSpec.ConfigValue<List<? extends String>> KALEIDO_MODS = B
		.comment("Mods concernés : début de l'identifiant du mod (« kaleidoscope » couvre "
			+ "kaleidoscope_cookery, kaleidoscope_tavern, kaleidoscope_world_liquor…).")
		.defineListAllowEmpty("kaleidoscopeMods",
			List.of("kaleidoscope", "smc"), () -> "", o -> o instanceof String);
	/**
	 * Exact effect ids kept when KALEIDO_CANCEL strips the rest.
	 */
	public static final ModConfigSpec.ConfigValue<List<? extends String>> KALEIDO_KEPT = B
		.comment("Effets gardés (ivresse).")
		.defineListAllowEmpty("kaleidoscopeEffetsGardes",
			List.of("minecraft:nausea", "kaleidoscope_tavern:slightly_tipsy"), () -> "", o -> o instanceof String);
	/**
	 * Drinks from these mods count as alcohol, unless KALEIDO_SOFT_WORDS matches their id.
	 */
	public static final ModConfigSpec.ConfigValue<List<? extends String>> KALEIDO_ALCOHOL_MODS = B
		.comment("Mods dont les boissons sont des alcools (nausée et ivresse à chaque verre).")
		.defineListAllowEmpty("kaleidoscopeModsAlcool",
			List.of("kaleidoscope_tavern", "kaleidoscope_world_liquor", "kaleidoscope_twilight"), () -> "", o -> o instanceof String);
	/**
	 * Matched as substrings of the drink id. A drink whose id contains "juice" never counts toward
	 * drunkenness.
	 */
	public static final ModConfigSpec.ConfigValue<List<? extends String>> KALEIDO_SOFT_WORDS = B
		.comment("Boissons sans alcool : un objet dont l'identifiant contient un de ces mots ne rend pas ivre.")
		.defineListAllowEmpty("kaleidoscopeSansAlcool", List.of(
			"juice", "milk", "water", "soda", "lemonade", "coffee", "vinegar",
			"empty", "cool_tea", "ice_tea", "sour_plum", "kwas_chlebowy"), () -> "", o -> o instanceof String);
	/**
	 * Entries use "word=effect,seconds,level". Order matters because the first word found in the
	 * drink id wins, which is why the "*" catch-all sits last. With this list, an id containing
	 * "vodka" gives Absorption for 60 seconds at level 1.
	 */
	public static final ModConfigSpec.ConfigValue<List<? extends String>> KALEIDO_BONUS = B
		.comment("Petit bonus selon l'alcool, en plus de la nausée et de l'ivresse : "
			+ "« mot=effet,secondes,niveau ». Le premier mot trouvé dans l'identifiant de la boisson "
			+ "l'emporte ; « * » = les autres alcools. Niveau I ou II au plus ; la durée ne s'additionne pas. "
			+ "Liste vide = aucun bonus.")
		.defineListAllowEmpty("kaleidoscopeBonusAlcool", List.of(
			// cocktails : vitesse
			"mojito=minecraft:speed,45,1", "colada=minecraft:speed,45,1", "tonic=minecraft:speed,45,1",
			"highball=minecraft:speed,45,1", "screwdriver=minecraft:speed,45,1", "white_lady=minecraft:speed,45,1",
			"long_island=minecraft:speed,45,1", "around_the_world=minecraft:speed,45,1",
			"sunset=minecraft:speed,45,1", "grasshopper=minecraft:speed,45,1",
			"bloody_mary=minecraft:speed,45,1", "red_queen=minecraft:speed,45,1",
			"godfather=minecraft:speed,45,1", "jerk=minecraft:speed,45,1",
			// bières et cidres : célérité
			"strongbow=minecraft:haste,90,1", "miners=minecraft:haste,90,1", "brass=minecraft:haste,90,1",
			// spiritueux : absorption
			"vodka=minecraft:absorption,60,1", "whiskey=minecraft:absorption,60,1",
			"jack_daniel=minecraft:absorption,60,1", "johnnie=minecraft:absorption,60,1",
			"rum=minecraft:absorption,60,1", "bacardi=minecraft:absorption,60,1",
			"brandy=minecraft:absorption,60,1", "gin=minecraft:absorption,60,1",
			"maotai=minecraft:absorption,60,1", "liquor=minecraft:absorption,60,1",
			"dassai=minecraft:absorption,60,1",
			// vins : un peu de régénération
			"wine=minecraft:regeneration,8,1", "champagne=minecraft:regeneration,8,1",
			"carignan=minecraft:regeneration,8,1", "sauvignon=minecraft:regeneration,8,1",
			"riesling=minecraft:regeneration,8,1", "polaris=minecraft:regeneration,8,1",
			"sherry=minecraft:regeneration,8,1", "lafite=minecraft:regeneration,8,1",
			// repli pour les autres alcools
			"*=minecraft:luck,120,1"
		), () -> "", o -> o instanceof String);
	/**
	 * Added per drink and capped at 180 seconds, so the cap is reached after 12 drinks at 15
	 * seconds each.
	 */
	public static final ModConfigSpec.IntValue KALEIDO_NAUSEA_SECONDS = B
		.comment("Nausée par verre d'alcool (secondes ; s'ajoute à chaque verre, 3 minutes au plus).")
		.defineInRange("kaleidoscopeNauseeSecondes", 15, 0, 180);
	/**
	 * Capped at 180 seconds as well, which is reached after 4 drinks at 45 seconds each.
	 */
	public static final ModConfigSpec.IntValue KALEIDO_TIPSY_SECONDS = B
		.comment("Ivresse (« Légèrement éméché ») par verre d'alcool (secondes ; s'ajoute à chaque verre, "
			+ "3 minutes au plus).")
		.defineInRange("kaleidoscopeIvresseSecondes", 45, 0, 180);

	/**
	 * Enemy and neutral ground vehicles, ships and people on foot are hidden. Allied vehicles and
	 * anything flying at least 4 blocks above terrain stay visible.
	 */
	public static final ModConfigSpec.BooleanValue TERMINAL_AIR_ONLY = B
		.comment("Terminal tactique de Superb Warfare (la tablette, carte tactique) : il ne montre que les "
			+ "véhicules alliés et, chez l'ennemi ou les neutres, ce qui vole (avions, hélicoptères, drones, "
			+ "missiles, au moins 4 blocs au-dessus du relief). Ni véhicules terrestres ni navires ennemis, "
			+ "ni piétons. Les écrans des véhicules et les radars ne changent pas.")
		.define("terminalTactiqueVolSeulement", true);
	/**
	 * When false, allies on foot appear only as occupants of allied vehicles.
	 */
	public static final ModConfigSpec.BooleanValue TERMINAL_ALLIES_ON_FOOT = B
		.comment("Terminal tactique : montrer aussi les alliés à pied (sinon seulement les véhicules "
			+ "alliés et leurs occupants).")
		.define("terminalTactiqueAlliesAPied", false);
	/**
	 * Projectile types come from RADAR_ARTILLERY_PROJECTILES and display time from
	 * RADAR_ARTILLERY_SECONDS. The shooter is shown even on the ground.
	 */
	public static final ModConfigSpec.BooleanValue RADAR_ARTILLERY = B
		.comment("Contre-batterie : quand un obus, une roquette d'artillerie ou un missile balistique "
			+ "(radarArtillerieProjectiles) est tiré, le tireur (son véhicule, son mortier ou lui) "
			+ "apparaît en ennemi sur les radars de ces mêmes types qui le couvrent, pendant "
			+ "radarArtillerieSecondes, même au sol.")
		.define("radarArtillerie", true);
	/**
	 * Seconds that a firing position stays on radar, from 1 to 600.
	 */
	public static final ModConfigSpec.IntValue RADAR_ARTILLERY_SECONDS = B
		.comment("Contre-batterie : secondes pendant lesquelles la position d'un tir d'artillerie "
			+ "reste affichée sur les radars.")
		.defineInRange("radarArtillerieSecondes", 30, 1, 600);
	/**
	 * Exact entity ids treated as artillery for counter-battery.
	 */
	public static final ModConfigSpec.ConfigValue<List<? extends String>> RADAR_ARTILLERY_PROJECTILES = B
		.comment("Contre-batterie : projectiles d'artillerie (identifiants d'entité).")
		.defineListAllowEmpty("radarArtillerieProjectiles", List.of(
			"superbwarfare:mortar_shell", "superbwarfare:cannon_shell", "superbwarfare:medium_rocket",
			"superbwarfare:white_phosphorus_projectile", "superbwarfare:ru_3m14_missile",
			"ultimaratio:thundart_rocket", "ultimaratio:hades_missile"
		), () -> "", o -> o instanceof String);
	/**
	 * Applies to any projectile fired from a ship, so it does not need
	 * RADAR_ARTILLERY_PROJECTILES.
	 */
	public static final ModConfigSpec.BooleanValue RADAR_SHIP_SHOTS = B
		.comment("Contre-batterie : un navire qui tire (n'importe quel projectile : canon, missile, "
			+ "torpille) apparaît aussi, comme l'artillerie, sur les radars et le terminal tactique.")
		.define("radarTirsNavires", true);
	/**
	 * Percent of normal radar consumption, from 1 to 100. At 25, a radar that normally draws 400
	 * units draws 100.
	 */
	public static final ModConfigSpec.IntValue RADAR_ENERGY_PCT = B
		.comment("Énergie consommée par les radars (FuMO25, GF300, ARABEL, NG), en % de leur "
			+ "consommation normale (100 = inchangée).")
		.defineInRange("radarEnergiePct", 25, 1, 100);
	/**
	 * Maximum distance in blocks between the terminal and its pads, from 2 to 48.
	 */
	public static final ModConfigSpec.IntValue GARAGE_RADIUS = B
		.comment("Garage : distance maximale (blocs) entre la borne et ses plateformes.")
		.defineInRange("garageRayonPlateformes", 12, 2, 48);
	/**
	 * Detection radius in blocks around each pad.
	 */
	public static final ModConfigSpec.IntValue GARAGE_PAD_RANGE = B
		.comment("Garage : une plateforme repère les véhicules à cette distance (blocs) autour d'elle, "
			+ "pour les ranger.")
		.defineInRange("garageRayonVehicules", 10, 1, 32);
	/**
	 * At 25 %, a stored vehicle costing 42 pax per hour outside pays 10.5.
	 */
	public static final ModConfigSpec.IntValue GARAGE_UPKEEP_PCT = B
		.comment("Garage : entretien d'un véhicule rangé, en % de son entretien normal "
			+ "(25 = quatre fois moins cher).")
		.defineInRange("garageEntretienPct", 25, 0, 100);
	/**
	 * "mod:*" excludes a whole namespace. The default matches PROTECTED_BOATS.
	 */
	public static final ModConfigSpec.ConfigValue<List<? extends String>> GARAGE_EXCLUDE = B
		.comment("Garage : véhicules refusés (navires…). « mod:* » pour tout un mod.")
		.defineListAllowEmpty("garageExclus",
			List.of("paxnaval:*", "superbwarfare:speedboat", "superbwarfare:tiny_speedboat"),
			() -> "", o -> o instanceof String);
	/**
	 * Sneaking breaks a single block instead of the whole tree. Only natural trees with leaves are
	 * felled.
	 */
	public static final ModConfigSpec.BooleanValue TREE_FELL = B
		.comment("Abattage : couper le tronc d'un arbre à la hache fait tomber tout l'arbre "
			+ "(accroupi : un seul bloc). Seulement les arbres naturels (avec leurs feuilles).")
		.define("abattageArbres", true);
	/**
	 * Cap on logs felled in one cut, from 8 to 2048.
	 */
	public static final ModConfigSpec.IntValue TREE_FELL_MAX = B
		.comment("Abattage : nombre maximal de bûches abattues d'un coup.")
		.defineInRange("abattageMaxBuches", 256, 8, 2048);
	/**
	 * Outside creative mode, vehicles cannot be packed back once deployed. MOVABLE_DEFENSES lists
	 * the exceptions.
	 */
	public static final ModConfigSpec.BooleanValue NO_REPACK = B
		.comment("Interdit de remettre un véhicule Superb Warfare dans son conteneur avec le pied-de-biche, "
			+ "une fois sorti (hors créatif). Les petits engins sans conteneur (mortier, table d'assemblage…) "
			+ "se ramassent toujours.")
		.define("conteneurSansRetour", true);
	/**
	 * Exceptions to NO_REPACK, usable only by a member of the owning nation and only after
	 * DEFENSE_MOVE_MINUTES.
	 */
	public static final ModConfigSpec.ConfigValue<List<? extends String>> MOVABLE_DEFENSES = B
		.comment("Défenses fixes qui se remettent quand même en conteneur au pied-de-biche (exception à "
			+ "conteneurSansRetour), par un membre de leur nation.")
		.defineListAllowEmpty("defensesDemontables", List.of(
			"superbwarfare:hpj_11", "superbwarfare:mk_42", "superbwarfare:mle_1934",
			"superbwarfare:type_63", "superbwarfare:bl_132", "superbwarfare:tow"
		), () -> "", o -> o instanceof String);
	/**
	 * Counted from placement. At 60, a defense placed at 14:00 can be packed from 15:00.
	 */
	public static final ModConfigSpec.IntValue DEFENSE_MOVE_MINUTES = B
		.comment("Délai (minutes) entre la pose d'une défense fixe et le moment où on peut la redémonter "
			+ "(0 = sans délai).")
		.defineInRange("defenseDelaiDemontageMinutes", 60, 0, 10080);
	/**
	 * Payment, customs and PP follow the train rules, so CUSTOMS_PER_PP and the trade PP caps
	 * still apply.
	 */
	public static final ModConfigSpec.BooleanValue HAND_DELIVERY = B
		.comment("Livraison en mains propres : un membre de la nation vendeuse apporte la commande (sur lui, "
			+ "dans un véhicule ou le véhicule lui-même) près d'un Entrepôt du client et la livre depuis "
			+ "l'écran de l'Entrepôt. Paiement, douane et PP comme par le train.")
		.define("livraisonMainsPropres", true);
	/**
	 * Distance in blocks from the client's warehouse, from 4 to 64.
	 */
	public static final ModConfigSpec.IntValue HAND_DELIVERY_RADIUS = B
		.comment("Livraison en mains propres : distance maximale (blocs) entre l'Entrepôt du client "
			+ "et les véhicules qui apportent la marchandise.")
		.defineInRange("livraisonRayon", 16, 4, 64);
	/**
	 * Only natural iron golem spawns are blocked. Hand-built golems are still allowed.
	 */
	public static final ModConfigSpec.BooleanValue BLOCK_IRON_GOLEMS = B
		.comment("Empêche l'apparition naturelle des golems de fer (fermes à fer avec des villageois). "
			+ "Les golems fabriqués à la main restent possibles.")
		.define("bloquerGolemsFer", true);
	/**
	 * Exact entity ids blocked in addition to monsters.
	 */
	public static final ModConfigSpec.ConfigValue<List<? extends String>> MOB_BLOCK = B
		.comment("Créatures non RP bloquées en plus des monstres (identifiants d'entités).")
		.defineListAllowEmpty("creaturesBloquees", List.of(
			"minecraft:allay", "minecraft:sniffer", "minecraft:glow_squid", "minecraft:strider", "minecraft:mooshroom"
		), () -> "", o -> o instanceof String);
	/**
	 * Potion ids removed from inventories in every container form. Read through bannedPotions().
	 */
	public static final ModConfigSpec.ConfigValue<List<? extends String>> BANNED_POTIONS = B
		.comment("Potions interdites (fioles, potions jetables et persistantes, flèches) : retirées des inventaires.")
		.defineListAllowEmpty("potionsInterdites", List.of(
			"minecraft:strength", "minecraft:long_strength", "minecraft:strong_strength",
			"minecraft:regeneration", "minecraft:long_regeneration", "minecraft:strong_regeneration"
		), () -> "", o -> o instanceof String);

	/**
	 * Players cannot board these outside creative mode. Read through bannedVehicles().
	 */
	public static final ModConfigSpec.ConfigValue<List<? extends String>> BANNED_VEHICLES = B
		.comment("Véhicules hors RP : on ne peut pas y monter (hors créatif).")
		.defineListAllowEmpty("vehiculesInterdits", List.of(
			"superbwarfare:kirov", "superbwarfare:prism_tank", "superbwarfare:annihilator",
			"superbwarfare:laser_tower", "superbwarfare:waveforce_tower",
			"superbwarfare:air_sheep", "superbwarfare:wheel_chair",
			"superbwarfare:happiest_ghast", "superbwarfare:yx_100"
		), () -> "", o -> o instanceof String);
	/**
	 * This flag and the ones below default to false and are stored in the same file as user
	 * options. Their value therefore survives restarts and is read like any other BooleanValue.
	 */
	public static final ModConfigSpec.BooleanValue BANNED_VEHICLES_0723 = B
		.comment("Interne : vrai une fois le YX-100 ajouté aux véhicules interdits (0.7.23). Le retirer de la liste ensuite le réautorise.")
		.define("interneYx100Retire", false);
	/**
	 * Default false. Its value persists in the config file like any other option.
	 */
	public static final ModConfigSpec.BooleanValue CHIP_BONUS_CAP_0731 = B
		.comment("Interne : vrai une fois le plafond des Calculateurs passé de 100 à 125 % (0.7.31). Le remettre à 100 ensuite reste possible.")
		.define("internePlafondCalculateurs125", false);
	/**
	 * Default false. Its value persists in the config file like any other option.
	 */
	public static final ModConfigSpec.BooleanValue UR070_PRICES = B
		.comment("Interne : vrai une fois les prix des véhicules d'Ultima Ratio 0.7.0 (VAB P, Serval LAD, "
			+ "VSR700, MQ-9 Reaper) ajoutés à prixVehicules (0.7.33).")
		.define("internePrixUltimaRatio070", false);
	/**
	 * Default false. Its value persists in the config file like any other option.
	 */
	public static final ModConfigSpec.BooleanValue PRICES_0735 = B
		.comment("Interne : vrai une fois les prix manquants (AS350, Tigre, chalutier, porte-hélicoptères, "
			+ "ferry, pétrolier) ajoutés et le ferry et le pétrolier mis sans entretien (0.7.35).")
		.define("internePrix0735", false);
	/**
	 * Default false. Its value persists in the config file like any other option.
	 */
	public static final ModConfigSpec.BooleanValue PRICES_0736 = B
		.comment("Interne : vrai une fois le prix du J-16 (recette ajoutée en 0.7.36) ajouté à prixVehicules.")
		.define("internePrixJ16", false);
	/**
	 * Default false. Its value persists in the config file like any other option.
	 */
	public static final ModConfigSpec.BooleanValue CREATE_LIMITS_0744 = B
		.comment("Interne : vrai une fois le plafond des perceuses Create passé de 9 à 25 (0.7.44).")
		.define("internePerceuses25", false);
	/**
	 * Default false. By its description, it is tied to the vehicle prices, UPKEEP_VEHICLE_PCT and
	 * MARITIME_FOCUS_BONUS settings.
	 */
	public static final ModConfigSpec.BooleanValue PRICES_0756 = B
		.comment("Interne : vrai une fois les prix des véhicules militaires relevés de 50 % (0.7.56), "
			+ "l'entretien ramené de 0,05 à 0,035 % par heure et la portée maritime des focus "
			+ "passée de 1000 à 2000 blocs (réglages restés aux valeurs par défaut seulement).")
		.define("internePrix0756", false);
	/**
	 * When true, enchantments are stripped from players' items outside creative mode and the
	 * enchanting table is blocked.
	 */
	public static final ModConfigSpec.BooleanValue STRIP_ENCHANTS = B
		.comment("Retirer les enchantements des objets des joueurs (hors créatif) et bloquer la table d'enchantement.")
		.define("retirerEnchantements", true);
	/**
	 * When true, the player is sent to the seat of the capital state on founding or joining, and
	 * their respawn point is set there.
	 */
	public static final ModConfigSpec.BooleanValue CAPITAL_TELEPORT = B
		.comment("Téléporter le joueur au chef-lieu de son État-capitale quand il fonde ou rejoint une nation "
			+ "(et y placer son point de réapparition).")
		.define("teleportationCapitale", true);

	/**
	 * Must stay after every define on B. Any option declared below this line would not belong to
	 * SPEC. The GuerreConfig aliases are not part of it either.
	 */
	public static final ModConfigSpec SPEC = B.build();

	/** Valeur lue : celle du fichier quand sa config est chargée, sinon la valeur par défaut. */
	public static double get(ModConfigSpec.DoubleValue v) {
		// Falls back to the declared default while the owning spec is not loaded, so callers get a
		// usable value during startup. For example, with the file setting PP_PER_HOUR to 5.0, this
		// returns 3.0 before loading and 5.0 after.
		return loaded(v) ? v.get() : v.getDefault();
	}

	/**
	 * Same rule as the double overload, using loaded(v) so GuerreConfig aliases check their own
	 * spec.
	 */
	public static int get(ModConfigSpec.IntValue v) {
		return loaded(v) ? v.get() : v.getDefault();
	}

	/**
	 * Checks SPEC directly rather than loaded(v). The three String options defined here, MAP,
	 * FREIGHT_ACCESS and UN_ZONE, are all built on B.
	 */
	public static String getString(ModConfigSpec.ConfigValue<String> v) {
		return SPEC.isLoaded() ? v.get() : v.getDefault();
	}

	/**
	 * Same rule as the double overload.
	 */
	public static boolean get(ModConfigSpec.BooleanValue v) {
		return loaded(v) ? v.get() : v.getDefault();
	}

	/**
	 * Picks whose load state to trust. If GuerreConfig.owns(v) reports v as its own,
	 * GuerreConfig.SPEC's flag is used; otherwise SPEC's flag is used. The two specs can load at
	 * different moments.
	 */
	public static boolean loaded(ModConfigSpec.ConfigValue<?> v) {
		return GuerreConfig.owns(v) ? GuerreConfig.SPEC.isLoaded() : SPEC.isLoaded();
	}

	/**
	 * Returns a new mutable list on each call, so callers may change it without touching the
	 * config value.
	 */
	public static List<String> weaponNamespaces() {
		List<String> out = new ArrayList<>();
		// Each element goes through String.valueOf. The element validator admits only Strings, so
		// loaded entries keep their text.
		for (Object o : SPEC.isLoaded() ? WEAPON_NAMESPACES.get() : WEAPON_NAMESPACES.getDefault()) {
			out.add(String.valueOf(o));
		}
		return out;
	}

	/**
	 * Same copy pattern as weaponNamespaces, over WEAPON_PACKAGES.
	 */
	public static List<String> weaponPackages() {
		List<String> out = new ArrayList<>();
		for (Object o : SPEC.isLoaded() ? WEAPON_PACKAGES.get() : WEAPON_PACKAGES.getDefault()) {
			out.add(String.valueOf(o));
		}
		return out;
	}

	/** Objets jamais interdits, même s'ils figurent dans objetsInterdits. */
	public static final Set<String> ALWAYS_ALLOWED = Set.of(
		"minecraft:bow", "minecraft:arrow", "minecraft:saddle");

	/**
	 * Builds a fresh set each call, then removes ALWAYS_ALLOWED. If an admin lists
	 * "minecraft:saddle", it is dropped from the result, and duplicates in the list collapse into
	 * one entry.
	 */
	public static Set<String> bannedItems() {
		Set<String> out = new HashSet<>();
		for (Object o : SPEC.isLoaded() ? BANNED_ITEMS.get() : BANNED_ITEMS.getDefault()) {
			out.add(String.valueOf(o));
		}
		// Must run after the copy. Without it, the three always-allowed items could be stripped
		// from inventories.
		out.removeAll(ALWAYS_ALLOWED);
		return out;
	}

	/** Cache par option : l'ensemble est reconstruit quand la liste lue change d'identité
	 *  (rechargement de la config). */
	private static final Map<ModConfigSpec.ConfigValue<?>, Object[]> STRINGS = new ConcurrentHashMap<>();

	/**
	 * Returns one shared unmodifiable set per option. The cache entry holds {list read, set
	 * built}. While v keeps returning the same list object, the set is reused; after a reload
	 * returns a new list object, the set is rebuilt and replaces the entry.
	 */
	@SuppressWarnings("unchecked")
	public static Set<String> strings(ModConfigSpec.ConfigValue<List<? extends String>> v) {
		// Selects the file list or the default list with the same SPEC check as the other helpers.
		List<? extends String> list = SPEC.isLoaded() ? v.get() : v.getDefault();
		Object[] c = STRINGS.get(v);
		// Compares by identity (==), not equals. A reloaded list with the same content still
		// triggers a rebuild, which costs one copy.
		if (c != null && c[0] == list) {
			// The unchecked cast holds because the second slot is only ever filled with the Set
			// built below.
			return (Set<String>) c[1];
		}
		Set<String> out = new HashSet<>();
		// Duplicates in the list collapse into one entry of the set.
		for (Object o : list) {
			out.add(String.valueOf(o));
		}
		// Wrapped as unmodifiable because the same set is handed to every caller until the next
		// rebuild. Adding to it throws UnsupportedOperationException.
		out = Collections.unmodifiableSet(out);
		// Overwrites any older entry for v. Two threads rebuilding at once each store an
		// equivalent set, and the map is a ConcurrentHashMap.
		STRINGS.put(v, new Object[]{list, out});
		return out;
	}

	/**
	 * Returns a new mutable set per call and applies no allow-list, unlike bannedItems().
	 */
	public static Set<String> bannedPotions() {
		Set<String> out = new HashSet<>();
		for (Object o : SPEC.isLoaded() ? BANNED_POTIONS.get() : BANNED_POTIONS.getDefault()) {
			out.add(String.valueOf(o));
		}
		return out;
	}

	/**
	 * Returns a new mutable set per call, built from BANNED_VEHICLES.
	 */
	public static Set<String> bannedVehicles() {
		Set<String> out = new HashSet<>();
		for (Object o : SPEC.isLoaded() ? BANNED_VEHICLES.get() : BANNED_VEHICLES.getDefault()) {
			out.add(String.valueOf(o));
		}
		return out;
	}

	/**
	 * Returns a list rather than a set, so entry order and duplicates are kept. The order matters
	 * because the first kit entry must be the rifle.
	 */
	public static List<String> kitItems() {
		List<String> out = new ArrayList<>();
		for (Object o : SPEC.isLoaded() ? KIT_ITEMS.get() : KIT_ITEMS.getDefault()) {
			out.add(String.valueOf(o));
		}
		return out;
	}

	/**
	 * Private constructor: Config only holds static options and helpers and is never instantiated.
	 */
	private Config() {
	}
}
