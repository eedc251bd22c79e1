package fr.beltavan.territoires.research;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.commerce.Money;
import fr.beltavan.territoires.focus.FocusEffect;
import fr.beltavan.territoires.focus.FocusService;
import fr.beltavan.territoires.nation.Diplomacy;
import fr.beltavan.territoires.nation.Machine;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.util.Fmt;
import fr.beltavan.territoires.util.Tr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Règles de la recherche : états, coût, diffusion entre nations, licences, puces. */
public final class ResearchService {

    private ResearchService() {}

    public enum State { DONE, ACTIVE, AVAILABLE, LOCKED }

    public static final long DAY = 86400000L;

    public static int chipBonus(int tier) {
        return switch (tier) {
            case 1 -> 15;
            case 2 -> 30;
            case 3 -> 75;
            default -> 0;
        };
    }

    /** Emplacements de recherche : base + bonus de la nation. */
    public static int slotCount(Nation n) {
        return Config.get(Config.RESEARCH_SLOTS) + n.researchSlotBonus;
    }

    public static int genDay(int gen) {
        return switch (gen) {
            case 2 -> Config.get(Config.GEN2_DAY);
            case 3 -> Config.get(Config.GEN3_DAY);
            case 4 -> Config.get(Config.GEN4_DAY);
            default -> 0;
        };
    }

    /** Âge de la saison en jours. */
    public static double seasonDays(NationData d, long now) {
        return Math.max(0L, now - d.seasonStart()) / (double) DAY;
    }

    /** Vrai tant que cette génération est encore fermée (jalon de la saison non atteint). */
    public static boolean early(NationData d, ResearchDef t, long now) {
        // genDay is 0 outside gens 2 to 4, so those techs are never early.
        return seasonDays(d, now) < genDay(t.gen());
    }

    public static State state(Nation n, ResearchDef t) {
        // DONE takes priority over ACTIVE, and both over the prerequisite check.
        if (n.researchDone.contains(t.id())) return State.DONE;
        if (n.researchSlots.contains(t.id())) return State.ACTIVE;
        for (String r : t.requires()) if (!n.researchDone.contains(r)) return State.LOCKED;
        return State.AVAILABLE;
    }

    /** Détail du coût. */
    public record Cost(double total, boolean early, boolean knownElsewhere,
                       boolean allyHas, double diffusion, int knownBy, int active, boolean licence) {}

    /** Temps plancher d'une technologie en jours, avant application de la diffusion. */
    public static double minDays(int gen) {
        return switch (gen) {
            case 2 -> Config.get(Config.MIN_DAYS_GEN2);
            case 3 -> Config.get(Config.MIN_DAYS_GEN3);
            case 4 -> Config.get(Config.MIN_DAYS_GEN4);
            default -> 0;
        };
    }

    /**
     * Points par jour, bonus compris, plafonnés par le coût ÷ temps plancher
     * (temps plancher multiplié par la diffusion).
     */
    public static double rate(NationData d, Nation n, ResearchDef t, double bonusPct, long now) {
        double r = Config.get(Config.RESEARCH_POINTS)
                * (1.0 + (bonusPct + n.techBoost.getOrDefault(t.id(), 0)) / 100.0);
        Cost c = cost(d, n, t, now);
        double min = minDays(t.gen()) * c.diffusion();
        // Only gens 2 to 4 have a floor; for the others the rate is not capped.
        if (min > 0) r = Math.min(r, c.total() / min);
        return r;
    }

    /**
     * Une nation est « active » si l'un de ses membres s'est connecté dans les
     * DIFFUSION_ACTIVE_DAYS derniers jours.
     */
    public static boolean activeNation(NationData d, Nation o, long now) {
        long win = Config.get(Config.DIFFUSION_ACTIVE_DAYS) * DAY;
        for (UUID u : o.members.keySet()) {
            // A member never seen counts as seen at time 0.
            if (now - d.lastSeen.getOrDefault(u, 0L) < win) return true;
        }
        return false;
    }

    /**
     * Facteur multiplicatif du coût de base selon le connu (voir Config.DIFFUSION_*).
     * Le pourcentage va de DIFFUSION_MIN à DIFFUSION_MAX selon la part des nations actives
     * qui connaissent la techno (maximum atteint à DIFFUSION_SHARE %). facteur = 1 - pct.
     */
    public static double diffusion(boolean knownAny, int knownBy, int active) {
        if (!knownAny) return 1.0;
        double lo = Config.get(Config.DIFFUSION_MIN);
        // hi is raised to at least lo, so pct never drops as share grows.
        double hi = Math.max(lo, Config.get(Config.DIFFUSION_MAX));
        // With no active nation, the tech may still be known, which gives the minimum discount lo.
        double share = active <= 0 ? 0 : (double) knownBy / active;
        double full = Config.get(Config.DIFFUSION_SHARE) / 100.0;
        // Example with lo 10, hi 50, DIFFUSION_SHARE 50, and 2 of 8 active nations knowing the
        // tech: share 0.25, half of the range, pct 30, factor 0.7.
        double pct = lo + (hi - lo) * Math.min(1.0, share / full);
        return 1.0 - pct / 100.0;
    }

    /** Coût effectif en ce moment précis. */
    public static Cost cost(NationData d, Nation n, ResearchDef t, long now) {
        boolean early = early(d, t, now);
        boolean known = false, ally = false;
        int knownBy = 0, active = 0;
        for (Nation o : d.all()) {
            // The nation's own knowledge is never counted.
            if (o.id.equals(n.id)) continue;
            boolean act = activeNation(d, o, now);
            if (act) active++;
            if (!o.researchDone.contains(t.id())) continue;
            known = true;
            if (act) knownBy++;
            if (d.diplomacy().relation(n.id, o.id) == Diplomacy.Relation.ALLIANCE) ally = true;
        }
        double diff = diffusion(known, knownBy, active);
        boolean lic = d.leases().active(n.id, t.id()) != null;
        double c = t.cost()
                * diff
                * (ally ? 0.85 : 1.0)
                * (lic ? (1.0 - Config.get(Config.LICENCE_RESEARCH_DISCOUNT) / 100.0) : 1.0)
                * Math.max(0.2, 1.0 - n.mod("recherche_cout") / 100.0);
        return new Cost(c, early, known, ally, diff, knownBy, active, lic);
    }

    public static long pioneerPax(int gen) {
        // The cast to long comes before the multiplication. For example, 1000 at gen 3 gives 9000.
        return (long) Config.get(Config.PIONEER_PAX) * gen * gen;
    }

    /** Bonus des puces des calculateurs orientés sur cette technologie, plafonné à CHIP_BONUS_CAP. */
    public static int bonus(Nation n, String techId) {
        int sum = 0;
        for (Machine m : n.machines.values())
            if (m.type == Machine.Type.CALCULATEUR && techId.equals(m.target) && m.hasWorkingChip())
                sum += chipBonus(m.chipTier);
        // The cap applies to the total, not to each chip.
        return Math.min(Config.get(Config.CHIP_BONUS_CAP), sum);
    }

    /** Points par jour dirigés vers cette technologie. */
    public static double pointsPerDay(Nation n, String techId) {
        return Config.get(Config.RESEARCH_POINTS)
                * (1.0 + (bonus(n, techId) + n.techBoost.getOrDefault(techId, 0)) / 100.0);
    }

    /** Tente de démarrer une recherche. */
    public static String start(NationData d, Nation n, ResearchTree tree, String techId, long now) {
        ResearchDef t = tree.get(techId);
        if (t == null) return "Technologie inconnue.";
        State s = state(n, t);
        if (s == State.DONE) return "Déjà recherchée.";
        if (s == State.ACTIVE) return "Déjà en cours.";
        // Only the first prerequisite is named, even if others are also missing.
        if (s == State.LOCKED) return Tr.f("Il faut d'abord rechercher : %s.", tree.nameOf(t.requires().get(0)));
        if (early(d, t, now))
            return Tr.f("Les recherches de génération %s s'ouvrent au jour %s de la saison (dans %s).",
                    "I II III IV".split(" ")[Math.max(0, Math.min(3, t.gen() - 1))],
                    genDay(t.gen()),
                    Fmt.duration((long) ((genDay(t.gen()) - seasonDays(d, now)) * DAY)));
        if (n.researchSlots.size() >= slotCount(n)) return "Tous les emplacements de recherche sont occupés.";
        tick(d, n, tree, now); // solde l'existant au bon taux avant d'ajouter celui-ci
        n.researchSlots.add(techId);
        // putIfAbsent keeps the progress and start time of a run that was stopped, so the floor
        // still counts from the first start.
        n.researchProgress.putIfAbsent(techId, 0.0);
        n.researchStartedAt.putIfAbsent(techId, now);
        // Consomme une utilisation du plus fort bonus de recherche disponible pour la ligne
        // de cette technologie (entrées « ligne|pourcentage|utilisations restantes »).
        if (!n.techBoost.containsKey(techId)) {
            int best = -1, pct = 0;
            for (int i = 0; i < n.researchBoosts.size(); i++) {
                String[] b = n.researchBoosts.get(i).split("\\|");
                // A strict > means that on a tie the earliest entry wins.
                if (b[0].equals(t.line()) && Integer.parseInt(b[1]) > pct) {
                    best = i; pct = Integer.parseInt(b[1]);
                }
            }
            if (best >= 0) {
                String[] b = n.researchBoosts.get(best).split("\\|");
                int left = Integer.parseInt(b[2]) - 1;
                // An entry with 1 use left is removed rather than kept at 0.
                if (left > 0) n.researchBoosts.set(best, b[0] + "|" + b[1] + "|" + left);
                else n.researchBoosts.remove(best);
                n.techBoost.put(techId, pct);
            }
        }
        d.setDirty();
        return null;
    }

    public static String stop(NationData d, Nation n, ResearchTree tree, String techId, long now) {
        if (!n.researchSlots.contains(techId)) return "Cette recherche n'est pas en cours.";
        tick(d, n, tree, now);
        n.researchSlots.remove(techId);
        d.setDirty();
        return null;
    }

    /**
     * Avance toutes les recherches en cours. Retourne les technologies terminées maintenant.
     * Les puces des calculateurs ne s'usent que si leur recherche cible est en cours, et leur
     * bonus est compté au prorata de la vie qui leur restait sur l'intervalle.
     */
    public static List<ResearchDef> tick(NationData d, Nation n, ResearchTree tree, long now) {
        List<ResearchDef> done = new ArrayList<>();
        // The first tick only sets the timestamp; dt is then 0 and nothing moves.
        if (n.researchUpdatedAt == 0) n.researchUpdatedAt = now;
        // If now is earlier than the last update, dt is clamped to 0 instead of going negative.
        long dt = Math.max(0L, now - n.researchUpdatedAt);
        n.researchUpdatedAt = now;
        if (dt == 0) return done;
        // Bonus effectif de chaque recherche, limité à la part de l'intervalle couverte par les puces.
        Map<String, Double> bonusOf = new HashMap<>();
        // The bonus shares are computed before wear is applied below, so they use the chip life
        // left at the start of the interval. For example, a tier 2 chip with half of dt left adds
        // 15, not 30.
        for (Machine m : n.machines.values()) {
            if (m.type == Machine.Type.CALCULATEUR && m.hasWorkingChip() && n.researchSlots.contains(m.target)) {
                double share = Math.min(1.0, m.chipRemaining * (1.0 + n.mod("puce_vie") / 100.0) / dt);
                bonusOf.merge(m.target, chipBonus(m.chipTier) * share, Double::sum);
            }
        }
        // Usure des puces ; puce_vie la ralentit.
        double wear = 1.0 / (1.0 + n.mod("puce_vie") / 100.0);
        for (Machine m : n.machines.values()) {
            if (m.type == Machine.Type.CALCULATEUR && m.hasWorkingChip() && n.researchSlots.contains(m.target)) {
                // Every tick removes at least 1 ms. With puce_vie at 100, wear is 0.5, so one day
                // removes 43,200,000 ms.
                m.chipRemaining -= Math.max(1L, Math.round(dt * wear));
                if (m.chipRemaining <= 0) { m.chipRemaining = 0; m.burnt = true; }
            }
        }
        // This loop works on a copy, because finished or unknown techs are removed from
        // researchSlots inside it.
        for (String id : new ArrayList<>(n.researchSlots)) {
            ResearchDef t = tree.get(id);
            if (t == null) { n.researchSlots.remove(id); continue; }
            double b = Math.min(Config.get(Config.CHIP_BONUS_CAP), bonusOf.getOrDefault(id, 0.0));
            // rate() is already capped at cost ÷ floor, so over a long gap progress grows at most
            // in proportion to that cap.
            double p = n.researchProgress.getOrDefault(id, 0.0) + rate(d, n, t, b, now) * dt / DAY;
            ResearchService.Cost costNow = cost(d, n, t, now);
            double c = costNow.total();
            // Tant que la durée plancher n'est pas écoulée, la progression reste juste sous le coût.
            Long startedAt = n.researchStartedAt.get(id);
            // The floor is the gen's minimum days times the diffusion factor, counted from the
            // first start. With minDays 10 and diffusion 0.7, nothing completes before 7 days,
            // even if the points are already there.
            if (p >= c && startedAt != null && now - startedAt < minDays(t.gen()) * costNow.diffusion() * DAY) p = c * 0.999;
            if (p >= c) {
                n.researchProgress.remove(id);
                n.researchSlots.remove(id);
                n.researchStartedAt.remove(id);
                // La pionnière se juge avant de marquer cette nation : aucune autre nation ne
                // doit déjà connaître la technologie.
                boolean first = !d.pioneers.containsKey(id);
                // Even with no recorded pioneer, any other nation that already has the tech
                // prevents the bonus.
                if (first) for (Nation other : d.all()) if (!other.id.equals(n.id) && other.researchDone.contains(id)) first = false;
                n.researchDone.add(id);
                n.researchDoneAt.put(id, now);
                if (first) { // pionnière
                    d.pioneers.put(id, n.id);
                    // Treasury is settled before pioneerPax is added.
                    Money.settle(n, now); // solde la trésorerie avant de la créditer
                    n.treasury += pioneerPax(t.gen());
                    n.addPp(Config.get(Config.PIONEER_PP) * (double) t.gen(), now);
                }
                n.techBoost.remove(id);
                for (FocusEffect e : t.effects()) FocusService.apply(d, n, e, now);
                done.add(t);
                // This runs after the removal from researchSlots, so the finished tech can never
                // be picked again.
                retarget(n, id);
            } else n.researchProgress.put(id, p);
        }
        d.setDirty();
        return done;
    }

    /** Les puces posées sur une tech qui vient de finir passent sur la suivante. */
    private static void retarget(Nation n, String finished) {
        for (Machine m : n.machines.values())
            if (m.type == Machine.Type.CALCULATEUR && finished.equals(m.target))
                m.target = n.researchSlots.isEmpty() ? "" : n.researchSlots.get(0);
    }

    /** Temps restant estimé en millisecondes. */
    public static long remaining(NationData d, Nation n, ResearchDef t, long now) {
        Cost c = cost(d, n, t, now);
        double left = c.total() - n.researchProgress.getOrDefault(t.id(), 0.0);
        // The full chip bonus is used here, not the prorated share from tick().
        long est = (long) Math.max(0, (left / rate(d, n, t, bonus(n, t.id()), now)) * DAY);
        // La durée plancher borne aussi l'estimation, comme elle borne la progression dans tick().
        Long startedAt = n.researchStartedAt.get(t.id());
        if (startedAt != null) est = Math.max(est, (long) (startedAt + minDays(t.gen()) * c.diffusion() * DAY - now));
        return est;
    }
}
