package fr.beltavan.guerre.war;

import fr.beltavan.guerre.GConfig;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.nation.Rank;
import fr.beltavan.territoires.util.Msg;
import fr.beltavan.territoires.util.Tr;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** Cessez-le-feu : un chef de camp propose une pause de quelques heures, le chef du camp
 *  adverse l'accepte. Pendant ce temps, pas de combats ni de points entre les deux camps ;
 *  occupations et points acquis sont conservés.
 *  État : {@link GuerreData#cessez} (id conflit → fin) et {@link GuerreData#cessezProp}
 *  (id conflit → {camp proposant, heures, date}). */
public final class CessezLeFeu {

    private CessezLeFeu() {}

    /** Fin du cessez-le-feu en cours entre a et b (dans le conflit qui les oppose), 0 sinon. */
    public static long fin(UUID a, UUID b) {
        // Two nations with no conflict between them have no ceasefire.
        Conflits.Conflit c = Conflits.de(a, b);
        Long f = c == null ? null : GuerreService.data().cessez.get(c.id);
        // An end date that has passed but is still stored, because suivre has not removed it yet,
        // already counts as no ceasefire (0).
        return f != null && f > System.currentTimeMillis() ? f : 0L;
    }

    /** Combats suspendus entre a et b ? */
    public static boolean actif(UUID a, UUID b) {
        return fin(a, b) > 0L;
    }

    /** Vrai si la nation est en guerre et sous cessez-le-feu avec tous ses ennemis. */
    public static boolean partout(NationData d, UUID n) {
        // Stays false when the nation has no enemies, so a nation at peace is never reported as
        // under ceasefire everywhere.
        boolean guerre = false;
        for (UUID e : d.diplomacy().enemies(n)) {
            if (!actif(n, e)) return false;
            guerre = true;
        }
        return guerre;
    }

    /** Propose un cessez-le-feu de quelques heures au chef du camp adverse. */
    public static String proposer(ServerPlayer sp, Nation moi, Nation ennemi, int heures) {
        if (!moi.atLeast(sp.getUUID(), Rank.MINISTRE))
            return "Seuls le chef et les ministres négocient un cessez-le-feu.";
        int max = GConfig.get(GConfig.CESSEZ_HEURES_MAX);
        // A maximum of 0 or less turns ceasefires off. With a maximum of 6, durations from 1 to 6
        // hours are accepted.
        if (max <= 0) return "Pas de cessez-le-feu sur ce serveur.";
        if (heures < 1 || heures > max) return Tr.f("Durée d'un cessez-le-feu : de 1 à %s heures.", max);
        Conflits.Conflit c = Conflits.entreChefs(GuerreService.nations(), moi.id, ennemi.id);
        if (c == null) return "Seuls les chefs des deux camps négocient un cessez-le-feu.";
        if (actif(moi.id, ennemi.id)) return "Un cessez-le-feu est déjà en cours.";
        GuerreData g = GuerreService.data();
        long[] avant = g.cessezProp.get(c.id);
        int camp = Conflits.camp(c, moi.id);
        // avant[0] holds the proposing camp. Each conflict has at most one pending proposal: your
        // own, or the enemy's, which must be answered first.
        if (avant != null && avant[0] == camp) return "Votre proposition attend déjà une réponse.";
        if (avant != null) return "L'ennemi vous propose déjà un cessez-le-feu : acceptez-le ou refusez-le.";
        // Stored as {camp, hours, creation time}; setDirty keeps the proposal across a restart.
        g.cessezProp.put(c.id, new long[]{camp, heures, System.currentTimeMillis()});
        g.setDirty();
        for (ServerPlayer p : GuerreService.server.getPlayerList().getPlayers())
            if (ennemi.atLeast(p.getUUID(), Rank.MINISTRE)) {
                p.sendSystemMessage(Msg.info(Tr.f("🏳 %s vous propose un cessez-le-feu de %s h (/guerre pour répondre).",
                        moi.officialName(), heures)));
                GuerreVue.rafraichir(p);
            }
        // L'ennemi de test accepte aussitôt.
        return GuerreService.estTest(ennemi) ? accepter(null, ennemi, moi) : null;
    }

    /** Accepte la proposition du camp adverse. {@code sp} null : acceptation automatique (ennemi de test). */
    public static String accepter(ServerPlayer sp, Nation moi, Nation de) {
        // Only the automatic acceptance passes a null sp; every real player must hold at least
        // minister rank.
        if (sp != null && !moi.atLeast(sp.getUUID(), Rank.MINISTRE))
            return "Seuls le chef et les ministres négocient un cessez-le-feu.";
        Conflits.Conflit c = Conflits.entreChefs(GuerreService.nations(), moi.id, de.id);
        GuerreData g = GuerreService.data();
        long[] prop = c == null ? null : g.cessezProp.get(c.id);
        // A camp can only answer the other camp's proposal, never its own.
        if (prop == null || prop[0] == Conflits.camp(c, moi.id)) return "Cette proposition n'existe plus.";
        // The proposal is consumed here, so a second acceptance finds nothing.
        g.cessezProp.remove(c.id);
        // Hours to milliseconds: 3 h ends at now + 10,800,000 ms.
        g.cessez.put(c.id, System.currentTimeMillis() + prop[1] * 3_600_000L);
        g.setDirty();
        GuerreService.server.getPlayerList().broadcastSystemMessage(Msg.ok(Tr.f(
                "🏳 Cessez-le-feu de %s h entre %s et %s : pas de combats ni de points entre les deux camps.",
                prop[1], de.officialName(), moi.officialName())), false);
        for (ServerPlayer p : GuerreService.server.getPlayerList().getPlayers()) GuerreVue.rafraichir(p);
        return null;
    }

    /** Refuse la proposition du camp adverse. */
    public static String refuser(ServerPlayer sp, Nation moi, Nation de) {
        if (!moi.atLeast(sp.getUUID(), Rank.MINISTRE))
            return "Seuls le chef et les ministres négocient un cessez-le-feu.";
        Conflits.Conflit c = Conflits.entreChefs(GuerreService.nations(), moi.id, de.id);
        GuerreData g = GuerreService.data();
        long[] prop = c == null ? null : g.cessezProp.get(c.id);
        // Same rule as accepter: only the other camp's proposal can be refused.
        if (prop == null || prop[0] == Conflits.camp(c, moi.id)) return "Cette proposition n'existe plus.";
        g.cessezProp.remove(c.id);
        g.setDirty();
        for (ServerPlayer p : GuerreService.server.getPlayerList().getPlayers())
            if (de.atLeast(p.getUUID(), Rank.MINISTRE)) {
                p.sendSystemMessage(Msg.error(Tr.f("%s refuse votre cessez-le-feu.", moi.officialName())));
                GuerreVue.rafraichir(p);
            }
        return null;
    }

    /** Oublie les cessez-le-feu échus (annoncés) et ce qui reste des conflits terminés. */
    static boolean suivre(GuerreData g, long now) {
        // Pending proposals of ended or unknown conflicts are dropped without announcement.
        boolean change = g.cessezProp.keySet().removeIf(id -> finie(id));
        Iterator<Map.Entry<Integer, Long>> it = g.cessez.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Long> e = it.next();
            // Keeps a ceasefire only while it is still running and its conflict is active; expired
            // ones and those of ended conflicts are removed.
            if (e.getValue() > now && !finie(e.getKey())) continue;
            Conflits.Conflit c = Conflits.parId(e.getKey());
            // The resumption of fighting is announced only for a conflict that is still active;
            // ceasefires of ended conflicts go silently.
            if (c != null && c.actif())
                GuerreService.server.getPlayerList().broadcastSystemMessage(Msg.error(Tr.f(
                        "Fin du cessez-le-feu entre %s et %s : les combats reprennent.",
                        c.nom(c.declarant), c.nom(c.cible))), false);
            it.remove();
            change = true;
        }
        // True when either map changed.
        return change;
    }

    private static boolean finie(int id) {
        // An id that is no longer known counts as finished.
        Conflits.Conflit c = Conflits.parId(id);
        return c == null || !c.actif();
    }
}
