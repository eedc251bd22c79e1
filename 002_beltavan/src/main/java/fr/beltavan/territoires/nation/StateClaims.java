/*
 * Handles a player's request to claim or give up a state for their nation. It checks membership
 * and that the player may edit claims, then calls NationData and returns an Outcome whose message
 * goes to the player. A successful claim or release is also sent to every other online member of
 * the nation. Releasing a state is refused while WarHooks reports it locked.
 */
package fr.beltavan.territoires.nation;

import fr.beltavan.territoires.api.WarHooks;
import fr.beltavan.territoires.command.NationCommands;
import fr.beltavan.territoires.etats.Etat;
import fr.beltavan.territoires.etats.Etats;
import fr.beltavan.territoires.util.Msg;
import fr.beltavan.territoires.util.Tr;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Revendication/abandon d'États : seul l'exécutif (chef + ministres) y touche,
 * les guerres verrouillent les États en jeu, et les membres sont avertis.
 */
public final class StateClaims {
    private StateClaims() {}

    /** Résultat d'une action — message FR pour l'interface. */
    public record Outcome(boolean ok, String message) {}

    public static String stateName(int stateId) {
        // Falls back to a numbered label when state data is not loaded. An id with no state is
        // named as the sea.
        if (!Etats.estCharge()) return Tr.f("État %s", stateId);
        Etat e = Etats.get().parId(stateId);
        return e == null ? "la mer" : e.nom();
    }

    /** Revendique ou abandonne selon [claim]. */
    public static Outcome act(ServerPlayer sp, int stateId, boolean claim) {
        NationData d = NationData.get(sp.getServer());
        Nation n = d.ofPlayer(sp.getUUID());
        if (n == null) return new Outcome(false, "Vous n'appartenez à aucune nation.");
        if (!NationCommands.canEditClaims(n, sp.getUUID()))
            return new Outcome(false, "Seuls le chef et les ministres peuvent modifier le territoire.");
        long now = System.currentTimeMillis();
        String name = stateName(stateId);

        if (claim) {
            // Read before the claim, so the trading-post notice goes out only when there was none
            // before and the newly claimed state became it. That notice is sent ahead of the
            // general claim notice.
            int avant = NationData.comptoirState(n);
            NationData.Claim c = d.claimState(n, stateId, now);
            if (c.result() == ClaimResult.OK && avant == 0 && NationData.comptoirState(n) == stateId)
                notifyMembers(sp, n, Tr.f("Comptoir commercial établi à %s : un port loin de vos terres.", name));
            if (c.result() == ClaimResult.OK) {
                notifyMembers(sp, n, Tr.f("%s a revendiqué %s (%s PP). Territoire : %s États (étrangers : %s / %s).",
                        sp.getGameProfile().getName(), name, fmt(c.cost()),
                        n.states.size(), NationData.capStates(n), d.maxStates(n)));
                return new Outcome(true, Tr.f("%s revendiqué pour %s PP.", name, fmt(c.cost())));
            }
            if (c.result() == ClaimResult.NOT_ENOUGH_PP)
                return new Outcome(false, Tr.f("Il faut %s PP pour revendiquer %s (vous en avez %s).",
                        fmt(c.cost()), name, (int) n.pp));
            return new Outcome(false, name + " : " + c.result().message);
        }

        // The war lock is checked only for releasing a state, never for claiming one.
        String lock = WarHooks.locked(stateId);
        if (lock != null) return new Outcome(false, name + " : " + lock);
        ClaimResult r = d.unclaimState(n, stateId);
        // Only UNCLAIMED counts as success; any other result returns its own message.
        if (r != ClaimResult.UNCLAIMED) return new Outcome(false, name + " : " + r.message);
        notifyMembers(sp, n, Tr.f("%s a abandonné %s.", sp.getGameProfile().getName(), name));
        return new Outcome(true, Tr.f("%s abandonné.", name));
    }

    private static void notifyMembers(ServerPlayer actor, Nation n, String text) {
        // The acting player is skipped, and members who are offline receive nothing.
        for (UUID m : n.members.keySet()) {
            if (m.equals(actor.getUUID())) continue;
            ServerPlayer p = actor.getServer().getPlayerList().getPlayer(m);
            if (p != null) p.sendSystemMessage(Msg.info(text));
        }
    }

    /**
     * Rounds to the nearest integer with halves rounded up: 12.5 gives 13 and -2.5 gives -2.
     */
    public static String fmt(double v) { return String.valueOf((int) Math.round(v)); }
}
