/*
 * Applies the war rules between nations: which region an attacker may target in a slot, whether a
 * region is on the front, war goals and pre-war claims paid in political power (PP), capitulation,
 * truces and limits on new declarations. All persistent state is held in the `GuerreData` object
 * returned by `GuerreService.data()` (targets, goals, claims, truces, known war pairs,
 * capitulations, occupations). Methods that change it call `setDirty()`. Player entry points first
 * check the MINISTRE rank and then call a package-level overload; both return null on success or a
 * message to show. `suivre` is the periodic pass: it runs the other trackers, cleans up ended
 * wars, sets up new ones through `nouvelle`, expires truces and announces goals once their
 * deadline passes. `suivreCreneau` separately watches the combat slot opening and closing through
 * two static flags.
 */
package fr.beltavan.guerre.war;

import fr.beltavan.guerre.GConfig;
import fr.beltavan.guerre.mixin.DiplomacyWarsAccessor;
import fr.beltavan.territoires.etats.Etat;
import fr.beltavan.territoires.etats.Etats;
import fr.beltavan.territoires.nation.Diplomacy;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.nation.Rank;
import fr.beltavan.territoires.util.Msg;
import fr.beltavan.territoires.util.Tr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class Regles {
    /**
     * Return values of `front`: not attackable, attackable from land, or attackable only as a
     * landing on a coastal state.
     */
    public static final int HORS_FRONT = 0;
    public static final int FRONT = 1;
    public static final int DEBARQUEMENT = 2;
    /**
     * Minutes after declaration at which goals lock in a war involving the test nation, replacing
     * the `BUTS_DELAI_MIN` setting.
     */
    public static final int BUTS_DELAI_TEST_MIN = 5;

    private Regles() {}

    /**
     * True when the state is held by a nation other than its owner and the attacker is that owner
     * or allied with it. Such a state can be retaken whatever the chosen target; a null owner or
     * tenant gives false.
     */
    static boolean liberation(NationData d, Nation owner, Nation tenant, UUID att) {
        return owner != null && tenant != null && !tenant.id.equals(owner.id)
                && (owner.id.equals(att)
                || d.diplomacy().relation(att, owner.id) == Diplomacy.Relation.ALLIANCE);
    }

    /**
     * Targets are stored as {state id, frozen flag} under the key built from the attacker and the
     * enemy; 0 means no target has been chosen.
     */
    public static int cible(UUID moi, UUID ennemi) {
        int[] c = GuerreService.data().cibles.get(GuerreData.cle(moi, ennemi));
        return c == null ? 0 : c[0];
    }

    public static boolean cibleFigee(UUID moi, UUID ennemi) {
        int[] c = GuerreService.data().cibles.get(GuerreData.cle(moi, ennemi));
        return c != null && c[1] == 1;
    }

    /**
     * With `CIBLE_UNIQUE` off every state passes, and liberations always pass. Otherwise the state
     * must be the one the attacker chose against its current tenant, so a null tenant fails.
     */
    public static boolean cibleOk(NationData d, int st, Nation owner, Nation tenant, UUID att) {
        if (!((Boolean) GConfig.get(GConfig.CIBLE_UNIQUE))) return true;
        if (liberation(d, owner, tenant, att)) return true;
        return tenant != null && cible(att, tenant.id) == st;
    }

    public static String cibler(ServerPlayer sp, Nation moi, Nation ennemi, int st) {
        if (!moi.atLeast(sp.getUUID(), Rank.MINISTRE))
            return "Seuls le chef et les ministres choisissent la région à attaquer.";
        return cibler(moi, ennemi, st);
    }

    /**
     * Checks run in order: single-target mode on, a war exists, the current target is not frozen
     * on another state, the state is held by this enemy and is not ours, and the state is on the
     * front. The target is stored only after all of them pass.
     */
    static String cibler(Nation moi, Nation ennemi, int st) {
        if (!((Boolean) GConfig.get(GConfig.CIBLE_UNIQUE)))
            return "Pas de cible unique sur ce serveur : toutes les régions sur le front sont attaquables.";
        NationData d = GuerreService.nations();
        Diplomacy.War w = d.diplomacy().war(moi.id, ennemi.id);
        if (w == null) return "Vous n'êtes pas en guerre avec cette nation.";
        GuerreData g = GuerreService.data();
        String k = GuerreData.cle(moi.id, ennemi.id);
        int[] avant = g.cibles.get(k);
        // Re-picking the same frozen state is allowed and simply rewrites the entry; only
        // switching to a different state is refused until the slot ends.
        if (avant != null && avant[1] == 1 && avant[0] != st)
            return Tr.f("Cible déjà fixée pour ce créneau : %s. Vous en choisirez "
                    + "une autre au prochain créneau.", nom(avant[0]));
        Nation owner = d.ownerOfState(st);
        Nation tenant = GuerreService.tenant(d, st);
        // Both the tenant and the owner are tested: the state must currently be held by this
        // enemy, and states we own but lost are excluded here since liberation needs no target.
        if (owner == null || tenant == null || !tenant.id.equals(ennemi.id)
                || owner.id.equals(moi.id))
            return "Choisissez un État tenu par cette nation ennemie.";
        if (front(d, st, owner, tenant, moi.id) == HORS_FRONT)
            return "Cet État est hors du front : prenez d'abord un État voisin (ou visez un État côtier).";
        // Pendant un créneau (ou contre la nation de test), la cible est figée jusqu'à sa fin
        boolean fige = GuerreService.creneauOuvert() || testee(w);
        // A fresh array replaces any earlier entry, so the frozen flag always reflects the moment
        // of this choice.
        g.cibles.put(k, new int[] {st, fige ? 1 : 0});
        g.setDirty();
        long now = System.currentTimeMillis();
        // Only online players are told: members of the attacker get a confirmation, and members of
        // the enemy get a warning naming the state. Everyone else gets nothing.
        for (ServerPlayer p : GuerreService.server.getPlayerList().getPlayers()) {
            if (moi.isMember(p.getUUID())) {
                p.sendSystemMessage(Msg.ok(Tr.f("⚔ Cible choisie contre %s : %s%s",
                        ennemi.officialName(), nom(st),
                        fige ? Tr.f(" (jusqu'à la fin du créneau)") :
                                Tr.f(" (modifiable jusqu'à l'ouverture des combats)"))));
            } else if (ennemi.isMember(p.getUUID())) {
                p.sendSystemMessage(Msg.error(Tr.f("⚔ %s va attaquer %s : défendez son point de contrôle !",
                        moi.officialName(), nom(st))));
            }
        }
        return null;
    }

    /**
     * Returns `FRONT` when fronts are disabled or any argument is null, so callers that lack
     * context never block an attack.
     */
    public static int front(NationData d, int st, Nation owner, Nation tenant, UUID att) {
        if (!((Boolean) GConfig.get(GConfig.FRONTS)) || owner == null
                || tenant == null || att == null) return FRONT;
        Diplomacy dip = d.diplomacy();
        long now = System.currentTimeMillis();
        // Libérer un État de son camp occupé par l'ennemi est toujours possible
        if (!tenant.id.equals(owner.id) &&
                (owner.id.equals(att) ||
                dip.relation(att, owner.id) == Diplomacy.Relation.ALLIANCE))
            return FRONT;
        // An unknown state id is treated as on the front rather than refused.
        Etat e = Etats.get().parId(st);
        if (e == null) return FRONT;
        // A neighbour puts the state on the front if it is held by the attacker, or by an ally of
        // the attacker that is at war with the tenant right now. Neighbours held by the same
        // tenant or by no one are ignored.
        for (int v : e.voisins()) {
            Nation t = GuerreService.tenant(d, v);
            if (t == null || t.id.equals(tenant.id)) continue;
            if (t.id.equals(att)) return FRONT;
            if (dip.relation(t.id, att) == Diplomacy.Relation.ALLIANCE
                    && dip.atWar(t.id, tenant.id, now)) return FRONT;
        }
        // Checked only after no land link was found, so a coastal state reachable by land still
        // reports `FRONT`.
        if (((Boolean) GConfig.get(GConfig.DEBARQUEMENT)) && e.cotiere())
            return DEBARQUEMENT;
        return HORS_FRONT;
    }


    /**
     * Deadline after which war goals can no longer be changed. For test wars it is the declaration
     * time plus 5 minutes. Otherwise it is the later of the combat start and declaration plus
     * `BUTS_DELAI_MIN` minutes. Example: declared at T with a 30-minute delay and combat starting
     * at T+60 min gives T+60 min.
     */
    public static long limiteButs(Diplomacy.War w) {
        if (testee(w))
            return w.declaredAt() + Regles.BUTS_DELAI_TEST_MIN * 60_000L;
        return Math.max(w.startsAt(), w.declaredAt()
                + ((Integer) GConfig.get(GConfig.BUTS_DELAI_MIN)).intValue() * 60_000L);
    }

    /**
     * Returns false when no server is running. Otherwise true if the test nation declared this
     * war, or if this war equals the one between its declarer and the test nation.
     */
    static boolean testee(Diplomacy.War w) {
        UUID t = GuerreService.server == null ? null : GuerreService.data().testNation;
        return t != null && w != null
                && (w.declarer().equals(t) || w.equals(GuerreService.nations().diplomacy().war(w.declarer(), t)));
    }

    public static GuerreData.Buts buts(UUID moi, UUID ennemi) {
        return GuerreService.data().buts.get(GuerreData.cle(moi, ennemi));
    }

    /**
     * A war with no goals record counts nothing as outside its goals; only an existing record that
     * lacks the state does.
     */
    public static boolean horsBut(Nation moi, Nation ennemi, int st) {
        if (moi == null || ennemi == null) return false;
        GuerreData.Buts b = buts(moi.id, ennemi.id);
        return b != null && !b.contient(st);
    }

    /**
     * Unknown states weigh 1; otherwise the weight comes from `Bareme.poidsEtat` for that owner.
     */
    public static double valeur(Nation owner, int st) {
        Etat e = Etats.get().parId(st);
        return e == null ? 1 : Bareme.poidsEtat(owner, e);
    }

    public static String fixerButs(net.minecraft.server.level.ServerPlayer sp,
                                   Nation moi, Nation ennemi, int[] etats) {
        if (!moi.atLeast(sp.getUUID(), Rank.MINISTRE))
            return "Seuls le chef et les ministres fixent les buts de guerre.";
        return fixerButs(moi, ennemi, etats);
    }

    /**
     * Only the declarer may set goals, only while a goals record exists, and only before it is
     * announced or the `limiteButs` deadline passes. The submitted list then fully replaces the
     * previous one.
     */
    static String fixerButs(Nation moi, Nation ennemi, int[] etats) {
        NationData d = GuerreService.nations();
        int max = (Integer) GConfig.get(GConfig.BUTS_MAX);
        if (max <= 0) return "Pas de buts de guerre sur ce serveur.";
        Set<Integer> avant0 = new java.util.HashSet<>();
        Diplomacy.War w = d.diplomacy().war(moi.id, ennemi.id);
        if (w == null) return "Vous n'êtes pas en guerre avec cette nation.";
        if (!moi.id.equals(w.declarer()))
            return "Seule la nation qui a déclaré la guerre fixe des buts de guerre.";
        GuerreData g = GuerreService.data();
        GuerreData.Buts b = g.buts.get(GuerreData.cle(moi.id, ennemi.id));
        long now = System.currentTimeMillis();
        // Wars that got no goals record in `nouvelle` stay without goals for their whole length.
        if (b == null)
            return "Pas de buts de guerre dans cette guerre (déclarée avant leur mise "
                    + "en place) : les annexions y gardent leur prix normal.";
        if (b.annonce || now >= limiteButs(w))
            return "Les buts de guerre ne sont plus modifiables : ils ont été annoncés.";
        java.util.Set<Integer> vus = new java.util.HashSet<>();
        // Duplicates are skipped via `vus`. Each state must be owned (not merely held) by the
        // enemy. Reachability is required only for states not already in the goals, so goals kept
        // from before survive a border change.
        for (int st : etats) {
            if (!vus.add(st)) continue;
            Nation owner = d.ownerOfState(st);
            if (owner == null || !owner.id.equals(ennemi.id))
                return "Un but de guerre doit être un État de la nation ennemie.";
            if (!b.contient(st) && !butPossible(moi, st))
                return Tr.f("%s n'est pas à votre frontière (terrestre ou maritime) : il "
                        + "ne peut pas être un but de guerre.", nom(st));
        }
        // The limit applies to distinct states after duplicates are removed.
        if (vus.size() > max) return Tr.f("%s régions au plus en buts de guerre.", max);
        for (int st : b.etats) avant0.add(st);
        int ajouts = 0;
        for (int st : vus) if (!avant0.contains(st)) ajouts++;
        int retraits = 0;
        for (int st : avant0) if (!vus.contains(st)) retraits++;
        // Chaque région ajoutée coûte des PP, chaque région retirée les rembourse
        double net = (ajouts - retraits) * ((Integer) GConfig.get(GConfig.BUT_PP)).doubleValue();
        long maintenant = System.currentTimeMillis();
        // If PP cannot be spent the method returns before `b.etats` is touched, so the goals stay
        // as they were.
        if (net > 0 && !moi.spendPp(net, maintenant))
            return Tr.f("Puissance politique insuffisante : %s PP nécessaires (%s par région revendiquée).",
                    (int) net, GConfig.get(GConfig.BUT_PP));
        if (net < 0) moi.addPp(-net, maintenant);
        // The new array follows the `HashSet` iteration order, not the order the caller gave.
        b.etats = vus.stream().mapToInt(Integer::intValue).toArray();
        g.setDirty();
        d.setDirty();
        return null;
    }

    /**
     * A state is reachable if any neighbour belongs to the nation, or if it is coastal and the
     * nation owns at least one coastal state anywhere. Unknown states and a null nation give
     * false.
     */
    public static boolean butPossible(Nation moi, int st) {
        Etats et = Etats.get();
        Etat e = et.parId(st);
        if (e == null || moi == null) return false;
        for (int v : e.voisins()) {
            if (moi.states.contains(v)) return true;
        }
        // Un État côtier est atteignable par la mer depuis tout État côtier de la nation
        if (e.cotiere()) {
            for (int x : moi.states) {
                Etat m = et.parId(x);
                if (m != null && m.cotiere()) return true;
            }
        }
        return false;
    }

    public static boolean estBut(Nation moi, Nation ennemi, int st) {
        if (moi == null || ennemi == null) return false;
        GuerreData.Buts b = buts(moi.id, ennemi.id);
        return b != null && b.contient(st);
    }

    /**
     * Unknown state ids appear as "?" in the joined list.
     */
    static String nomsEtats(int[] etats) {
        List<String> noms = new ArrayList<>();
        Etats e = Etats.get();
        for (int st : etats) {
            Etat x = e.parId(st);
            noms.add(x == null ? "?" : x.nom());
        }
        return String.join(", ", noms);
    }

    /**
     * Returns the distance in blocks from (x, z) to the nearest chunk of a foreign state within
     * `max`, or -1 if none is closer than `max` or `max` is not positive. Chunks are scanned in a
     * square of radius `(max >> 4) + 1` chunks around the point's chunk. Example: max 40 gives r =
     * 3, a 7×7 chunk grid.
     */
    public static int distanceFrontiere(int st, int x, int z, int max) {
        if (max <= 0) return -1;
        Etats et = Etats.get();
        NationData d = GuerreService.nations();
        Nation proprio = d.ownerOfState(st);
        Map<Integer, Boolean> etranger = new HashMap<>();
        int r = (max >> 4) + 1;
        int cx = x >> 4;
        int cz = z >> 4;
        double best = Double.MAX_VALUE;
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                int id = et.idTerre(cx + dx, cz + dz);
                // Id 0 chunks and chunks of the same state are never borders.
                if (id == 0 || id == st) continue;
                // A state counts as foreign when it has another owner, or when either owner is
                // null. The answer is cached per state id so each owner is looked up once per
                // call.
                boolean autre = etranger.computeIfAbsent(id, k -> {
                    Nation o = d.ownerOfState(k);
                    return proprio == null || o == null || !o.id.equals(proprio.id);
                });
                if (!autre) continue;
                // Distance du point au chunk étranger le plus proche
                int x0 = (cx + dx) << 4;
                int z0 = (cz + dz) << 4;
                // Distance from the point to the chunk's block range [x0, x0+15] on each axis,
                // zero when the point lies inside it. Example: x = 100 against a chunk starting at
                // 112 gives 12.
                double ddx = Math.max(Math.max(x0 - x, 0), x - (x0 + 15));
                double ddz = Math.max(Math.max(z0 - z, 0), z - (z0 + 15));
                best = Math.min(best, Math.sqrt(ddx * ddx + ddz * ddz));
            }
        }
        return best < max ? (int) best : -1;
    }

    static String nom(int st) {
        Etat e = Etats.get().parId(st);
        return e == null ? "?" : e.nom();
    }

    /**
     * Capitulation of a whole camp in a conflict: it needs the feature on, a valid camp and a
     * leader for the losing camp. It is met either when the winning camp's net score reaches
     * `CAPITULATION_POINTS` (if positive), or when the losing leader capitulates before any single
     * member of the winning camp.
     */
    public static boolean capituleCamp(NationData d, Conflits.Conflit c, int campVaincu) {
        if (c == null || campVaincu < 0 || !(Boolean) GConfig.get(GConfig.CAPITULATION)) return false;
        Nation chefV = Conflits.chef(d, c, campVaincu);
        if (chefV == null) return false;
        int seuil = (Integer) GConfig.get(GConfig.CAPITULATION_POINTS);
        if (seuil > 0) {
            if (Conflits.net(d, c, 1 - campVaincu) >= seuil) return true;
        }
        for (Nation w : Conflits.membres(d, c, 1 - campVaincu)) {
            if (capitule(d, chefV, w)) return true;
        }
        return false;
    }

    /**
     * Requires the feature on, both nations present, the loser owning at least one state and the
     * two currently at war. Then either the winner's score against the loser reaches the points
     * threshold (if positive), or all of these hold: the winner occupies at least one of the
     * loser's states, the capital is occupied by anyone, and the share of the loser's states
     * occupied by anyone reaches `CAPITULATION_ETATS_PCT`.
     */
    public static boolean capitule(NationData d, Nation vaincu, Nation vainqueur) {
        if (!(Boolean) GConfig.get(GConfig.CAPITULATION)) return false;
        if (vaincu == null || vainqueur == null) return false;
        if (vaincu.states.isEmpty()) return false;
        if (!d.diplomacy().atWar(vaincu.id, vainqueur.id, System.currentTimeMillis())) return false;

        int seuil = (Integer) GConfig.get(GConfig.CAPITULATION_POINTS);
        if (seuil > 0 && GuerreService.score(vainqueur, vaincu) >= seuil) return true;

        GuerreData g = GuerreService.data();
        int[] occ = occupes(g, vaincu, vainqueur.id);
        boolean capitale = vaincu.capitalState != 0 && g.occupations.containsKey(vaincu.capitalState);
        // Integer form of the percentage test. Example: 10 states, 50 %, 5 occupied gives 500 >=
        // 500, which is true. A `capitalState` of 0 means no capital and blocks this path.
        return occ[1] > 0 && capitale && occ[0] * 100 >= (Integer)
                GConfig.get(GConfig.CAPITULATION_ETATS_PCT) * vaincu.states.size();
    }


    /**
     * Shared set that is emptied each time `suivreCreneau` sees a slot close.
     */
    static final java.util.Set<Integer> POINTS_DEFENSE = new java.util.HashSet<>();
    /**
     * Last slot state seen by `suivreCreneau`, meaningful only once `creneauConnu` is true.
     */
    private static boolean creneauAvant;
    private static boolean creneauConnu;
    /**
     * Minutes a claim against the test nation takes to become ready, replacing
     * `JUSTIFICATION_HEURES`.
     */
    public static final int JUSTIF_TEST_MIN = 2;

    /**
     * Does nothing unless this is the first call or the slot state changed since the last call. On
     * opening, every stored target becomes frozen. On closing, non-test targets are dropped and
     * `POINTS_DEFENSE` is cleared. A first call made while the slot is closed only records the
     * state, so nothing is cleared then.
     */
    static void suivreCreneau() {
        boolean ouvert = GuerreService.creneauOuvert();
        if (creneauConnu && ouvert == creneauAvant) return;
        GuerreData g = GuerreService.data();
        UUID test = g.testNation;
        boolean change = false;
        if (ouvert) {
            // À l'ouverture, toutes les cibles choisies sont figées
            for (int[] v : g.cibles.values()) {
                if (v[1] == 0) {
                    v[1] = 1;
                    change = true;
                }
            }
        } else if (creneauConnu) {
            // À la fermeture, on oublie les cibles (sauf celles impliquant la nation de test)
            POINTS_DEFENSE.clear();
            // With no test nation every target is removed; otherwise keys whose text contains the
            // test nation's UUID are kept. `removeIf` reports whether anything was removed.
            change = g.cibles.entrySet().removeIf(en -> test == null || !en.getKey().contains(test.toString()));
        }
        creneauAvant = ouvert;
        creneauConnu = true;
        if (change) g.setDirty();
    }

    /**
     * Makes the next `suivreCreneau` call act as a first call: it re-freezes targets if the slot
     * is open and does not clear anything if it is closed.
     */
    static void oublierCreneau() {
        creneauConnu = false;
    }

    /** Renvoie {États occupés au total, États occupés par {@code par}}. */
    static int[] occupes(GuerreData g, Nation n, UUID par) {
        // Only the nation's current states are counted; a state absent from the occupations map is
        // free. An occupied state adds 1 to the total whoever holds it.
        int tous = 0;
        int lui = 0;
        for (int st : n.states) {
            UUID o = g.occupations.get(st);
            if (o == null) continue;
            tous++;
            if (o.equals(par)) lui++;
        }
        return new int[] {tous, lui};
    }

    /**
     * Remaining protection in ms for a defender against the nation that declared on it. Returns -1
     * when protection is off, there is no such war, the defender declared it, or the attacker
     * already occupies one of the defender's states. Example: 3 days of protection and combat
     * started 1 day ago leave 2 days. After expiry it returns 0, not -1.
     */
    public static long protection(NationData d, Nation defenseur, Nation attaquant) {
        int jours = (Integer) GConfig.get(GConfig.PROTECTION_JOURS);
        Diplomacy.War w = d.diplomacy().war(defenseur.id, attaquant.id);
        if (jours <= 0 || w == null || !attaquant.id.equals(w.declarer())) return -1L;
        if (occupes(GuerreService.data(), defenseur, attaquant.id)[1] > 0) return -1L;
        return Math.max(0L, w.startsAt() + jours * 86_400_000L - System.currentTimeMillis());
    }

    /**
     * `actives` holds pair keys split on "|". Each pair is tested in both directions and recorded
     * under the key (winner, loser), which is later split on ">". Only capitulations not already
     * stored are broadcast, and none is broadcast when the loser is the test nation.
     */
    static void suivreCapitulations(NationData d, GuerreData g, Set<String> actives) {
        Set<String> maintenant = new HashSet<>();
        for (String k : actives) {
            String[] ab = k.split("\\|");
            Nation a = d.byId(UUID.fromString(ab[0]));
            Nation b = d.byId(UUID.fromString(ab[1]));
            if (a == null || b == null) continue;
            if (capitule(d, a, b)) maintenant.add(GuerreData.cle(b.id, a.id));
            if (capitule(d, b, a)) maintenant.add(GuerreData.cle(a.id, b.id));
        }
        for (String k : maintenant) {
            if (g.capitulations.contains(k)) continue;
            String[] vv = k.split(">");
            Nation v = d.byId(UUID.fromString(vv[0]));
            Nation x = d.byId(UUID.fromString(vv[1]));
            if (v != null && x != null && !GuerreService.estTest(x)) {
                GuerreService.server.getPlayerList().broadcastSystemMessage(Msg.error(Tr.f(
                        "⚑ %s capitule devant %s, qui peut lui imposer sa paix.",
                        x.officialName(), v.officialName())), false);
            }
        }
        // Replacing the whole set drops capitulations that no longer hold, so one that recurs
        // later is announced again.
        if (!maintenant.equals(g.capitulations)) {
            g.capitulations.clear();
            g.capitulations.addAll(maintenant);
            g.setDirty();
        }
    }

    public static GuerreData.Justif justif(UUID moi, UUID cible) {
        return GuerreService.data().justifs.get(GuerreData.cle(moi, cible));
    }

    public static String justifier(ServerPlayer sp, Nation moi, Nation cible, int[] etats) {
        if (!moi.atLeast(sp.getUUID(), Rank.MINISTRE))
            return "Seuls le chef et les ministres revendiquent des régions.";
        return justifier(moi, cible, etats);
    }

    /**
     * Checks run in order: claims enabled, not ourselves or a vassal-linked nation, we are not a
     * puppet, not already at war, the target is not a puppet, then per-state ownership and
     * reachability, then count. PP is charged only after all of them pass.
     */
    static String justifier(Nation moi, Nation cible, int[] etats) {
        int max = (Integer) GConfig.get(GConfig.BUTS_MAX);
        NationData d = GuerreService.nations();
        Diplomacy dip = d.diplomacy();
        if (max <= 0) return "Pas de revendications sur ce serveur.";
        if (moi.id.equals(cible.id) || dip.vassals().linked(moi.id, cible.id))
            return "Impossible avec cette nation.";
        if (dip.vassals().overlord(moi.id) != null)
            return "Un fantoche ne revendique pas : c'est son suzerain qui mène la guerre.";
        if (dip.war(moi.id, cible.id) != null)
            return "Vous êtes déjà en guerre avec cette nation.";
        if (dip.vassals().overlord(cible.id) != null)
            return "Cette nation est un fantoche : revendiquez sur son suzerain.";
        // `LinkedHashSet` drops duplicates while keeping the order the player gave, which the
        // notification then shows.
        Set<Integer> vus = new LinkedHashSet<>();
        for (int st : etats) {
            if (!vus.add(st)) continue;
            Nation o = d.ownerOfState(st);
            if (o == null || !o.id.equals(cible.id))
                return Tr.f("%s n'appartient pas à %s.", nom(st), cible.officialName());
            if (!butPossible(moi, st))
                return Tr.f("%s n'est pas à votre frontière (terrestre ou maritime) : "
                        + "impossible de le revendiquer.", nom(st));
        }
        if (vus.isEmpty()) return "Choisissez au moins une région à revendiquer.";
        if (vus.size() > max) return Tr.f("%s régions au plus par revendication.", max);
        GuerreData g = GuerreService.data();
        String k = GuerreData.cle(moi.id, cible.id);
        GuerreData.Justif avant = g.justifs.get(k);
        // A ready claim blocks any new claim against the same nation until a war is declared or
        // the claim is abandoned.
        if (avant != null && avant.prete)
            return "Revendication déjà justifiée : déclarez la guerre, ou abandonnez-la avant d'en lancer une autre.";
        int pp = (Integer) GConfig.get(GConfig.BUT_PP);
        long now = System.currentTimeMillis();
        // Une revendication en cours remplacée est remboursée
        double rendu = avant != null && !avant.prete ? (double) avant.etats.length * pp : 0.0;
        double cout = (double) vus.size() * pp - rendu;
        if (cout > 0 && !moi.spendPp(cout, now))
            return Tr.f("Puissance politique insuffisante : %s PP nécessaires (%s par région).",
                    (int) cout, pp);
        if (cout < 0) moi.addPp(-cout, now);
        long duree = GuerreService.estTest(cible) ? JUSTIF_TEST_MIN * 60_000L
                : ((Integer) GConfig.get(GConfig.JUSTIFICATION_HEURES)).intValue() * 3_600_000L;
        GuerreData.Justif j = new GuerreData.Justif(vus.stream().mapToInt(Integer::intValue).toArray(),
                now, now + duree);
        // A duration of zero or less (for example `JUSTIFICATION_HEURES` set to 0) makes the claim
        // ready immediately.
        j.prete = duree <= 0L;
        g.justifs.put(k, j);
        g.setDirty();
        d.setDirty();
        String noms = nomsEtats(j.etats);
        for (ServerPlayer p : GuerreService.server.getPlayerList().getPlayers()) {
            if (moi.isMember(p.getUUID())) {
                p.sendSystemMessage(Msg.ok(Tr.f("⚑ Justification lancée contre %s : %s. Prête %s.",
                        cible.officialName(), noms, dans(duree))));
            } else if (cible.isMember(p.getUUID())) {
                p.sendSystemMessage(Msg.error(Tr.f("⚠ %s justifie des revendications sur vos régions : "
                        + "%s (prêtes %s). Préparez-vous !", moi.officialName(), noms, dans(duree))));
            }
        }
        return null;
    }

    /**
     * A null player skips the rank check, so server-side callers can cancel any claim.
     */
    public static String annulerJustif(ServerPlayer sp, Nation moi, Nation cible) {
        if (sp != null && !moi.atLeast(sp.getUUID(), Rank.MINISTRE))
            return "Seuls le chef et les ministres revendiquent des régions.";
        GuerreData g = GuerreService.data();
        GuerreData.Justif j = g.justifs.remove(GuerreData.cle(moi.id, cible.id));
        if (j == null) return "Aucune revendication contre cette nation.";
        // Only pending claims are refunded; a claim that is already ready is removed without
        // giving PP back.
        if (!j.prete) {
            moi.addPp(j.etats.length * ((Integer) GConfig.get(GConfig.BUT_PP)).doubleValue(),
                    System.currentTimeMillis());
            GuerreService.nations().setDirty();
        }
        g.setDirty();
        return null;
    }

    /**
     * Walks every stored claim, keyed as claimant ">" target, and returns whether anything
     * changed; `suivre` then marks the data dirty. It drops claims whose nations vanished or that
     * a war or vassal link made moot, trims states no longer valid, expires old ready claims and
     * promotes pending claims whose time has passed.
     */
    static boolean suivreJustifs(NationData d, GuerreData g, long now) {
        boolean change = false;
        long validite = ((Integer) GConfig.get(GConfig.JUSTIFICATION_VALIDITE_JOURS)).intValue() * 86_400_000L;
        Iterator<Map.Entry<String, GuerreData.Justif>> it = g.justifs.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, GuerreData.Justif> en = it.next();
            String[] ab = en.getKey().split(">");
            Nation moi = d.byId(UUID.fromString(ab[0]));
            Nation cible = d.byId(UUID.fromString(ab[1]));
            GuerreData.Justif j = en.getValue();
            // If either nation no longer exists the claim is dropped without any refund.
            if (moi == null || cible == null) {
                it.remove();
                change = true;
                continue;
            }
            Diplomacy.War wj = d.diplomacy().war(moi.id, cible.id);
            // La guerre déclarée par le revendicateur consomme la justification ailleurs
            if (wj != null && moi.id.equals(wj.declarer())) continue;
            // A war declared by the target, a vassal link, or the claimant becoming a puppet
            // cancels the claim; only a still-pending claim is refunded.
            if (wj != null || d.diplomacy().vassals().linked(moi.id, cible.id)
                    || d.diplomacy().vassals().overlord(moi.id) != null) {
                if (!j.prete) {
                    moi.addPp(j.etats.length * ((Integer) GConfig.get(GConfig.BUT_PP)).doubleValue(), now);
                    d.setDirty();
                }
                it.remove();
                change = true;
                continue;
            }
            // Keeps only states the target still owns and that still border the claimant; states
            // removed this way are not refunded.
            int[] restants = Arrays.stream(j.etats).filter(st -> {
                Nation o = d.ownerOfState(st);
                return o != null && o.id.equals(cible.id) && butPossible(moi, st);
            }).toArray();
            if (restants.length != j.etats.length) {
                j.etats = restants;
                change = true;
            }
            // A claim with no states left is dropped. A ready claim is dropped once
            // `JUSTIFICATION_VALIDITE_JOURS` have passed since it became ready.
            if (j.etats.length == 0 || (j.prete && now > j.fin + validite)) {
                it.remove();
                change = true;
                continue;
            }
            // Promotion happens once, when the end time is reached. Online ministers of the
            // claimant get the notice, and members of the target get a warning.
            if (!j.prete && now >= j.fin) {
                j.prete = true;
                change = true;
                for (ServerPlayer p : GuerreService.server.getPlayerList().getPlayers()) {
                    if (moi.atLeast(p.getUUID(), Rank.MINISTRE)) {
                        p.sendSystemMessage(Msg.ok(Tr.f("⚑ Revendications justifiées contre %s : %s. "
                                + "Vous pouvez lui déclarer la guerre (onglet Diplomatie) pendant %s jours.",
                                cible.officialName(), nomsEtats(j.etats),
                                GConfig.get(GConfig.JUSTIFICATION_VALIDITE_JOURS))));
                    } else if (cible.isMember(p.getUUID())) {
                        p.sendSystemMessage(Msg.error(Tr.f("⚠ %s a des revendications justifiées sur vos "
                                + "régions (%s) : la guerre peut éclater.",
                                moi.officialName(), nomsEtats(j.etats))));
                    }
                }
            }
        }
        return change;
    }

    /**
     * Makes a declared war start now instead of after its notice period. This applies to the war
     * between a and b and to every other not-yet-started war between their conflict camps. It
     * returns a message if no such war was still waiting.
     */
    public static String forcer(NationData d, Nation a, Nation b) {
        Diplomacy dip = d.diplomacy();
        Diplomacy.War w0 = dip.war(a.id, b.id);
        if (w0 == null)
            return Tr.f("%s et %s ne sont pas en guerre : déclarez-la d'abord (onglet Diplomatie).",
                    a.officialName(), b.officialName());
        long now = System.currentTimeMillis();
        // Writes go straight into the diplomacy's war map through the mixin accessor, since each
        // war is replaced rather than modified.
        Map<String, Diplomacy.War> wars = ((DiplomacyWarsAccessor) dip).paxguerre$wars();
        Set<UUID> campA = new HashSet<>();
        Set<UUID> campB = new HashSet<>();
        campA.add(a.id);
        campB.add(b.id);
        // Without a conflict containing a, each camp is just a or b alone.
        Conflits.Conflit cf = Conflits.de(a.id, b.id);
        int ca = Conflits.camp(cf, a.id);
        if (cf != null && ca >= 0) {
            for (Nation n : Conflits.membres(d, cf, ca)) campA.add(n.id);
            for (Nation n : Conflits.membres(d, cf, 1 - ca)) campB.add(n.id);
        }
        int n = 0;
        // Lève le préavis de toutes les guerres pas encore commencées entre les deux camps
        for (Map.Entry<String, Diplomacy.War> e : wars.entrySet()) {
            Diplomacy.War w = e.getValue();
            // Wars already started are left untouched.
            if (w.startsAt() <= now) continue;
            boolean memeDeclaration = w.declarer().equals(w0.declarer()) && w.declaredAt() == w0.declaredAt();
            boolean entreCamps = false;
            if (!memeDeclaration) {
                for (UUID x : campA) {
                    for (UUID y : campB) {
                        // Wars are compared by reference with the map entry, so only the exact war
                        // object stored between two camp members matches.
                        if (dip.war(x, y) == w) entreCamps = true;
                    }
                }
            }
            if (!memeDeclaration && !entreCamps) continue;
            // The new war keeps its declarer and declaration time, so goal deadlines from
            // `limiteButs` still count from the original declaration.
            e.setValue(new Diplomacy.War(w.declarer(), w.declaredAt(), now));
            n++;
        }
        if (n == 0) return "Les combats de cette guerre ont déjà commencé.";
        d.setDirty();
        GuerreService.server.getPlayerList().broadcastSystemMessage(Msg.error(Tr.f(
                "⚔ Préavis levé par l'administration : la guerre entre %s et %s commence maintenant "
                + "(combats pendant les créneaux).", a.officialName(), b.officialName())), false);
        return null;
    }

    /**
     * Returns the truce end time for the pair, or 0 when no server is running, no truce is stored
     * or it has already ended.
     */
    public static long finTreve(UUID a, UUID b) {
        if (GuerreService.server == null) return 0L;
        Long t = GuerreService.data().treves.get(GuerreData.paire(a, b));
        return t != null && t > System.currentTimeMillis() ? t : 0L;
    }

    /**
     * Nations that declared a war still counted against `cible`. Wars the target did not receive
     * as declared are skipped. A war is also skipped when its conflict puts the target in camp 0
     * and the declarer in camp 1.
     */
    public static List<UUID> agresseurs(Diplomacy dip, UUID cible) {
        List<UUID> out = new ArrayList<>();
        long now = System.currentTimeMillis();
        long duree = ((Integer) GConfig.get(GConfig.ACHARNEMENT_JOURS)).intValue() * 86_400_000L;
        GuerreData g = GuerreService.data();
        for (UUID x : dip.enemies(cible)) {
            Diplomacy.War w = dip.war(cible, x);
            if (w == null || !x.equals(w.declarer())) continue;
            Conflits.Conflit c = Conflits.de(cible, x);
            Integer camp = c == null ? null : c.camps.get(cible);
            if (camp != null && camp == 0 && c.camps.getOrDefault(x, -1) == 1) continue;
            // True when x occupies at least one state currently owned by the target.
            boolean occupe = g.occupations.containsValue(x) && g.occupations.entrySet().stream().anyMatch(en -> {
                Nation o = GuerreService.nations().ownerOfState(en.getKey());
                return x.equals(en.getValue()) && o != null && o.id.equals(cible);
            });
            // Une guerre ancienne ne compte plus, sauf si l'agresseur occupe encore la cible
            if (now - w.declaredAt() >= duree && !occupe) continue;
            out.add(x);
        }
        return out;
    }

    /**
     * Returns null to allow a declaration, or the reason it is refused. Checks run in order: a
     * ready claim when claims are mandatory, then a test-nation exemption, then truces, then the
     * cap on wars against the same target. The claim check comes before the exemption, so it also
     * applies to test wars.
     */
    public static String refusDeclaration(Diplomacy dip, UUID from, UUID to) {
        if (GuerreService.server == null || from == null || to == null || from.equals(to)) return null;
        NationData d = GuerreService.nations();
        if ((Boolean) GConfig.get(GConfig.JUSTIFICATION_OBLIGATOIRE)
                && ((Integer) GConfig.get(GConfig.BUTS_MAX)) > 0) {
            // Claims are looked up between sovereigns, so a puppet's declaration uses its
            // overlord's claim; a nation with no sovereign stands for itself.
            UUID a = dip.vassals().sovereign(from);
            UUID b = dip.vassals().sovereign(to);
            a = a == null ? from : a;
            b = b == null ? to : b;
            GuerreData.Justif j = justif(a, b);
            if (j == null || !j.prete) {
                Nation nb = d.byId(b);
                if (j == null)
                    return Tr.f("Justifiez d'abord des revendications sur %s (onglet Carte : choisissez "
                            + "une de ses régions à votre frontière, « Revendiquer »).",
                            nb == null ? "?" : nb.officialName());
                return Tr.f("Revendications sur %s pas encore justifiées : prêtes %s.",
                        nb == null ? "?" : nb.officialName(), dans(j.fin - System.currentTimeMillis()));
            }
        }
        if (GuerreService.estTest(d.byId(from)) || GuerreService.estTest(d.byId(to))) return null;
        long now = System.currentTimeMillis();
        // Every pairing of the two blocs is checked, so a truce between any member of either bloc
        // blocks the declaration.
        for (UUID a : dip.vassals().bloc(from)) {
            for (UUID b : dip.vassals().bloc(to)) {
                long fin = finTreve(a, b);
                if (fin > now) {
                    Nation na = d.byId(a);
                    Nation nb = d.byId(b);
                    return Tr.f("Trêve entre %s et %s : nouvelle guerre possible %s.",
                            na == null ? "?" : na.officialName(), nb == null ? "?" : nb.officialName(),
                            dans(fin - now));
                }
            }
        }
        int max = (Integer) GConfig.get(GConfig.GUERRES_MAX_CONTRE);
        if (max > 0) {
            // The cap is counted against the target's sovereign. The declaring nation is excluded
            // so that it is not counted against itself. Example: with a cap of 2 and two other
            // declarers already counted, the declaration is refused.
            UUID cible = dip.vassals().sovereign(to);
            if (cible == null) cible = to;
            List<UUID> ag = agresseurs(dip, cible);
            ag.remove(from);
            if (ag.size() >= max) {
                Nation n = d.byId(cible);
                return Tr.f("%s subit déjà %s guerre(s) déclarée(s) contre elle : attendez qu'une se termine.",
                        n == null ? "?" : n.officialName(), ag.size());
            }
        }
        return null;
    }

    /**
     * Rounds up to whole minutes with a minimum of 1, so zero or negative durations show as 1 min.
     * Example: 90 000 ms gives 2 min. 1 500 min gives "1 j 1 h", since minutes are dropped once
     * there is at least one day.
     */
    public static String dans(long ms) {
        long min = Math.max(1L, (ms + 59_999L) / 60_000L);
        long j = min / 1440L;
        long h = min % 1440L / 60L;
        long m = min % 60L;
        if (j > 0L) return Tr.f("dans %s j %s h", j, h);
        return h > 0L ? Tr.f("dans %s h %s min", h, m) : Tr.f("dans %s min", m);
    }

    /**
     * Each enemy relation is seen from both nations; the set keeps one entry per distinct key.
     */
    static Set<String> pairesActives(NationData d) {
        Set<String> out = new HashSet<>();
        Diplomacy dip = d.diplomacy();
        for (Nation n : d.all()) {
            for (UUID x : dip.enemies(n.id)) out.add(GuerreData.paire(n.id, x));
        }
        return out;
    }

    /**
     * Order matters: the trackers run first, and capitulations are computed from the same
     * `actives` set. Ended pairs are cleaned up before new pairs are set up, and the stored pair
     * set is replaced only after `nouvelle` has run for every new pair.
     */
    static void suivre() {
        NationData d = GuerreService.nations();
        Diplomacy dip = d.diplomacy();
        GuerreData g = GuerreService.data();
        long now = System.currentTimeMillis();
        Set<String> actives = pairesActives(d);
        boolean change = Conflits.suivre(d, g, actives, now);
        change |= suivreJustifs(d, g, now);
        change |= CessezLeFeu.suivre(g, now);
        change |= Mercenaires.suivre(d, g, now);
        change |= Exil.suivre(d, g, now);
        change |= AppelCoalition.suivre(g, now);
        suivreCapitulations(d, g, actives);
        // Guerres terminées : on nettoie et on pose une trêve
        for (String k : g.paires) {
            if (actives.contains(k)) continue;
            String[] ab = k.split("\\|");
            UUID a = UUID.fromString(ab[0]);
            UUID b = UUID.fromString(ab[1]);
            g.buts.remove(GuerreData.cle(a, b));
            g.buts.remove(GuerreData.cle(b, a));
            g.cibles.remove(GuerreData.cle(a, b));
            g.cibles.remove(GuerreData.cle(b, a));
            Nation na = d.byId(a);
            Nation nb = d.byId(b);
            int jours = (Integer) GConfig.get(GConfig.TREVE_JOURS);
            if (na != null && nb != null && jours > 0 && !GuerreService.estTest(na) && !GuerreService.estTest(nb)) {
                g.treves.put(k, now + jours * 86_400_000L);
                // The truce is stored either way, but it is broadcast only when neither nation is
                // a puppet.
                if (dip.vassals().overlord(a) == null && dip.vassals().overlord(b) == null) {
                    GuerreService.server.getPlayerList().broadcastSystemMessage(Msg.info(Tr.f(
                            "Trêve de %s jours entre %s et %s : pas de nouvelle guerre entre elles d'ici là.",
                            jours, na.officialName(), nb.officialName())), false);
                }
            }
            change = true;
        }
        for (String k : actives) {
            if (!g.paires.contains(k)) {
                nouvelle(d, g, k, now);
                change = true;
            }
        }
        if (!g.paires.equals(actives)) {
            g.paires.clear();
            g.paires.addAll(actives);
            change = true;
        }
        // Expired truces are removed here; `finTreve` already ignores them before that happens.
        Iterator<Map.Entry<String, Long>> it = g.treves.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getValue() <= now) {
                it.remove();
                change = true;
            }
        }
        // Goals are announced once their deadline passes. If the war no longer exists the record
        // stays unannounced until the ended-pair cleanup removes it.
        for (Map.Entry<String, GuerreData.Buts> en : g.buts.entrySet()) {
            GuerreData.Buts b = en.getValue();
            if (b.annonce) continue;
            String[] ab = en.getKey().split(">");
            UUID de = UUID.fromString(ab[0]);
            UUID contre = UUID.fromString(ab[1]);
            Diplomacy.War w = dip.war(de, contre);
            if (w != null && now >= limiteButs(w)) {
                b.annonce = true;
                change = true;
                annoncer(d, de, contre, b);
            }
        }
        if (change) g.setDirty();
    }

    /**
     * Sets up goals for a newly seen war. It does nothing if the war is gone, goals are disabled,
     * the declarer is not one of the pair or either side is a puppet. Otherwise it consumes the
     * declarer's claim on the target: a pending claim is refunded and a ready one becomes the
     * announced goals.
     */
    private static void nouvelle(NationData d, GuerreData g, String k, long now) {
        String[] ab = k.split("\\|");
        UUID a = UUID.fromString(ab[0]);
        UUID b = UUID.fromString(ab[1]);
        Diplomacy.War w = d.diplomacy().war(a, b);
        if (w == null || ((Integer) GConfig.get(GConfig.BUTS_MAX)) <= 0) return;
        UUID decl = w.declarer();
        if (!decl.equals(a) && !decl.equals(b)) return;
        UUID cible = decl.equals(a) ? b : a;
        Nation nd = d.byId(decl);
        Nation nc = d.byId(cible);
        if (nd == null || nc == null || d.diplomacy().vassals().overlord(decl) != null
                || d.diplomacy().vassals().overlord(cible) != null) return;
        GuerreData.Justif j = g.justifs.remove(GuerreData.cle(decl, cible));
        if (j != null && !j.prete) {
            Nation ndj = d.byId(decl);
            if (ndj != null) {
                ndj.addPp(j.etats.length * ((Integer) GConfig.get(GConfig.BUT_PP)).doubleValue(),
                        System.currentTimeMillis());
                d.setDirty();
            }
        }
        // Une revendication justifiée devient directement les buts de guerre annoncés
        if (j != null && j.prete) {
            GuerreData.Buts bj = new GuerreData.Buts(j.etats);
            bj.annonce = true;
            g.buts.put(GuerreData.cle(decl, cible), bj);
            annoncer(d, decl, cible, bj);
            return;
        }
        // With claims mandatory and no ready claim, no goals record is created, so `fixerButs`
        // later reports that this war has none.
        if ((Boolean) GConfig.get(GConfig.JUSTIFICATION_OBLIGATOIRE)) return;
        long limite = limiteButs(w);
        // If the deadline has already passed no record is created either. Otherwise an empty list
        // is opened and the declarer's online ministers are told how long they have.
        if (now >= limite) return;
        g.buts.put(GuerreData.cle(decl, cible), new GuerreData.Buts(new int[0]));
        for (ServerPlayer p : GuerreService.server.getPlayerList().getPlayers()) {
            if (nd.atLeast(p.getUUID(), Rank.MINISTRE)) {
                p.sendSystemMessage(Msg.info(Tr.f("Guerre contre %s : choisissez vos buts de guerre dans "
                        + "/guerre (annonce %s). Annexer un autre État coûtera %s %% du prix.",
                        nc.officialName(), dans(limite - now), GConfig.get(GConfig.HORS_BUT_PCT))));
            }
        }
    }

    /**
     * Skipped entirely if either nation is gone. The goal names are passed to `Conflits`, and an
     * empty list is announced as "none" with the `HORS_BUT_PCT` penalty for annexing states
     * outside the goals.
     */
    static void annoncer(NationData d, UUID de, UUID contre, GuerreData.Buts b) {
        Nation nd = d.byId(de);
        Nation nc = d.byId(contre);
        if (nd == null || nc == null) return;
        Conflits.butsAnnonces(de, contre, nomsEtats(b.etats));
        String txt = b.etats.length == 0
                ? Tr.f("Buts de guerre de %s contre %s : aucun (toute annexion lui coûtera %s %% du prix).",
                        nd.officialName(), nc.officialName(), GConfig.get(GConfig.HORS_BUT_PCT))
                : Tr.f("Buts de guerre de %s contre %s : %s.", nd.officialName(), nc.officialName(),
                        nomsEtats(b.etats));
        GuerreService.server.getPlayerList().broadcastSystemMessage(Msg.error(txt), false);
    }

}
