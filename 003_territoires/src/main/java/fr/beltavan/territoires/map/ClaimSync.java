/*
 * Sends state ownership to clients. build walks every state and keeps only the owned ones as
 * ClaimsPayload entries, with an empty list if states are not loaded. At login, the player gets a
 * freshly built payload. Every 600 ticks the payload is rebuilt and broadcast only when its claims
 * hash differs from lastHash. send skips players whose connection lacks the payload channel.
 */
package fr.beltavan.territoires.map;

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

/** Pousse la vérité serveur (état → nation + couleur) aux clients. Le
 *  paquet part à la connexion puis toutes les 30 s quand les
 *  possessions ont changé, seulement aux clients qui ont le canal. */
public final class ClaimSync {
  private ClaimSync() {}

  private static int ticks;
  /**
   * Hash of the last broadcast claim list, starting at 0. Sends at login do not update it.
   */
  private static int lastHash;

  public static void register(IEventBus bus) {
    bus.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
      if (e.getEntity() instanceof ServerPlayer sp) {
        send(sp, build(sp.getServer()));
      }
    });
    bus.addListener((ServerTickEvent.Post e) -> {
      if (++ticks % 600 != 0) return; // 30 s
      var p = build(e.getServer());
      int h = p.claims().hashCode();
      if (h == lastHash) return;
      lastHash = h;
      for (ServerPlayer sp : e.getServer().getPlayerList().getPlayers()) {
        send(sp, p);
      }
    });
  }

  static ClaimsPayload build(MinecraftServer server) {
    List<ClaimsPayload.Entry> out = new ArrayList<>();
    // Returns an empty payload instead of null when states are not loaded, so callers can send it
    // unchanged.
    if (!Etats.estCharge()) return new ClaimsPayload(out);
    NationData d = NationData.get(server);
    for (Etat e : Etats.get().tous()) {
      Nation n = d.ownerOfState(e.id());
      if (n == null) continue;
      out.add(new ClaimsPayload.Entry(e.id(), n.color(),
          n.officialName(), n.capitalState == e.id()));
    }
    return new ClaimsPayload(out);
  }

  static void send(ServerPlayer sp, ClaimsPayload p) {
    // Only clients that registered the ClaimsPayload channel receive the packet. Others are
    // skipped silently.
    if (sp.connection.hasChannel(ClaimsPayload.TYPE)) {
      PacketDistributor.sendToPlayer(sp, p);
    }
  }
}
