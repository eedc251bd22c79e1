package fr.beltavan.guerre.client;

import fr.beltavan.guerre.PaxGuerre;
import fr.beltavan.guerre.network.GuerreNet;

import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

/** Banc d'essai client (-Dpaxguerre.autotest) : demande la vue de guerre à la connexion ;
 *  l'écran s'ouvre à son arrivée, et son ouverture est journalisée. */
public final class AutoTestClient {

    private AutoTestClient() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingIn e) -> {
            // Sends only when the server has registered the war channel, so a server without the
            // mod is never sent a payload it does not know.
            if (e.getPlayer().connection.hasChannel(GuerreNet.Action.TYPE))
                PacketDistributor.sendToServer(new GuerreNet.Action("ouvrir", ""));
        });
        NeoForge.EVENT_BUS.addListener((ScreenEvent.Init.Post e) -> {
            // Only war screens are logged; every other screen init is ignored.
            if (e.getScreen() instanceof GuerreScreen s)
                PaxGuerre.LOGGER.info("[autotest] écran de guerre ouvert : {}", s.getTitle().getString());
        });
    }
}
