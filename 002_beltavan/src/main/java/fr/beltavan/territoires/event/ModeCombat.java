package fr.beltavan.territoires.event;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.util.Tr;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Mode combat : un joueur d'une nation en guerre qui tire un projectile, ou qui
 * échange des coups avec une nation ennemie, est « en combat » pendant la durée
 * configurée. Pendant ce temps, il ne peut pas poser de blocs (hors créatif).
 */
public final class ModeCombat {
    private ModeCombat() {}

    /**
     * Player → end of combat as epoch milliseconds. It is a concurrent map because restant is
     * public and may be called from elsewhere.
     */
    private static final Map<UUID, Long> FIN =
        new ConcurrentHashMap<>();

    public static void register(IEventBus bus) {
        // LOWEST priority with receiveCanceled false: only damage that no other listener cancelled
        // counts.
        bus.addListener(EventPriority.LOWEST, false, LivingIncomingDamageEvent.class, ModeCombat::onDamage);
        bus.addListener(EventPriority.LOWEST, false, EntityJoinLevelEvent.class, ModeCombat::onSpawn);
        // HIGH priority so the placement is cancelled before normal-priority listeners see it.
        bus.addListener(EventPriority.HIGH, false, BlockEvent.EntityPlaceEvent.class, ModeCombat::onPlace);
    }

    /**
     * Zero or negative disables combat mode everywhere it is checked.
     */
    static long dureeMs() { return Config.get(Config.MODE_COMBAT_SEC) * 1000L; }

    /** Secondes restantes d'état de combat (0 = libre), nettoie les entrées périmées. */
    public static long restant(UUID player, long now) {
        Long f = FIN.get(player);
        if (f == null) return 0;
        if (f <= now) {
            FIN.remove(player);
            return 0;
        }
        // Rounded up: 1500 ms left shows 2 s, and 1 ms shows 1 s.
        return (f - now + 999) / 1000;
    }

    /** Entre (ou prolonge) le mode combat. Annoncé au basculement seulement. */
    public static void marquer(ServerPlayer sp, long now) {
        if (dureeMs() <= 0) return;
        // restant also drops an expired entry. Every call resets the end to now plus the full
        // duration, but the message is sent only on entering combat.
        boolean nouveau = restant(sp.getUUID(), now) == 0;
        FIN.put(sp.getUUID(), now + dureeMs());
        if (nouveau) sp.displayClientMessage(Tr.c(Tr.f(
            "\u2694 Mode combat : pas de construction pendant %s s",
            Config.get(Config.MODE_COMBAT_SEC))).withStyle(ChatFormatting.GOLD), true);
    }

    /** Le joueur appartient-il à une nation en guerre ? */
    static boolean enGuerre(NationData d, UUID player, long now) {
        Nation n = d.ofPlayer(player);
        return n != null && d.diplomacy().atWarAny(n.id, now);
    }

    private static void onSpawn(EntityJoinLevelEvent e) {
        // Projectiles reloaded with a chunk are ignored; only fresh spawns count.
        if (e.loadedFromDisk() || !(e.getEntity() instanceof Projectile p)
            || !(e.getLevel() instanceof ServerLevel sl)) return;
        // Les lancers de canne à pêche ne comptent pas.
        if (p instanceof FishingHook) return;
        if (!Config.get(Config.WAR_ENABLED)) return;
        if (dureeMs() <= 0) return;
        if (!(p.getOwner() instanceof ServerPlayer sp)) return;
        long now = System.currentTimeMillis();
        // Being at war with any nation is enough; the projectile's target is not checked.
        if (enGuerre(NationData.get(sl.getServer()), sp.getUUID(), now)) {
            marquer(sp, now);
        }
    }

    private static void onDamage(LivingIncomingDamageEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer victim) || !(victim.level() instanceof ServerLevel sl)) return;
        if (!Config.get(Config.WAR_ENABLED) || dureeMs() <= 0) return;
        UUID culprit = WarRules.culprit(e.getSource().getEntity());
        // A null culprit (no attributable player) or self-inflicted damage never triggers combat.
        if (culprit == null || culprit.equals(victim.getUUID())) return;
        NationData d = NationData.get(sl.getServer());
        Nation nv = d.ofPlayer(victim.getUUID());
        Nation na = d.ofPlayer(culprit);
        // Both players need a nation, and they must be different nations.
        if (nv == null || na == null || nv.id.equals(na.id)) return;
        long now = System.currentTimeMillis();
        // Seule une vraie relation de guerre entre les deux nations déclenche le mode combat.
        if (!d.diplomacy().atWar(na.id, nv.id, now)) return;
        marquer(victim, now);
        // L'agresseur aussi, s'il est en ligne.
        ServerPlayer att = sl.getServer().getPlayerList().getPlayer(culprit);
        if (att != null) {
            marquer(att, now);
        }
    }

    private static void onPlace(BlockEvent.EntityPlaceEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer sp) || sp.isCreative()) return;
        long s = restant(sp.getUUID(), System.currentTimeMillis());
        if (s <= 0) return;
        e.setCanceled(true);
        sp.displayClientMessage(Tr.c(Tr.f(
            "\u2694 Mode combat : construction impossible encore %s s", s))
            .withStyle(ChatFormatting.RED), true);
    }
}
