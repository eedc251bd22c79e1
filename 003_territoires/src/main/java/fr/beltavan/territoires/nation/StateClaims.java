package fr.beltavan.territoires.nation;

import fr.beltavan.territoires.command.NationCommands;
import fr.beltavan.territoires.etats.Etat;
import fr.beltavan.territoires.etats.Etats;
import fr.beltavan.territoires.util.Msg;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Revendication / abandon d'un État par une nation.
 *
 * <p>L'action réelle est faite par {@link NationData#claimState} / {@link NationData#unclaimState} :
 * cette classe ne fait que contrôler le grade, appeler l'action et prévenir les membres.
 */
public final class StateClaims {

    private StateClaims() {}

    /** @param ok vrai si l'action a réussi */
    public record Outcome(boolean ok, String message) {}

    /** Libellé d'un État pour le message. */
    public static String stateName(int id) {
        // Before the Etats data is loaded, the id stands in as the label.
        if (!Etats.estCharge()) return "État " + id;
        Etat e = Etats.get().parId(id);
        // An id with no matching Etat is labelled as the sea.
        return e == null ? "la mer" : e.nom();
    }

    /**
     * Revendique (ou abandonne) {@code stateId} pour la nation du joueur, si son grade
     * permet de modifier le territoire.
     */
    public static Outcome act(ServerPlayer sp, int stateId, boolean claim) {
        NationData d = NationData.get(sp.getServer());
        Nation n = d.ofPlayer(sp.getUUID());
        if (n == null) {
            return new Outcome(false, "Vous n'appartenez à aucune nation.");
        }
        // The rank is checked before any claim data is touched.
        if (!NationCommands.canEditClaims(n, sp.getUUID())) {
            return new Outcome(false, "Seuls le chef et les ministres peuvent modifier le territoire.");
        }
        long now = System.currentTimeMillis();
        String name = stateName(stateId);
        if (claim) {
            NationData.Claim c = d.claimState(n, stateId, now);
            if (c.result() == ClaimResult.OK) {
                // The actor is excluded from this broadcast and gets the Outcome message instead.
                notifyMembers(sp, n, sp.getGameProfile().getName() + " a revendiqué " + name
                        + " (" + fmt(c.cost()) + " PP). Territoire : " + n.states.size()
                        + " États (étrangers : " + NationData.foreignStates(n) + " / "
                        + d.maxStates(n) + ").");
                return new Outcome(true, name + " revendiqué pour " + fmt(c.cost()) + " PP.");
            }
            if (c.result() == ClaimResult.NOT_ENOUGH_PP) {
                return new Outcome(false, "Il faut " + fmt(c.cost()) + " PP pour revendiquer "
                        + name + " (vous en avez " + (int) n.pp + ").");
            }
            return new Outcome(false, name + " : " + c.result().message);
        }
        ClaimResult r = d.unclaimState(n, stateId);
        // Only UNCLAIMED counts as a successful abandonment. Any other result is reported with its
        // message.
        if (r != ClaimResult.UNCLAIMED) return new Outcome(false, name + " : " + r.message);
        notifyMembers(sp, n, sp.getGameProfile().getName() + " a abandonné " + name + ".");
        return new Outcome(true, name + " abandonné.");
    }

    private static void notifyMembers(ServerPlayer actor, Nation n, String text) {
        for (UUID m : n.members.keySet()) {
            if (m.equals(actor.getUUID())) continue;
            ServerPlayer p = actor.getServer().getPlayerList().getPlayer(m);
            // Offline members get null and are skipped. Nothing is queued for them.
            if (p != null) p.sendSystemMessage(Msg.info(text));
        }
    }

    public static String fmt(double v) {
        // Rounds half up before truncating to int: 2.5 gives "3", and -2.5 gives "-2".
        return String.valueOf((int) Math.round(v));
    }
}
