/*
 * Declares the mod's server combat settings as one NeoForge ModConfigSpec. A single static builder
 * receives every setting in field order, and the mod entry point registers the finished spec under
 * its own file name. Gameplay code reads the current values through the public handles. owns lets
 * code in the package tell these handles apart from those of other specs by checking a fixed set.
 */
package fr.beltavan.territoires;

import java.util.List;
import java.util.Set;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Réglages de combat, lus dans le TOML paxguerre-combat-server.toml.
 */
public final class GuerreConfig {

    /**
     * The class has only static members, and the private constructor keeps it from being
     * instantiated.
     */
    private GuerreConfig() {
    }

    /**
     * Each define call below adds one entry to this builder, and build must come after all of
     * them.
     */
    private static final ModConfigSpec.Builder B = new ModConfigSpec.Builder();

    /**
     * Operators see the key string in the TOML, not the field name, so renaming a key means a
     * saved file no longer supplies that value.
     */
    public static final ModConfigSpec.BooleanValue BLINDAGE = B
        .comment("Béton qui encaisse les explosions (Superb Warfare, TNT…) : blocs des tags paxterritoires:beton et paxterritoires:beton_arme.")
        .define("blindageActif", true);
    /**
     * Both structure-point settings have a lower bound of 1, so neither kind of concrete can be
     * set to zero points.
     */
    public static final ModConfigSpec.IntValue BLINDAGE_PV_BETON = B
        .comment("Points de structure du béton de Minecraft (tag paxterritoires:beton).")
        .defineInRange("blindagePointsBetonV2", 5, 1, 1000);
    public static final ModConfigSpec.IntValue BLINDAGE_PV_ARME = B
        .comment("Points de structure du béton armé de Concord's deco et de ses portes et meurtrières blindées (tag paxterritoires:beton_arme).")
        .defineInRange("blindagePointsBetonArmeV2", 12, 1, 1000);
    /**
     * The lower bound of 0.5 keeps this divisor above zero. By the formula in the description,
     * with the default 4.0, a blast of radius 10 at distance 2 leaves 8, and 8 ÷ 4 removes 2
     * points. At distance 9 the result is 0.25, which is raised to the minimum of 1.
     */
    public static final ModConfigSpec.DoubleValue BLINDAGE_RAYON_PAR_POINT = B
        .comment("Une explosion retire 1 point par tranche de ce nombre de blocs de rayon restant ((rayon − distance) ÷ valeur, au moins 1). Plus petit = béton plus fragile.")
        .defineInRange("blindageRayonParPoint", 4.0, 0.5, 100.0);
    public static final ModConfigSpec.BooleanValue BLINDAGE_ABRI = B
        .comment("Un mur de béton encore debout protège les blocs derrière lui (le souffle ne le traverse pas).")
        .define("blindageAbri", true);
    /**
     * This is a fraction between 0.0 and 1.0. Per the description, the default 0.25 turns a
     * 20-point hit into 5, and 0.0 would let nothing through.
     */
    public static final ModConfigSpec.DoubleValue BLINDAGE_ABRI_DEGATS = B
        .comment("Joueur abrité derrière un mur de béton encore debout : part des dégâts d'explosion qu'il reçoit (0,25 = 25 %).")
        .defineInRange("blindageAbriDegats", 0.25, 0.0, 1.0);
    /**
     * Because the list is defined with defineListAllowEmpty, an empty list is accepted and clears
     * every word, and the validator accepts only String elements. The description sets the
     * matching rule: a word without an underscore must be a whole part of the name, and one with
     * an underscore may appear anywhere in it.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> RESTAURATION_INTERDITS = B
        .comment("Reconstruction après la paix (Pax Imperia Guerre) : blocs jamais remis, même s'ils sont dans « restaurables » de paxguerre.",
            "Un mot seul doit être un morceau entier du nom (« tin » écarte mod:tin_block, pas minecraft:tinted_glass) ; avec un « _ », il suffit qu'il apparaisse dans le nom.",
            "Les blocs des tags c:ores et c:storage_blocks (minerais et blocs de lingots / gemmes, tous mods) sont toujours écartés.")
        .defineListAllowEmpty("restaurationBlocsInterdits",
            List.of("ore", "ores", "raw", "diamond", "emerald", "gold", "netherite", "ancient_debris",
                "tungsten", "lapis", "redstone_block", "coal_block", "iron_block",
                "copper", "amethyst", "uranium", "titanium", "aluminum", "aluminium",
                "lead", "silver", "tin", "zinc", "nickel", "platinum", "osmium",
                "bauxite", "lithium", "cobalt", "sulfur", "saltpeter",
                "steel", "bronze", "brass"),
            () -> "", o -> o instanceof String);
    /**
     * This delay is in minutes, while the repair delay below is in seconds. The upper bound of 100
     * 000 minutes is close to 70 days.
     */
    public static final ModConfigSpec.IntValue BLINDAGE_REPARATION_MIN = B
        .comment("Les dégâts du béton s'effacent après ce nombre de minutes sans nouvelle frappe.")
        .defineInRange("blindageReparationMinutes", 60, 1, 100_000);
    public static final ModConfigSpec.IntValue BLINDAGE_REPAR_POINTS = B
        .comment("Réparation (accroupi + clic droit sur le béton abîmé) : points rendus par objet utilisé (béton ou poudre de béton pour le béton ; béton armé de Concord ou lingot de fer pour le béton armé).")
        .defineInRange("blindageReparationPoints", 3, 1, 1000);
    /**
     * The lower bound is 0 here, which by the description allows repair right after a hit.
     */
    public static final ModConfigSpec.IntValue BLINDAGE_REPAR_DELAI = B
        .comment("Pas de réparation sous le feu : secondes à attendre après la dernière frappe sur ce bloc.")
        .defineInRange("blindageReparationDelaiSecondes", 15, 0, 3600);
    /**
     * 0 is the documented off value, so the range starts at 0, whereas raidInactiviteMinutes
     * starts at 1.
     */
    public static final ModConfigSpec.IntValue MODE_COMBAT_SEC = B
        .comment("Mode combat : en guerre (préavis écoulé), un joueur qui tire ou qui est touché par un joueur ennemi ne peut plus poser de blocs pendant ce nombre de secondes. 0 = désactivé.")
        .defineInRange("modeCombatSecondes", 30, 0, 3600);
    /**
     * This is a ratio, not a count. With 2.0, six attackers against three connected defenders stay
     * within the limit and seven do not. 0.0 turns the check off.
     */
    public static final ModConfigSpec.DoubleValue RAPPORT_FORCE_MAX = B
        .comment("Rapport de force : pas de combats contre une nation (casse, armes, capture, occupation) quand les attaquants présents sur ses terres sont plus de ce nombre de fois plus nombreux que ses défenseurs connectés (citoyens, mercenaires, alliés en guerre contre l'attaquant). 2 = 2 contre 1 au plus. 0 = désactivé.")
        .defineInRange("rapportForceMax", 2.0, 0.0, 100.0);
    /**
     * The range runs from 1 minute to 1440, which is one day.
     */
    public static final ModConfigSpec.IntValue RAID_INACTIVITE_MIN = B
        .comment("Raid : une fois les combats commencés contre une nation (défenseurs connectés au début), ses défenseurs qui se déconnectent ne les arrêtent pas. Le raid finit après ce nombre de minutes sans combat, ou à la fin du créneau.")
        .defineInRange("raidInactiviteMinutes", 10, 1, 1440);

    /**
     * Static fields initialize from top to bottom, so any setting declared below this line would
     * not be part of SPEC.
     */
    public static final ModConfigSpec SPEC = B.build();

    /**
     * This set must list every handle declared above for owns to recognize it, and Set.of throws
     * if the same element is listed twice when the class initializes.
     */
    private static final Set<ModConfigSpec.ConfigValue<?>> MIENS = Set.of(
        BLINDAGE, BLINDAGE_PV_BETON, BLINDAGE_PV_ARME, BLINDAGE_RAYON_PAR_POINT,
        BLINDAGE_ABRI, BLINDAGE_ABRI_DEGATS, RESTAURATION_INTERDITS, BLINDAGE_REPARATION_MIN,
        BLINDAGE_REPAR_POINTS, BLINDAGE_REPAR_DELAI, MODE_COMBAT_SEC, RAPPORT_FORCE_MAX,
        RAID_INACTIVITE_MIN);

    /** Vrai si ce réglage appartient à ce fichier. */
    static boolean owns(ModConfigSpec.ConfigValue<?> v) {
        // Returns false for any handle that is not in MIENS, including one declared in this class
        // but never added to the set.
        return MIENS.contains(v);
    }
}
