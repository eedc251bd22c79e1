package fr.beltavan.territoires.event;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.company.Companies;
import fr.beltavan.territoires.nation.Diplomacy;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Friendly fire protection.
 *
 * Optional (see {@link Config#NO_FRIENDLY_FIRE}): when active, damage that a player
 * (directly or from a vehicle he controls or rides) deals to a friendly player is
 * cancelled. Friends are: the same nation, allied nations, a PMC serving the other
 * player's nation, and members of the same PMC.
 */
public final class FriendlyFire {
    private FriendlyFire() {}

    public static void register(IEventBus bus) {
        // HIGH priority, so the cancel happens before normal-priority listeners.
        bus.addListener(EventPriority.HIGH, FriendlyFire::onDamage);
    }

    /**
     * Attributes the damage source to the player who dealt it (directly, or through
     * the vehicle he controls or rides) ; null for any other source (mob, creeper,
     * fall…), which leaves the protection neutral.
     */
    static ServerPlayer attacker(Entity src) {
        if (src instanceof ServerPlayer p) return p;
        if (src == null) return null; // /kill, damage without an entity
        // The controlling passenger is preferred; otherwise the first passenger is used.
        Entity c = src.getControllingPassenger() != null
                ? src.getControllingPassenger() : src.getFirstPassenger();
        return c instanceof ServerPlayer p ? p : null;
    }

    /** True if the two players are friends: same or allied nation, or linked through a PMC. */
    public static boolean friends(NationData d, ServerPlayer a, ServerPlayer b) {
        Nation na = d.ofPlayer(a.getUUID()), nb = d.ofPlayer(b.getUUID());
        /* PMC: (1) the attacker serves the victim's nation through a PMC ;
         * (2) the victim serves the attacker's nation through a PMC. */
        if (a.getServer() != null) {
            Companies cs = Companies.get(a.getServer());
            long now = System.currentTimeMillis();
            Companies.Category pmc = Companies.Category.PMC;
            if (nb != null && cs.serves(a.getUUID(), pmc, nb.id, now)) return true;
            if (na != null && cs.serves(b.getUUID(), pmc, na.id, now)) return true;
            /* Two members of the same PMC never hurt each other. */
            Companies.Company ca = cs.ofPlayer(a.getUUID());
            // Identity comparison: both players must map to the same Company instance.
            if (ca != null && ca == cs.ofPlayer(b.getUUID()) && ca.category == pmc) return true;
        }
        // Being friends through a PMC needs a server; nation and alliance checks do not.
        if (na == null || nb == null) return false; // without a nation: only the PMC cases above
        return na.id.equals(nb.id) || d.diplomacy().relation(na.id, nb.id) == Diplomacy.Relation.ALLIANCE;
    }

    private static void onDamage(LivingIncomingDamageEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer victim) || !Config.get(Config.NO_FRIENDLY_FIRE)) return;
        ServerPlayer att = attacker(e.getSource().getEntity());
        // Self-damage and attackers without a server are left alone.
        if (att == null || att == victim || att.getServer() == null) return;
        if (!friends(NationData.get(att.getServer()), att, victim)) return;
        // Cancelling drops the whole hit, not just part of its damage.
        e.setCanceled(true); // hit without effect
    }
}
