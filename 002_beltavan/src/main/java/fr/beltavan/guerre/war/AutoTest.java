package fr.beltavan.guerre.war;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fr.beltavan.guerre.PaxGuerre;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Banc d'essai automatique (-Dpaxguerre.autotest) : dès que la partie a son premier joueur,
 *  joue en son nom les étapes de « /guerre test » et journalise chaque résultat. */
public final class AutoTest {

    private AutoTest() {}

    /** Les étapes du banc, dans l'ordre. */
    static final String[] ETAPES = {"guerre test", "guerre test combat", "guerre test points 10",
            "guerre test pertes", "guerre statut", "guerre test stop"};

    /**
     * Set on the first login only, so the steps run once per server run, even when more players
     * join or the first player reconnects.
     */
    private static boolean fait;

    public static void register() {
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            if (fait || !(e.getEntity() instanceof ServerPlayer sp)) return;
            fait = true;
            for (String etape : ETAPES) {
                try {
                    // A result above zero counts as success. A zero result or an exception is only
                    // logged, so one failing step never stops the steps after it.
                    int r = sp.getServer().getCommands().getDispatcher().execute(etape, sp.createCommandSourceStack());
                    PaxGuerre.LOGGER.info("[autotest] /{} : {}", etape, r > 0 ? "ok" : "échec");
                } catch (CommandSyntaxException | RuntimeException ex) {
                    PaxGuerre.LOGGER.warn("[autotest] /{} : erreur {}", etape, ex.getMessage());
                }
            }
        });
    }
}
