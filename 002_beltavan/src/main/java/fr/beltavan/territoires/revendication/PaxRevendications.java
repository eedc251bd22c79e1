/*
 * Reads the claim-cost size factor from paxrevendications.toml in the config directory each time
 * the server is about to start, and publishes it through the volatile static field facteurTaille.
 * If the key is absent it is written with the default, and its explanatory comment is rewritten on
 * every load.
 */
package fr.beltavan.territoires.revendication;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Réglage du coût de revendication pour la carte L3, lu dans paxrevendications.toml
 * au démarrage du serveur.
 */
public final class PaxRevendications {
    private PaxRevendications() {}

    private static final Logger LOG = LoggerFactory.getLogger("PaxRevendications");

    /** Part de la taille d'un État rapportée dans le coût de revendication. */
    public static volatile double facteurTaille = 0.25;

    /**
     * The builder is synchronous, so load and save run on the calling thread. Any
     * RuntimeException, including a ClassCastException from a non-numeric value, skips the
     * assignment and leaves facteurTaille as it was: 0.25 on the first start, or the last loaded
     * value.
     */
    static void charger() {
        try (CommentedFileConfig config = CommentedFileConfig
                .builder(FMLPaths.CONFIGDIR.get().resolve("paxrevendications.toml"))
                .sync().preserveInsertionOrder().build()) {
            config.load();
            // The default is set only when the key is missing, so a value the user edited is kept;
            // the comment is rewritten on every start.
            if (!config.contains("facteurTailleL3")) config.set("facteurTailleL3", 0.25);
            config.setComment("facteurTailleL3",
                    " Part de la taille d'un État comptée dans le coût de revendication (carte L3).\n"
                    + " Coût = coutRevendicationBase + coutPar100Chunks × (chunks de l'État × ce facteur) / 100, puis les multiplicateurs habituels\n"
                    + " (paxterritoires-server.toml). Les États L3 sont environ 4 fois plus grands que ceux de la V2 :\n"
                    + " 0.25 = même prix qu'en V2 (un État moyen du Nigeria ≈ 20 PP au lieu de ≈ 49). 1.0 = taille réelle (ancien prix).");
            // Saving happens before the value is read, so the key and its comment reach the file
            // even when the cast on the next line fails.
            config.save();
            // The value is clamped into [0, 1], so 3.0 becomes 1.0 and -0.5 becomes 0.0; an
            // integer such as 1 is accepted through Number.
            facteurTaille = Math.max(0d, Math.min(1d, ((Number) config.get("facteurTailleL3")).doubleValue()));
            LOG.info("Revendications L3 : facteur de taille {}.", facteurTaille);
        } catch (RuntimeException ex) {
            LOG.warn("paxrevendications.toml illisible, valeurs par défaut : {}", ex.toString());
        }
    }

    /**
     * The annotation registers this nested class's static handler, so charger runs on every server
     * start without explicit registration.
     */
    @EventBusSubscriber(modid = "paxterritoires")
    public static final class Evenements {
        @SubscribeEvent static void onAboutToStart(ServerAboutToStartEvent e) { charger(); }
    }
}
