package fr.beltavan.territoires.commerce;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * Portefeuilles personnels (compte central serveur, clé d'UUID du joueur).
 *
 *  - Dépôts de billets → crédités au portefeuille, après l'impôt de la nation.
 *  - Virement d'un joueur → autre joueur ou nation.
 *  - Salaires (citoyen/ministre/député) → payés à chaque "période" aux membres
 *    vus sur la période ; la part au-dessus de l'aide de l'État est débitée du
 *    TRÉSOR de la nation. Trésor insuffisant → aide seulement.
 *
 * Persistance : d.accounts / d.lastSeen (NationData).
 */
public final class Wallet {
    private Wallet() {}

    public static final long DAY = 86_400_000L;

    public static double balance(NationData d, UUID u) { return d.accounts.getOrDefault(u, 0.0); }

    public static void credit(NationData d, UUID u, double amount) {
        // Only zero is ignored. A negative amount is added as it is and lowers the balance.
        if (amount == 0) return;
        d.accounts.merge(u, amount, Double::sum);
        d.setDirty();
    }

    public static boolean debit(NationData d, UUID u, double amount) {
        // Zero or negative amounts are refused. A shortfall larger than 1e-9 is refused and leaves
        // the account unchanged.
        if (amount <= 0 || balance(d, u) + 1e-9 < amount) return false;
        d.accounts.put(u, balance(d, u) - amount);
        d.setDirty();
        return true;
    }

    // ───── Présence ─────
    public static void seen(NationData d, UUID u, String name, long now) {
        d.lastSeen.put(u, now);
        if (name != null && !name.isEmpty()) d.playerNames.put(u, name);
    }

    /** Retient l'impôt sur le revenu du JOUEUR (au taux de SA nation) sur un montant
     *  brut entrant, et le vire au TRÉSOR de sa nation. Renvoie {net, impôt}. */
    public static double[] taxIncome(NationData d, UUID u, double gross, long now) {
        Nation n = d.ofPlayer(u);
        // No nation, a rate of 0 or less, or a gross of 0 or less means no tax.
        if (n == null || n.incomeTax <= 0 || gross <= 0) return new double[]{gross, 0};
        // Tax is rounded down. Example: 1250 at 15% is 187.5, so the tax is 187 and the net is
        // 1063.
        double tax = Math.floor(gross * n.incomeTax / 100.0);
        Money.settle(n, now);
        n.treasury += tax;
        d.setDirty();
        return new double[]{gross - tax, tax};
    }

    // ───── Revenus ─────
    /** Encaisse les billets d'un inventaire vers le portefeuille du joueur, après
     *  l'impôt de sa nation. Renvoie {total brut, impôt}. */
    public static double[] depositNotes(NationData d, UUID u, Container inv, long now) {
        int total = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) total += Money.drain(inv, i);
        if (total == 0) return new double[]{0, 0};
        double[] t = taxIncome(d, u, total, now);
        credit(d, u, t[0]);
        return new double[]{total, t[1]};
    }

    // ───── Retraits ─────
    /** Débite le compte et renvoie les billets correspondants (sinon null). */
    public static List<ItemStack> withdraw(NationData d, UUID u, int amount) {
        if (amount <= 0 || !debit(d, u, amount)) return null;
        return Money.notesFor(amount);
    }

    // ───── Virements ─────
    public record Recipient(UUID player, Nation nation, String label) {}

    static String norm(String s) {
        // Accents are stripped after NFD decomposition, so "Émeraude" matches "emeraude". Straight
        // and curly apostrophes are removed.
        String n = java.text.Normalizer.normalize(s == null ? "" : s,
                java.text.Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return n.toLowerCase(java.util.Locale.ROOT).replace("'", "").replace("’", "").trim();
    }

    /** Résout un destinataire par son nom exact (joueur ou nation, insensible à la casse/accents/'). */
    public static Recipient find(NationData d, String query) {
        // The first match wins, in this order: stored player names, then nation member names, then
        // a nation's short name, official name or country id.
        String q = norm(query);
        if (q.isEmpty()) return null;
        for (var e : d.playerNames.entrySet())
            if (norm(e.getValue()).equals(q)) return new Recipient(e.getKey(), null, e.getValue());
        for (Nation n : d.all())
            for (var e : n.members.entrySet())
                if (norm(e.getValue()).equals(q)) return new Recipient(e.getKey(), null, e.getValue());
        for (Nation n : d.all())
            if (norm(n.shortName()).equals(q) || norm(n.officialName()).equals(q) || norm(n.countryId).equals(q))
                return new Recipient(null, n, n.officialName());
        return null;
    }

    /** Virement joueur → destinataire résolu. Renvoie un message de résultat. */
    public static String transfer(NationData d, UUID from, String query, int amount, long now) {
        if (amount <= 0) return "!Montant invalide.";
        Recipient r = find(d, query);
        if (r == null) return "!Destinataire inconnu : tapez le nom exact d'un joueur ou d'une nation.";
        // Only sending to yourself as a player is refused. Paying your own nation's treasury is
        // allowed.
        if (from.equals(r.player())) return "!Vous ne pouvez pas vous virer de l'argent.";
        // The sender is debited before the recipient is credited, so a failure leaves both sides
        // unchanged.
        if (!debit(d, from, amount)) return "!Solde insuffisant : " + Money.fmt(balance(d, from)) + " sur votre compte.";
        if (r.nation() != null) {
            // Transfers to a nation are not taxed as income.
            Money.settle(r.nation(), now);
            r.nation().treasury += amount;
            d.setDirty();
            return Money.fmt(amount) + " versés au trésor de " + r.label() + ".";
        }
        // L'impôt sur le revenu du joueur est retenu sur CE revenu entrant.
        double[] t = taxIncome(d, r.player(), amount, now);
        credit(d, r.player(), t[0]);
        return Money.fmt(amount) + " virés à " + r.label()
                + (t[1] > 0 ? " (dont " + Money.fmt(t[1]) + " d'impôt pour sa nation)." : ".");
    }

    // ───── Salaires ─────
    /** Salaire propre au rôle (chef, ministre, député), 0 pour un simple citoyen. */
    public static int roleSalary(Nation n, UUID u) {
        var r = n.rankOf(u);
        // Chief and minister are checked before deputy, so a chief who is also a deputy gets the
        // chief salary.
        if (r == fr.beltavan.territoires.nation.Rank.CHEF)     return Config.get(Config.SALARY_CHIEF);
        if (r == fr.beltavan.territoires.nation.Rank.MINISTRE) return Config.get(Config.SALARY_MINISTER);
        if (n.parliamentActive() && n.parliament.deputies.contains(u)) return Config.get(Config.SALARY_DEPUTY);
        return 0;
    }

    /** Libellé du rôle économique d'un membre. */
    public static String roleLabel(Nation n, UUID u) {
        var r = n.rankOf(u);
        if (r == fr.beltavan.territoires.nation.Rank.CHEF) return "chef";
        if (r == fr.beltavan.territoires.nation.Rank.MINISTRE) return "ministre";
        if (n.parliamentActive() && n.parliament.deputies.contains(u)) return "député";
        return "citoyen";
    }

    /** Aide versée par l'ÉTAT à la période : le salaire du rôle s'il y en a un,
     *  sinon l'aide aux citoyens. */
    public static int aidOf(Nation n, UUID u) {
        int r = roleSalary(n, u);
        return r > 0 ? r : Config.get(Config.CITIZEN_AID);
    }

    /** Salaire horaire PLANCHER EFFECTIF : au moins l'aide aux citoyens, ou le
     *  salaire minimum de la nation s'il est supérieur. */
    public static int citizenWage(Nation n) {
        return Math.max(Config.get(Config.CITIZEN_AID), n.minWage);
    }

    /** Salaire horaire versé à ce membre connecté. */
    public static int salaryOf(Nation n, UUID u) {
        // This is never less than aidOf(), so the treasury share is never negative. Example: aid
        // 20 and minWage 35 give a citizen 35, of which 15 comes from the treasury.
        return Math.max(aidOf(n, u), citizenWage(n));
    }

    /** Dette horaire totale de la nation au-dessus de l'aide de l'État (prélevée
     *  sur le trésor). */
    public static int payroll(Nation n) {
        int s = 0;
        // This counts every member, whether or not they were seen during the period.
        for (UUID u : n.members.keySet()) s += salaryOf(n, u) - aidOf(n, u);
        return s;
    }

    /**
     * The period is set in minutes. Example: 60 minutes is 3,600,000 ms.
     */
    public static long period() { return Config.get(Config.PAY_PERIOD_MIN) * 60_000L; }

    public record Payday(List<UUID> paid, List<Integer> amounts, List<UUID> unpaid, int total) {}

    /** Paie de la période : l'aide de l'État pour chaque membre vu sur la période,
     *  plus la part au-dessus de l'aide, payée par le trésor s'il le peut.
     *  @return le bilan de la période, ou null si elle n'est pas échue. */
    public static Payday payday(NationData d, Nation n, long now) {
        // The first call only starts the clock, and nobody is paid.
        if (n.lastPayday == 0) { n.lastPayday = now; d.setDirty(); return null; }
        if (now - n.lastPayday < period()) return null;
        long since = n.lastPayday;
        // The clock restarts at now, not at since + period, so a late run pushes every later
        // payday back.
        n.lastPayday = now;
        Money.settle(n, now);
        // Ordre : Chef → ministres → députés → reste.
        LinkedHashSet<UUID> order = new LinkedHashSet<>();
        // Leader, ministers and deputies come first and are kept once each, so they draw on a
        // short treasury before other members.
        order.add(n.leader);
        order.addAll(n.ministers);
        if (n.parliamentActive()) order.addAll(n.parliament.deputies);
        order.addAll(n.members.keySet());
        List<UUID> paid = new ArrayList<>();
        List<UUID> unpaid = new ArrayList<>();
        List<Integer> amounts = new ArrayList<>();
        int total = 0;
        for (UUID u : order) {
            // Names in the order that are not members are skipped.
            if (!n.isMember(u)) continue;
            if (d.lastSeen.getOrDefault(u, 0L) < since) continue; // pas connecté sur la période
            int aid = aidOf(n, u);
            int extra = salaryOf(n, u) - aid; // part spécifique à la charge du trésor
            int s = aid;                      // l'aide de l'État est toujours versée
            if (extra > 0) {
                // The treasury share is paid in full or not at all. An unpaid member still
                // receives the aid.
                if (n.treasury + 1e-9 >= extra) { n.treasury -= extra; s += extra; }
                else unpaid.add(u);
            }
            if (s <= 0) continue;
            credit(d, u, s);
            paid.add(u);
            amounts.add(s);
            total += s;
        }
        d.setDirty();
        return new Payday(paid, amounts, unpaid, total);
    }

    /** Instant du prochain décret économique possible (0 si aucun décret encore). */
    public static long decreeReadyAt(Nation n) {
        return n.economyDecreeAt == 0 ? 0
                : n.economyDecreeAt + Config.get(Config.ECONOMY_DECREE_COOLDOWN_H) * 3_600_000L;
    }

    /** Décret économique gardant la politique fiscale actuelle.
     *  @return null si OK, sinon le motif d'échec. */
    public static String decree(NationData d, Nation n, int wage, int tax, long now) {
        return decree(d, n, wage, tax, n.fiscalLevel, now);
    }

    /** Décret économique : fixe le salaire des citoyens, l'impôt sur le revenu et la
     *  politique fiscale. Coûte {@link Config#ECONOMY_DECREE_COST} PP.
     *  @return null si OK, sinon le motif d'échec. */
    public static String decree(NationData d, Nation n, int wage, int tax, int fiscal, long now) {
        int aid = Config.get(Config.CITIZEN_AID);
        if (wage < aid || wage > Config.get(Config.MIN_WAGE_MAX))
            return "Salaire des citoyens entre " + aid + " (aide de l'État) et "
                    + Config.get(Config.MIN_WAGE_MAX) + " pax par heure.";
        if (tax < 0 || tax > Config.get(Config.INCOME_TAX_MAX))
            return "Impôt sur le revenu entre 0 et " + Config.get(Config.INCOME_TAX_MAX) + " %.";
        if (fiscal < 0 || fiscal > 3)
            return "Politique fiscale invalide.";
        // The effective wage is compared, not minWage. If minWage is below the aid, asking for the
        // aid counts as no change.
        if (wage == citizenWage(n) && tax == n.incomeTax && fiscal == n.fiscalLevel)
            return "Rien ne change.";
        if (now < decreeReadyAt(n)) return "Prochain décret possible dans " + fr.beltavan.territoires.util.Fmt.duration(decreeReadyAt(n) - now) + ".";
        int cost = Config.get(Config.ECONOMY_DECREE_COST);
        // PP is spent only after every check passes, and if spending fails the nation is left
        // unchanged.
        if (!n.spendPp(cost, now)) return "Il faut " + cost + " PP.";
        n.minWage = wage;
        n.incomeTax = tax;
        n.fiscalLevel = fiscal;
        n.economyDecreeAt = now;
        d.setDirty();
        return null;
    }
}
