package fr.beltavan.territoires.research;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.focus.FocusEffect;
import fr.beltavan.territoires.focus.FocusService;
import fr.beltavan.territoires.nation.Diplomacy;
import fr.beltavan.territoires.nation.Machine;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.util.Fmt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Recherche : une progression en points par jour face au coût de chaque
 * technologie, modulée par les puces des calculateurs.
 */
public final class ResearchService {

    private ResearchService() {}

    public static final long DAY = 86_400_000L;

    public enum State { DONE, ACTIVE, AVAILABLE, LOCKED }

    public static int chipBonus(int tier) {
        // Percent bonus per chip tier; any other tier adds nothing.
        return switch (tier) { case 1 -> 15; case 2 -> 30; case 3 -> 75; default -> 0; };
    }

    public static int slotCount(Nation n) {
        return Config.get(Config.RESEARCH_SLOTS) + n.researchSlotBonus;
    }

    /** Jour de saison à partir duquel une génération est ouverte. */
    public static int genDay(int gen) {
        return switch (gen) {
            case 2 -> Config.get(Config.GEN2_DAY);
            case 3 -> Config.get(Config.GEN3_DAY);
            case 4 -> Config.get(Config.GEN4_DAY);
            default -> 0;
        };
    }

    public static double seasonDays(NationData d, long now) {
        // Times before the season start count as day 0; 36 hours after the start gives 1.5 days.
        return Math.max(0, now - d.seasonStart()) / (double) DAY;
    }

    /** Vrai si la génération de la technologie n'est pas encore ouverte. */
    public static boolean early(NationData d, ResearchDef t, long now) {
        return seasonDays(d, now) < genDay(t.gen());
    }


    public static State state(Nation n, ResearchDef t) {
        // Done takes precedence over active, and active over missing prerequisites.
        if (n.researchDone.contains(t.id())) return State.DONE;
        if (n.researchSlots.contains(t.id())) return State.ACTIVE;
        for (String r : t.requires())
            if (!n.researchDone.contains(r)) return State.LOCKED;
        return State.AVAILABLE;
    }

    /** Coût réel d'une technologie pour UNE nation, et d'où il vient. */
    public record Cost(double total, boolean early, boolean knownElsewhere, boolean allyHas) {}

    /** Durée minimale (jours) d'une recherche selon sa génération ; 0 = aucune. */
    public static double minDays(int gen) {
        return switch (gen) {
            case 2 -> Config.get(Config.MIN_DAYS_GEN2);
            case 3 -> Config.get(Config.MIN_DAYS_GEN3);
            case 4 -> Config.get(Config.MIN_DAYS_GEN4);
            default -> 0;
        };
    }

    /** Vitesse effective en points/jour, plafonnée pour ne pas finir en moins de minDays. */
    public static double rate(NationData d, Nation n, ResearchDef t, double bonusPct, long now) {
        // If RESEARCH_POINTS is 100, a 30 % bonus plus a 20 % boost gives 150 points per day.
        double r = Config.get(Config.RESEARCH_POINTS)
                * (1 + (bonusPct + n.techBoost.getOrDefault(t.id(), 0)) / 100.0);
        double min = minDays(t.gen());
        // Keeps the whole cost from being reached in under min days: cost 600 with a 3-day minimum
        // caps the rate at 200 per day.
        if (min > 0) r = Math.min(r, cost(d, n, t, now).total() / min);
        return r;
    }

    /** Coût réel : réduit si une autre nation la connaît, davantage si c'est un allié. */
    public static Cost cost(NationData d, Nation n, ResearchDef t, long now) {
        boolean early = early(d, t, now);
        boolean known = false, ally = false;
        for (Nation o : d.all()) {
            if (o.id.equals(n.id) || !o.researchDone.contains(t.id())) continue;
            known = true;
            if (d.diplomacy().relation(n.id, o.id) == Diplomacy.Relation.ALLIANCE) ally = true;
        }
        // Discounts multiply: a tech known by an ally costs 0.80 × 0.85 = 0.68 of its base, so 200
        // becomes 136. ally is only set alongside known.
        double c = t.cost() * (known ? 0.80 : 1.0) * (ally ? 0.85 : 1.0);
        // Réduction par le modificateur recherche_cout, jamais sous 20 % du coût.
        c *= Math.max(0.2, 1 - n.mod("recherche_cout") / 100.0);
        return new Cost(c, early, known, ally);
    }

    /** Bonus de puces (%) appliqué à UNE technologie : somme des calculateurs. */
    public static int bonus(Nation n, String techId) {
        int sum = 0;
        for (Machine m : n.machines.values())
            if (m.type == Machine.Type.CALCULATEUR && techId.equals(m.target) && m.hasWorkingChip())
                sum += chipBonus(m.chipTier);
        // Uses full chip bonuses with no pro rata for remaining chip life; tick computes its own
        // pro-rated figure.
        return Math.min(Config.get(Config.CHIP_BONUS_CAP), sum);
    }

    /** Vitesse (points/jour) pour une techno donnée, bonus puces + boost de la techno. */
    public static double pointsPerDay(Nation n, String techId) {
        return Config.get(Config.RESEARCH_POINTS)
                * (1 + (bonus(n, techId) + n.techBoost.getOrDefault(techId, 0)) / 100.0);
    }

    /** Lance une recherche. Retour = message d'erreur, ou null si lancée. */
    public static String start(NationData d, Nation n, ResearchTree tree, String techId, long now) {
        ResearchDef t = tree.get(techId);
        if (t == null) return "Technologie inconnue.";
        State s = state(n, t);
        if (s == State.DONE) return "Déjà recherchée.";
        if (s == State.ACTIVE) return "Déjà en cours.";
        if (s == State.LOCKED) {
            // LOCKED means at least one requirement is missing, so requires is not empty here.
            String missing = t.requires().get(0);
            for (String r : t.requires())
                if (!n.researchDone.contains(r)) { missing = r; break; }
            return "Il faut d'abord rechercher : " + tree.nameOf(missing) + ".";
        }
        if (early(d, t, now))
            return "Les recherches de génération "
                + new String[]{"I","II","III","IV"}[Math.max(0, Math.min(3, t.gen() - 1))]
                + " s'ouvrent au jour " + genDay(t.gen()) + " de la saison (dans "
                + Fmt.duration((long) ((genDay(t.gen()) - seasonDays(d, now)) * DAY)) + ").";
        if (n.researchSlots.size() >= slotCount(n)) return "Tous les emplacements de recherche sont occupés.";
        tick(d, n, tree, now); // solder le temps déjà écoulé avant de changer l'attribution
        n.researchSlots.add(techId);
        // A tech stopped earlier resumes from the progress it had.
        n.researchProgress.putIfAbsent(techId, 0d);
        // Boost de recherche de la ligne : consommé au démarrage sur la techno ciblée.
        if (!n.techBoost.containsKey(techId)) {
            // Le boost le PLUS FORT de la ligne, peu importe son ancienneté.
            int best = -1, pct = 0;
            for (int i = 0; i < n.researchBoosts.size(); i++) {
                // Each entry is "line|percent|uses". The highest percent wins and ties keep the
                // earliest entry. Starting uses one charge, and the entry is removed when none are
                // left.
                String[] b = n.researchBoosts.get(i).split("\\|");
                if (b[0].equals(t.line()) && Integer.parseInt(b[1]) > pct) { best = i; pct = Integer.parseInt(b[1]); }
            }
            if (best >= 0) {
                String[] b = n.researchBoosts.get(best).split("\\|");
                int left = Integer.parseInt(b[2]) - 1;
                if (left > 0) n.researchBoosts.set(best, b[0] + "|" + b[1] + "|" + left);
                else n.researchBoosts.remove(best);
                n.techBoost.put(techId, pct);
            }
        }
        d.setDirty();
        return null;
    }

    /** Abandonne une recherche (la progression acquise est conservée). */
    public static String stop(NationData d, Nation n, ResearchTree tree, String techId, long now) {
        if (!n.researchSlots.contains(techId)) return "Cette recherche n'est pas en cours.";
        tick(d, n, tree, now);
        n.researchSlots.remove(techId);
        d.setDirty();
        return null;
    }

    /**
     * Fait avancer les recherches de la nation jusqu'à {@code now}.
     * Renvoie les technologies terminées depuis le dernier passage.
     */
    public static List<ResearchDef> tick(NationData d, Nation n, ResearchTree tree, long now) {
        List<ResearchDef> done = new ArrayList<>();
        // The first call only starts the clock; no progress is credited.
        if (n.researchUpdatedAt == 0) { n.researchUpdatedAt = now; return done; }
        long dt = Math.max(0, now - n.researchUpdatedAt);
        n.researchUpdatedAt = now;
        if (dt == 0) return done;

        // Bonus de puces par techno, au prorata de la vie restante des puces sur la période.
        Map<String, Double> bonusOf = new HashMap<>();
        for (Machine m : n.machines.values())
            if (m.type == Machine.Type.CALCULATEUR && m.hasWorkingChip() && n.researchSlots.contains(m.target)) {
                // puce_vie prolonge la durée utile des puces.
                double share = Math.min(1.0, m.chipRemaining * (1 + n.mod("puce_vie") / 100.0)
                        / (double) dt);
                bonusOf.merge(m.target, chipBonus(m.chipTier) * share, Double::sum);
            }
        // L'usure des puces est réduite d'autant par puce_vie.
        double wear = 1.0 / (1 + n.mod("puce_vie") / 100.0);
        // Bonuses are computed before wear, so they use the chip life left at the start of the
        // period.
        for (Machine m : n.machines.values())
            if (m.type == Machine.Type.CALCULATEUR && m.hasWorkingChip() && n.researchSlots.contains(m.target)) {
                // At least 1 ms of wear per tick, even when dt × wear rounds to 0; puce_vie 100
                // halves the wear.
                m.chipRemaining -= Math.max(1, Math.round(dt * wear));
                if (m.chipRemaining <= 0) { m.chipRemaining = 0; m.burnt = true; }
            }
        // Loops over a copy because finished or unknown techs are removed from the slots.
        for (String id : new ArrayList<>(n.researchSlots)) {
            ResearchDef t = tree.get(id);
            // A slot whose tech is no longer in the tree is freed; its stored progress is kept.
            if (t == null) { n.researchSlots.remove(id); continue; }
            // Bonus de puces plafonné par techno.
            double b = Math.min(Config.get(Config.CHIP_BONUS_CAP), bonusOf.getOrDefault(id, 0d));
            // Rate and cost are taken at now for the whole period rather than integrated over it.
            double p = n.researchProgress.getOrDefault(id, 0d) + rate(d, n, t, b, now) * dt / (double) DAY;
            double c = cost(d, n, t, now).total();
            // Points beyond the cost are discarded.
            if (p >= c) {
                n.researchProgress.remove(id);
                n.researchSlots.remove(id);
                n.researchDone.add(id);
                n.techBoost.remove(id);
                for (FocusEffect e : t.effects()) FocusService.apply(d, n, e, now);
                done.add(t);
                // Runs after the slot is removed, so calculators move to the first tech still in
                // progress, or to "" if none remains.
                retarget(n, id);
            } else {
                n.researchProgress.put(id, p);
            }
        }
        d.setDirty();
        return done;
    }

    /** Recherche finie : les calculateurs visant cette cible se retournent vers
     *  une autre techno en cours (sinon ils ne touchent plus à rien). */
    private static void retarget(Nation n, String finished) {
        for (Machine m : n.machines.values())
            if (m.type == Machine.Type.CALCULATEUR && finished.equals(m.target))
                m.target = n.researchSlots.isEmpty() ? "" : n.researchSlots.get(0);
    }

    /** Temps restant estimé (ms) pour une techno en cours. */
    public static long remaining(NationData d, Nation n, ResearchDef t, long now) {
        double left = cost(d, n, t, now).total() - n.researchProgress.getOrDefault(t.id(), 0d);
        // Uses the full, non-pro-rated chip bonus, so the estimate can differ from what tick will
        // actually credit.
        return (long) Math.max(0, left / rate(d, n, t, bonus(n, t.id()), now) * DAY);
    }
}
