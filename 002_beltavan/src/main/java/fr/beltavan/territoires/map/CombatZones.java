package fr.beltavan.territoires.map;

import fr.beltavan.guerre.war.GuerreService;
import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.etats.Etats;
import fr.beltavan.territoires.event.RapportDeForce;
import fr.beltavan.territoires.event.WarRules;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Zones de « combats en cours » pour la carte : un État est marqué tant
 * qu'un affrontement s'y déroule (actualisé à chaque frappe) et reste
 * affiché pendant la fenêtre configurée.
 */
public final class CombatZones {
    private CombatZones() {}

    /**
     * last is in epoch milliseconds. side1 is the attacking nation and side2 the owner or victim
     * nation; either may be null.
     */
    public record Zone(int state, long last, UUID side1, UUID side2) {}

    /**
     * One zone per state id. Each accepted strike replaces the record.
     */
    private static final Map<Integer, Zone> ZONES = new ConcurrentHashMap<>();

    public static void register(IEventBus bus) {
        // LOWEST priority, and skipped when cancelled: only damage no other handler cancelled
        // marks a zone.
        bus.addListener(EventPriority.LOWEST, false,
                LivingIncomingDamageEvent.class,
                CombatZones::onDamage);
    }

    /** Fenêtre d'affichage : durée configurée, en minutes. */
    public static long windowMs() {
        // Example: a setting of 10 gives 600000 ms.
        return Config.get(Config.COMBAT_PING_MIN) * 60_000L;
    }

    /** Marque l'État sous {@code pos} (overworld uniquement). */
    public static void mark(ServerLevel sl, BlockPos pos, UUID attacker, UUID owner, long now) {
        // Strikes outside the overworld are ignored.
        if (sl.dimension() != Level.OVERWORLD || !Etats.estCharge()) return;
        markState(Etats.get().idDuBloc(pos), attacker, owner, now);
    }

    /** Marque directement un État. Throttle 1 s par État pour un même camp. */
    public static void markState(int st, UUID attacker, UUID owner, long now) {
        // Ids of 0 or below mean no state.
        if (st <= 0) return;
        Zone old = ZONES.get(st);
        // Within 1 s of the last update, a hit from a side already recorded, or from an unknown
        // attacker, is dropped. A new attacker always gets through.
        if (old != null && now - old.last() < 1_000L
                && (attacker == null || attacker.equals(old.side1())
                    || attacker.equals(old.side2()))) return; // throttle anti-frappe
        // A null side keeps the previous value, so an unattributed hit does not erase a known
        // side.
        UUID s1 = attacker != null ? attacker : (old == null ? null : old.side1());
        UUID s2 = owner != null ? owner : (old == null ? null : old.side2());
        ZONES.put(st, new Zone(st, now, s1, s2));
    }

    /** Dégâts d'arme : marque la zone et, avec pax-guerre, signale l'activité
     *  au rapport de force. */
    public static void weaponDamage(ServerLevel sl, BlockPos pos, Nation owner,
                                    Nation attacker, long now) {
        mark(sl, pos, attacker == null ? null : attacker.id,
                owner == null ? null : owner.id, now);
        // The other mod is told only when both nations are known and it is loaded.
        if (owner != null && attacker != null
                && ModList.get().isLoaded("paxguerre")) {
            // le tenant de l'État (s'il est connu) remplace le propriétaire
            var d = NationData.get(sl.getServer());
            Nation tient = tenantOf(d, pos);
            RapportDeForce.activite(tient != null ? tient : owner, attacker);
        }
    }

    /** Nation qui tient l'État sous {@code pos} selon pax-guerre —
     *  null si inconnu ou en cas d'erreur. */
    private static Nation tenantOf(NationData d, BlockPos pos) {
        // LinkageError is caught so absent classes from the other mod give null.
        try {
            int st = Etats.get().idDuBloc(pos);
            return st <= 0 ? null : GuerreService.tenant(d, st);
        } catch (RuntimeException | LinkageError e) { return null; }
    }

    /** Frappe joueur→joueur en guerre : déclenche le ping + la jauge. */
    private static void onDamage(LivingIncomingDamageEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer victim)
                || !(victim.level() instanceof ServerLevel sl)) return;
        if (!Config.get(Config.WAR_ENABLED)) return;
        UUID culprit = WarRules.culprit(e.getSource().getEntity());
        // Unattributed hits and self-damage are ignored.
        if (culprit == null || culprit.equals(victim.getUUID())) return;
        NationData d = NationData.get(sl.getServer());
        var nv = d.ofPlayer(victim.getUUID());
        var na = d.ofPlayer(culprit);
        // Players without a nation, or in the same nation, are ignored.
        if (nv == null || na == null || nv.id.equals(na.id)) return;
        long now = System.currentTimeMillis();
        // Only nations at war at this instant mark a zone.
        if (!d.diplomacy().atWar(na.id, nv.id, now)) return;
        mark(sl, victim.blockPosition(), na.id, nv.id, now);
        if (ModList.get().isLoaded("paxguerre"))
            RapportDeForce.activite(nv, na);
    }

    /** Zones encore dans la fenêtre, les plus récentes d'abord ; les autres sont élaguées. */
    public static List<Zone> active(long now) {
        long w = windowMs();
        List<Zone> out = new ArrayList<>();
        // Only zones strictly older than the window are pruned. One exactly w old stays.
        ZONES.values().removeIf(z -> now - z.last() > w);
        out.addAll(ZONES.values());
        // Newest strike first.
        out.sort((x, y) -> Long.compare(y.last(), x.last()));
        return out;
    }

    static void clear() { ZONES.clear(); }
}
