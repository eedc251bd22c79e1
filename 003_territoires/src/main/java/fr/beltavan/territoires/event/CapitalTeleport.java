/*
 * Teleports a player to their nation's capital, either at once or after a warmup during which they
 * must stand still, and enforces a per-player cooldown. start checks config and cooldown, then
 * either calls go directly or queues a Pending entry. onTick polls that queue every server tick,
 * dropping entries whose player left or moved and calling go once the deadline passes. Damage or
 * logout also drops the pending entry. PENDING and LAST are static maps keyed by player UUID and
 * shared by all these callbacks.
 */
package fr.beltavan.territoires.event;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.nation.FoundingService;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.util.Fmt;
import fr.beltavan.territoires.util.Msg;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Téléportation vers la capitale de la nation, avec délai sans mouvement et
 *  cooldown (par joueur). Les joueurs en créatif ou de niveau de permission 2
 *  sont téléportés immédiatement, sans délai ni cooldown. */
public final class CapitalTeleport {
    private CapitalTeleport() {
    }

    /**
     * Position recorded when the warmup began, and the wall-clock millisecond at which the
     * teleport may fire.
     */
    private record Pending(Vec3 at, long readyAt) {
    }

    /**
     * Warmups in progress. Removing an entry is how every cancellation path stops the teleport.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();
    /**
     * Millisecond time of each player's last successful teleport. Only go writes it, so failed or
     * cancelled attempts start no cooldown.
     */
    private static final Map<UUID, Long> LAST = new HashMap<>();

    public static void register(IEventBus bus) {
        bus.addListener(CapitalTeleport::onTick);
        bus.addListener((LivingDamageEvent.Post e) -> {
            LivingEntity entity = e.getEntity();
            // remove returns non-null only when a warmup was queued, so players with nothing
            // pending get no message.
            if (entity instanceof ServerPlayer p && PENDING.remove(p.getUUID()) != null) {
                p.sendSystemMessage(Msg.error("Téléportation annulée : vous avez été blessé."));
            }
        });
        bus.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> PENDING.remove(e.getEntity().getUUID()));
    }

    /** @return message d'erreur, ou null si le TP est lancé / réalisé. */
    public static String start(ServerPlayer sp, Nation n) {
        if (!Config.get(Config.CAPITAL_TELEPORT) || FoundingService.capitalPos(n) == null) {
            return "Téléportation à la capitale désactivée ou capitale inconnue.";
        }
        long now = System.currentTimeMillis();
        boolean free = sp.isCreative() || sp.hasPermissions(2);
        // Config minutes converted to ms. For example, 5 gives 300000, and a teleport 120000 ms
        // ago leaves 180000 ms for Fmt.duration.
        long cdMs = Config.get(Config.TP_COOLDOWN_MIN) * 60_000L;
        Long last = LAST.get(sp.getUUID());
        if (!free && last != null && now - last < cdMs) {
            return "Téléportation possible dans " + Fmt.duration(cdMs - (now - last)) + ".";
        }
        // Free players, and a configured warmup of zero or less, teleport immediately.
        int warmup = free ? 0 : Config.get(Config.TP_WARMUP_S);
        if (warmup <= 0) {
            go(sp, n, now);
            return null;
        }
        // Replaces any earlier entry for this player, restarting the countdown from the current
        // position.
        PENDING.put(sp.getUUID(), new Pending(sp.position(), now + warmup * 1000L));
        sp.sendSystemMessage(Msg.info("Téléportation à la capitale dans " + warmup + " s : ne bougez pas."));
        return null;
    }

    private static void go(ServerPlayer sp, Nation n, long now) {
        if (FoundingService.goToCapital(sp, n)) {
            LAST.put(sp.getUUID(), now);
            sp.sendSystemMessage(Msg.ok("Bienvenue à la capitale."));
        } else {
            sp.sendSystemMessage(Msg.error("Téléportation impossible : capitale inconnue."));
        }
    }

    private static void onTick(ServerTickEvent.Post e) {
        if (PENDING.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, Pending>> it = PENDING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Pending> en = it.next();
            ServerPlayer sp = e.getServer().getPlayerList().getPlayer(en.getKey());
            if (sp == null) {
                it.remove();
                continue;
            }
            // A squared distance above 0.25 means the player moved more than 0.5 block from the
            // recorded point.
            if (sp.position().distanceToSqr(en.getValue().at()) > 0.25) { // a bougé
                it.remove();
                sp.sendSystemMessage(Msg.error("Téléportation annulée : vous avez bougé."));
                continue;
            }
            if (now >= en.getValue().readyAt()) {
                it.remove();
                // The nation is re-read when the teleport fires. A player with no nation by then
                // loses the entry without teleporting.
                Nation n = NationData.get(e.getServer()).ofPlayer(sp.getUUID());
                if (n != null) {
                    go(sp, n, now);
                }
            }
        }
    }
}
