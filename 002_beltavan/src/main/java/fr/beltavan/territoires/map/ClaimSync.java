/*
 * Sends each owned state's colour, display name and capital flag to clients that have the
 * ClaimsPayload channel. A player receives the current payload on login. Every 600 server ticks
 * the payload is rebuilt and its claims hash compared with lastHash, and only a different hash is
 * broadcast to all online players. An occupier other than the owner blends the two nations'
 * colours and is named in the label.
 */
package fr.beltavan.territoires.map;

import fr.beltavan.territoires.api.WarHooks;
import fr.beltavan.territoires.etats.Etat;
import fr.beltavan.territoires.etats.Etats;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.network.ClaimsPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Diffuse au mod client la couleur/identité de chaque État (ce que BlueMap
 * montre sur le web), à la connexion puis sur changement (poll de hash 30 s).
 */
public final class ClaimSync {

    private ClaimSync() {}

    private static int ticks;
    /**
     * Hash of the last broadcast claims list; it starts at 0.
     */
    private static int lastHash;

    public static void register(IEventBus bus) {
        bus.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            // Login sends a freshly built payload whatever lastHash holds.
            if (e.getEntity() instanceof ServerPlayer sp)
                send(sp, build(sp.getServer()));
        });

        bus.addListener((ServerTickEvent.Post e) -> {
            // 600 ticks is about 30 s at 20 ticks per second.
            if (++ticks % 600 != 0) return; // ~30 s
            ClaimsPayload p = build(e.getServer());
            int h = p.claims().hashCode();
            // An equal hash counts as unchanged, so a hash collision would skip a broadcast.
            if (h == lastHash) return;
            lastHash = h;
            for (ServerPlayer sp : e.getServer().getPlayerList().getPlayers())
                send(sp, p);
        });
    }

    static ClaimsPayload build(MinecraftServer server) {
        List<ClaimsPayload.Entry> out = new ArrayList<>();
        // Before the state registry loads, an empty payload is returned.
        if (!Etats.estCharge()) return new ClaimsPayload(out);
        NationData d = NationData.get(server);
        for (Etat e : Etats.get().tous()) {
            Nation n = d.ownerOfState(e.id());
            if (n == null) continue;
            Nation occ = d.byId(WarHooks.occupier(e.id()));
            // An occupier equal to the owner is ignored and gets the plain entry.
            if (occ != null && !occ.id.equals(n.id)) {
                out.add(new ClaimsPayload.Entry(e.id(),
                        WarHooks.occupiedColor(n.color(), occ.color()),
                        n.officialName() + " (occupé par " + occ.shortName() + ")",
                        n.capitalState == e.id()));
            } else {
                out.add(new ClaimsPayload.Entry(e.id(), n.color(),
                        n.officialName(), n.capitalState == e.id()));
            }
        }
        return new ClaimsPayload(out);
    }

    /** Paquet optionnel : envoyé seulement si le client a le channel. */
    static void send(ServerPlayer sp, ClaimsPayload p) {
        // Players without the channel receive nothing, so clients without the mod can still
        // connect.
        if (sp.connection.hasChannel(ClaimsPayload.TYPE))
            PacketDistributor.sendToPlayer(sp, p);
    }
}
