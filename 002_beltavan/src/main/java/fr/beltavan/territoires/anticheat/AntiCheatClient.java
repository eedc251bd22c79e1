package fr.beltavan.territoires.anticheat;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforgespi.language.IModInfo;

/** Côté client : envoie la liste des mods chargés à la connexion, et dit si le radar
 *  d'entités de JourneyMap doit être masqué. */
public final class AntiCheatClient {
    private AntiCheatClient() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingIn e) -> {
            // Sending is skipped so a server without the mod is never sent an unknown payload.
            if (!e.getPlayer().connection.hasChannel(ModReportPayload.TYPE)) return; // serveur sans le mod
            List<String> mods = new ArrayList<>();
            // Every loaded mod id is reported; the server decides which ones are forbidden.
            for (IModInfo m : ModList.get().getMods()) mods.add(m.getModId());
            PacketDistributor.sendToServer(new ModReportPayload(mods));
        });
    }

    /** Réglage du serveur (synchronisé), ou sa valeur par défaut hors connexion. */
    public static boolean hideJourneyMapEntities() {
        // Goes through AntiCheatConfig.get, so the default (true) applies until the server values
        // arrive.
        return AntiCheatConfig.get(AntiCheatConfig.HIDE_JOURNEYMAP_ENTITIES);
    }
}
