/*
 * Loads the chunk-loading and offline-factory settings from paxchunks.toml. Each missing key is
 * created with its default, and every key's comment is refreshed. The values are then normalised
 * and copied into volatile static fields. The package-private fields drive UsinesHorsLigne, whose
 * server-start handler calls charger before clearing its state; the two public booleans are
 * exposed for other code. The fields are assigned one after another, so a read or cast that fails
 * partway leaves the earlier fields updated and the later ones at their previous values.
 */
package fr.beltavan.territoires.usine;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Réglages du chargement de chunks et des usines hors ligne, lus dans paxchunks.toml.
 */
public final class PaxChunks {
    private PaxChunks() {}

    private static final Logger LOG = LoggerFactory.getLogger("PaxChunks");

    /** Autres chargements de chunks des mods autorisés. */
    public static volatile boolean chargement = false;

    /** Projectiles qui chargent les chunks traversés le temps du vol. */
    public static volatile boolean projectiles = true;

    /**
     * Gates every offline-factory handler in UsinesHorsLigne; false stops new tracking and new
     * stop records.
     */
    static volatile boolean usines = true;
    /**
     * These lists hold lowercase registry namespaces compared with the part before ':' in an id.
     * Their initial values match the TOML defaults, so behaviour is the same before the first
     * load.
     */
    static volatile List<String> declencheurs = List.of("petrochem");
    static volatile List<String> acceleres = List.of("petrochem", "create");
    static volatile List<String> exclus = List.of();
    /**
     * A zone spans (2 × rayon + 1)² chunks; the clamp to 6 caps it at 13 × 13 = 169 chunks.
     */
    static volatile int rayon = 2;
    /**
     * Converted to ticks as maxMinutes × 1200 (20 ticks × 60 s), so 120 gives at most 144000 ticks
     * of catch-up.
     */
    static volatile int maxMinutes = 120;
    /**
     * Milliseconds of catch-up work per server tick, clamped to 1..40 out of the 50 ms a tick
     * lasts.
     */
    static volatile int budgetMs = 8;
    /**
     * Converted to ticks as minSecondes × 20; at least 1 so a stop of a few ticks never starts a
     * catch-up.
     */
    static volatile int minSecondes = 30;

    static void charger() {
        try (CommentedFileConfig config = CommentedFileConfig
                .builder(FMLPaths.CONFIGDIR.get().resolve("paxchunks.toml"))
                .sync().preserveInsertionOrder().build()) {
            config.load();
            // With preserveInsertionOrder, a newly created file lists the keys in the order of
            // these def calls.
            def(config, "chargementDeChunks", false,
                    " true = remet les autres chargements de chunks des mods : remorquage (Superb Warfare), caméra du HIMARS (Frontline Combat).\n"
                    + " false (Pax Imperia) : ils ne gardent plus de chunk chargé.");
            def(config, "projectilesChargentChunks", true,
                    " true = obus, roquettes et missiles (Superb Warfare, tirs longue portée de Territoires) chargent les chunks qu'ils traversent,\n"
                    + " le temps de leur vol, pour toucher leur cible et détruire même là où il n'y a personne. Les chunks se libèrent environ 1 s après le passage\n"
                    + " (réglages de Superb Warfare : max_projectile_chunks_force_loaded = 256, projectile_chunk_age = 20 ticks).\n"
                    + " false = un projectile qui sort de la zone des joueurs s'arrête à la limite.");
            def(config, "usinesHorsLigne", true,
                    " Usines Petrochem hors ligne : quand une zone avec des machines Petrochem se recharge, elle rattrape le temps passé déchargée\n"
                    + " (chevalets de pompage, électrolyseurs, distillation, tuyaux et pompes Create…), sans jamais garder le chunk chargé.");
            def(config, "declencheurs", List.of("petrochem"),
                    " Mods dont les machines font d'un chunk une « usine » à rattraper.");
            def(config, "modsAcceleres", List.of("petrochem", "create"),
                    " Mods dont les blocs (machines, tuyaux, pompes, moteurs…) tournent pendant le rattrapage. Les autres blocs de la zone ne bougent pas.");
            def(config, "blocsExclus", List.of(),
                    " Blocs exclus du rattrapage, par identifiant (ex. \"create:mechanical_drill\").");
            def(config, "rayonChunks", 2,
                    " Rayon de la zone rattrapée autour d'une machine Petrochem, en chunks (2 = 5 × 5 chunks, 80 × 80 blocs).");
            def(config, "rattrapageMaxMinutes", 120,
                    " Temps rattrapé au plus, en minutes de jeu (le reste est perdu).");
            def(config, "rattrapageMinSecondes", 30,
                    " En dessous de ce temps déchargé, pas de rattrapage.");
            def(config, "budgetMsParTick", 8,
                    " Temps de calcul du rattrapage par tick serveur, en millisecondes (50 ms = un tick entier). Plus bas = moins de lag, rattrapage plus long.");
            config.save();

            // The raw get is unboxed into a boolean, so a non-boolean value throws a
            // ClassCastException, which the catch below handles.
            chargement = config.get("chargementDeChunks");
            projectiles = config.get("projectilesChargentChunks");
            usines = config.get("usinesHorsLigne");
            declencheurs = minuscules(config.get("declencheurs"));
            acceleres = minuscules(config.get("modsAcceleres"));
            exclus = minuscules(config.get("blocsExclus"));
            // Example: rayonChunks = 10 gives 6, and -1 gives 0, which is a single-chunk zone.
            rayon = Math.max(0, Math.min(6, ((Number) config.get("rayonChunks")).intValue()));
            // Zero is allowed: reprise then computes a remaining time of 0 and returns, which
            // disables catch-up.
            maxMinutes = Math.max(0, ((Number) config.get("rattrapageMaxMinutes")).intValue());
            minSecondes = Math.max(1, ((Number) config.get("rattrapageMinSecondes")).intValue());
            // Example: 100 becomes 40 and 0 becomes 1.
            budgetMs = Math.max(1, Math.min(40, ((Number) config.get("budgetMsParTick")).intValue()));
        } catch (RuntimeException ex) {
            LOG.warn("paxchunks.toml illisible, valeurs par défaut : {}", ex.toString());
        }
    }

    /**
     * Keeps any value already in the file and only rewrites the comment, so user edits survive
     * each start.
     */
    private static void def(CommentedFileConfig config, String key, Object value, String comment) {
        if (!config.contains(key)) config.set(key, value);
        config.setComment(key, comment);
    }

    /**
     * Anything other than a list, such as a single string, yields an empty list. Each item is
     * stringified, trimmed and lowercased with Locale.ROOT, so " Create " matches the namespace
     * "create". List.copyOf returns an unmodifiable list to publish through the volatile fields.
     */
    private static List<String> minuscules(Object o) {
        List<String> liste = new ArrayList<>();
        if (o instanceof List<?> list) {
            for (Object item : list) liste.add(String.valueOf(item).trim().toLowerCase(Locale.ROOT));
        }
        return List.copyOf(liste);
    }
}
