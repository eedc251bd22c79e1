/*
 * Delays a player's teleport to their nation's capital or to one of its cities. start and
 * startVille either teleport at once or store a pending request per player UUID, which onTick
 * completes once its deadline passes. A pending request is dropped if the player moves more than
 * half a block, takes damage or logs out. Capital and city cooldowns are kept apart and are
 * stamped only when a teleport succeeds. Creative players and permission level 2 skip both
 * cooldown and warm-up.
 */
package fr.beltavan.territoires.event;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.nation.FoundingService;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.util.Fmt;
import fr.beltavan.territoires.util.Msg;
import fr.beltavan.territoires.util.Tr;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Téléportation vers la capitale ou une ville : immobilité pendant le délai,
 *  annulée si on bouge ou si on est blessé, puis un cooldown (Config). */
public final class CapitalTeleport {
    private CapitalTeleport() {}

    /**
     * One pending request per player: a later start overwrites the earlier one in PENDING. at is
     * the start position for the movement check, readyAt is in epoch milliseconds, and a null
     * ville means the capital.
     */
    private record Pending(Vec3 at, long readyAt, String ville) {}
    private static final Map<UUID, Pending> PENDING = new HashMap<>();
    /**
     * Epoch millis of the last successful capital teleport; city teleports use LAST_VILLE, so one
     * cooldown never blocks the other.
     */
    private static final Map<UUID, Long> LAST = new HashMap<>();
    private static final Map<UUID, Long> LAST_VILLE = new HashMap<>();

    public static void register(IEventBus bus) {
        bus.addListener(CapitalTeleport::onTick);
        // remove returns non-null only when a request was waiting, so damage with nothing pending
        // sends no message.
        bus.addListener((LivingDamageEvent.Post e) -> {
            if (e.getEntity() instanceof ServerPlayer sp
                    && PENDING.remove(sp.getUUID()) != null)
                sp.sendSystemMessage(Msg.error("Téléportation annulée : vous avez été blessé."));
        });
        bus.addListener((PlayerEvent.PlayerLoggedOutEvent e) ->
                PENDING.remove(e.getEntity().getUUID()));
    }

    /** Lance la téléportation (ou téléporte tout de suite). */
    public static String start(ServerPlayer sp, Nation n) {
        // A returned string is an error for the caller to show; null means the request was
        // accepted or already done.
        if (!Config.get(Config.CAPITAL_TELEPORT)
                || FoundingService.capitalPos(n) == null)
            return "Téléportation à la capitale désactivée ou capitale inconnue.";
        long now = System.currentTimeMillis();
        boolean free = sp.isCreative() || sp.hasPermissions(2);
        // Minutes to milliseconds, e.g. a setting of 5 gives 300000.
        long cd = Config.get(Config.TP_COOLDOWN_MIN) * 60_000L;
        Long last = LAST.get(sp.getUUID());
        // Example: cd 300000 and the last teleport 120000 ms ago gives 180000 ms left, which is
        // formatted for the player.
        if (!free && last != null && now - last < cd)
            return Tr.f("Téléportation possible dans %s.", Fmt.duration(cd - (now - last)));
        int s = free ? 0 : Config.get(Config.TP_WARMUP_S);
        // A warm-up of zero or less, which is always the case for free players, teleports
        // immediately and still stamps the cooldown.
        if (s <= 0) { go(sp, n, now); return null; }
        // With a 5 s warm-up, readyAt is now + 5000; the current position is saved for the
        // movement check.
        PENDING.put(sp.getUUID(),
                new Pending(sp.position(), now + s * 1000L, null));
        sp.sendSystemMessage(Msg.info(Tr.f("Téléportation à la capitale dans %s s : ne bougez pas.", s)));
        return null;
    }

    /** Téléportation vers une ville du territoire. */
    public static String startVille(ServerPlayer sp, Nation n,
                                    FoundingService.Ville v) {
        if (!Config.get(Config.CITY_TELEPORT))
            return "Téléportation vers les villes désactivée.";
        long now = System.currentTimeMillis();
        boolean free = sp.isCreative() || sp.hasPermissions(2);
        long cd = Config.get(Config.CITY_TP_COOLDOWN_MIN) * 60_000L;
        Long last = LAST_VILLE.get(sp.getUUID());
        if (!free && last != null && now - last < cd)
            return Tr.f("Téléportation vers une ville possible dans %s.",
                    Fmt.duration(cd - (now - last)));
        int s = free ? 0 : Config.get(Config.TP_WARMUP_S);
        if (s <= 0) { goVille(sp, n, v.cle(), now); return null; }
        // Only the city key is stored, so goVille looks the city up again when the warm-up ends.
        PENDING.put(sp.getUUID(),
                new Pending(sp.position(), now + s * 1000L, v.cle()));
        sp.sendSystemMessage(Msg.info(Tr.f(
                "Téléportation à %s dans %s s : ne bougez pas.", v.nom(), s)));
        return null;
    }

    private static void goVille(ServerPlayer sp, Nation n, String cle, long now) {
        // Finds the city by key in the nation's current list, so a city lost during the warm-up is
        // refused and no cooldown is stamped.
        var v = FoundingService.villes(sp.getServer(), n)
                .stream().filter(x -> x.cle().equals(cle)).findFirst().orElse(null);
        if (v == null) {
            sp.sendSystemMessage(Msg.error("Téléportation impossible : cette ville n'est plus dans votre territoire."));
            return;
        }
        FoundingService.teleport(sp, v.pos());
        LAST_VILLE.put(sp.getUUID(), now);
        sp.sendSystemMessage(Msg.ok(Tr.f("Bienvenue à %s.", v.nom())));
    }

    private static void go(ServerPlayer sp, Nation n, long now) {
        // The cooldown is stamped only if goToCapital reports success.
        if (FoundingService.goToCapital(sp, n)) {
            LAST.put(sp.getUUID(), now);
            sp.sendSystemMessage(Msg.ok("Bienvenue à la capitale."));
        } else
            sp.sendSystemMessage(Msg.error("Téléportation impossible : capitale inconnue."));
    }

    private static void onTick(ServerTickEvent.Post e) {
        // Skips all work on ticks with no waiting request.
        if (PENDING.isEmpty()) return;
        long now = System.currentTimeMillis();
        // An explicit iterator lets entries be removed while looping without a
        // ConcurrentModificationException.
        var it = PENDING.entrySet().iterator();
        while (it.hasNext()) {
            var en = it.next();
            var sp = e.getServer().getPlayerList().getPlayer(en.getKey());
            if (sp == null) { it.remove(); continue; }
            // 0.25 is the squared distance, i.e. 0.5 blocks. Movement is checked before the
            // deadline, so moving on the last tick still cancels.
            if (sp.position().distanceToSqr(en.getValue().at()) > 0.25) {
                it.remove();
                sp.sendSystemMessage(Msg.error("Téléportation annulée : vous avez bougé."));
                continue;
            }
            if (now < en.getValue().readyAt()) continue;
            // Removed before teleporting so each request is attempted only once.
            it.remove();
            // The nation is fetched again at completion; a player no longer in a nation is dropped
            // without a message.
            var n = NationData.get(e.getServer())
                    .ofPlayer(sp.getUUID());
            if (n == null) continue;
            if (en.getValue().ville() != null) goVille(sp, n, en.getValue().ville(), now);
            else go(sp, n, now);
        }
    }
}
