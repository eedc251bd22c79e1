package fr.beltavan.territoires.commerce;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.nation.Rank;
import fr.beltavan.territoires.util.Fmt;
import fr.beltavan.territoires.util.Tr;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * Les comptes des joueurs : solde personnel, impôt sur le revenu, papiers,
 * virements vers les joueurs et les trésors, salaires et décret économique.
 */
public final class Wallet {

    private Wallet() {}

    /**
     * One day in milliseconds: 86,400,000.
     */
    public static final long DAY = 24 * 3600 * 1000L;

    // ---------- Solde ----------

    public static double balance(NationData d, UUID u) {
        return d.accounts.getOrDefault(u, 0.0);
    }

    public static void credit(NationData d, UUID u, double amount) {
        // Zero is skipped so the data is not marked dirty. Negative amounts are added as given.
        if (amount == 0) return;
        d.accounts.merge(u, amount, Double::sum);
        d.setDirty();
    }

    public static boolean debit(NationData d, UUID u, double amount) {
        // Zero and negative amounts are refused. The 1e-9 tolerance lets rounding residue such as
        // 99.9999999999 cover 100.
        if (amount <= 0 || balance(d, u) + 1e-9 < amount) return false;
        d.accounts.put(u, balance(d, u) - amount);
        d.setDirty();
        return true;
    }

    /** Date de présence enregistrée — sert à juger qui mérite sa paie. */
    public static void seen(NationData d, UUID u, String name, long now) {
        d.lastSeen.put(u, now);
        if (name != null && !name.isEmpty()) d.playerNames.put(u, name);
    }

    // ---------- Impôt à la source ----------

    /** Prélève l'impôt sur le revenu d'un argent entrant. Renvoie {net, taxe}. */
    public static double[] taxIncome(NationData d, UUID u, double gross, long now) {
        Nation n = d.ofPlayer(u);
        if (n == null || n.incomeTax <= 0 || gross <= 0) return new double[]{gross, 0};
        // The tax is rounded down: 10 % of 95 is 9.5, so the tax is 9 and the net is 86. The
        // treasury is settled up to now before it changes.
        double tax = Math.floor(gross * n.incomeTax / 100.0);
        Money.settle(n, now);
        n.treasury += tax;
        d.setDirty();
        return new double[]{gross - tax, tax};
    }

    // ---------- Papiers ----------

    /** Encaisse tous les papiers d'un inventaire (argent liquide du joueur). */
    public static double[] depositNotes(NationData d, UUID u, Container inv, long now) {
        int total = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) total += Money.drain(inv, i);
        if (total == 0) return new double[]{0, 0};
        double[] t = taxIncome(d, u, total, now);
        credit(d, u, t[0]);
        // This returns the gross total, not the net, together with the tax.
        return new double[]{total, t[1]};
    }

    /** Débite le compte et renvoie la somme en papiers, ou null si impossible. */
    public static List<ItemStack> withdraw(NationData d, UUID u, int amount) {
        if (amount <= 0 || !debit(d, u, amount)) return null;
        return Money.notesFor(amount);
    }

    // ---------- Transferts ----------

    public record Recipient(UUID player, Nation nation, String label) {}

    static String norm(String s) {
        // NFD decomposition followed by removing marks folds accents, so "Élodie" becomes
        // "elodie". Straight and curly apostrophes are dropped too.
        String n = Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "");
        return n.toLowerCase(Locale.ROOT).replace("'", "").replace("\u2019", "").trim();
    }

    /** Résout un nom tapé : un joueur connu, un membre, ou une nation. */
    public static Recipient find(NationData d, String query) {
        // The first match wins, checking known player names, then members, then nations. A player
        // whose name matches a nation's name hides that nation.
        String q = norm(query);
        if (q.isEmpty()) return null;
        for (Map.Entry<UUID, String> e : d.playerNames.entrySet())
            if (norm(e.getValue()).equals(q)) return new Recipient(e.getKey(), null, e.getValue());
        for (Nation n : d.all())
            for (Map.Entry<UUID, String> e : n.members.entrySet())
                if (norm(e.getValue()).equals(q)) return new Recipient(e.getKey(), null, e.getValue());
        for (Nation n : d.all())
            if (norm(n.shortName()).equals(q) || norm(n.officialName()).equals(q)
                    || norm(n.countryId).equals(q))
                return new Recipient(null, n, n.officialName());
        return null;
    }

    /** Virement. Renvoie un message, préfixé ! en cas d'erreur. */
    public static String transfer(NationData d, UUID from, String query, int amount, long now) {
        if (amount <= 0) return "!Montant invalide.";
        Recipient r = find(d, query);
        if (r == null) return "!Destinataire inconnu : tapez le nom exact d'un joueur ou d'une nation.";
        // Only transfers to oneself as a player are refused. Paying a nation's treasury, even
        // one's own, is allowed.
        if (from.equals(r.player())) return "!Vous ne pouvez pas vous virer de l'argent.";
        if (!debit(d, from, amount))
            return "!" + Tr.f("Solde insuffisant : %s sur votre compte.", Money.fmt(balance(d, from)));

        if (r.nation() != null) {
            Money.settle(r.nation(), now);
            // Money paid into a treasury is not taxed as income.
            r.nation().treasury += amount;
            d.setDirty();
            return Tr.f("%s vers\u00e9s au tr\u00e9sor de %s.", Money.fmt(amount), r.label());
        }
        // The recipient's nation taxes the transfer, but the message states the gross amount.
        double[] t = taxIncome(d, r.player(), amount, now);
        credit(d, r.player(), t[0]);
        return Tr.f("%s vir\u00e9s \u00e0 %s%s", Money.fmt(amount), r.label(),
                t[1] > 0 ? Tr.f(" (dont %s d'imp\u00f4t pour sa nation).", Money.fmt(t[1])) : ".");
    }

    // ---------- Salaires ----------

    /** Ce que gagne un poste (0 = citoyen sans fonction), par cycle de paie. */
    public static int roleSalary(Nation n, UUID u) {
        Rank r = n.rankOf(u);
        if (r == Rank.CHEF) return Config.get(Config.SALARY_CHIEF);
        if (r == Rank.MINISTRE) return Config.get(Config.SALARY_MINISTER);
        if (n.parliamentActive() && n.parliament.deputies.contains(u)) return Config.get(Config.SALARY_DEPUTY);
        return 0;
    }

    public static String roleLabel(Nation n, UUID u) {
        Rank r = n.rankOf(u);
        if (r == Rank.CHEF) return "chef";
        if (r == Rank.MINISTRE) return "ministre";
        if (n.parliamentActive() && n.parliament.deputies.contains(u)) return "député";
        return "citoyen";
    }

    /** Part de la paie qui ne sort pas du Trésor : le salaire du poste, sinon l'aide de l'État. */
    public static int aidOf(Nation n, UUID u) {
        int r = roleSalary(n, u);
        // A role salary replaces the aid. It is not added to it.
        return r > 0 ? r : Config.get(Config.CITIZEN_AID);
    }

    /** Salaire d'un citoyen : au moins l'aide de l'État, ou le salaire minimum décrété. */
    public static int citizenWage(Nation n) {
        // A minWage below the aid has no effect.
        return Math.max(Config.get(Config.CITIZEN_AID), n.minWage);
    }

    public static int salaryOf(Nation n, UUID u) {
        return Math.max(aidOf(n, u), citizenWage(n));
    }

    /** Ce que coûte la paie au Trésor de la nation par cycle — la prévision du budget. */
    public static int payroll(Nation n) {
        int s = 0;
        // Only the part above the aid is counted. Example: aid 10 and citizenWage 15 give 5 per
        // citizen. A chief on 50 costs 0, because salaryOf is max(50, 15) = 50 and the aid is also
        // 50.
        for (UUID u : n.members.keySet()) s += salaryOf(n, u) - aidOf(n, u);
        return s;
    }

    public static long period() { return Config.get(Config.PAY_PERIOD_MIN) * 60_000L; }

    public record Payday(List<UUID> paid, List<Integer> amounts, List<UUID> unpaid, int total) {}

    /**
     * Verse les salaires si la période est écoulée, aux seuls membres vus
     * depuis la dernière paie. La part au-delà de l'aide sort du Trésor,
     * seulement si celui-ci la couvre ; sinon le membre est noté impayé.
     */
    public static Payday payday(NationData d, Nation n, long now) {
        // The first call only starts the clock, and nobody is paid. A zero lastPayday means the
        // clock is unset.
        if (n.lastPayday == 0) { n.lastPayday = now; d.setDirty(); return null; }
        if (now - n.lastPayday < period()) return null;
        // The previous payday is kept for the presence check below, because lastPayday is
        // overwritten next.
        long since = n.lastPayday;
        // The next period counts from now, not from since + period, so a late call shifts the
        // schedule.
        n.lastPayday = now;

        Money.settle(n, now);

        // Payment order decides who is paid from the treasury first: the leader, then ministers,
        // then deputies, then other members. The set also drops duplicates.
        LinkedHashSet<UUID> order = new LinkedHashSet<>();
        order.add(n.leader);
        order.addAll(n.ministers);
        if (n.parliamentActive()) order.addAll(n.parliament.deputies);
        order.addAll(n.members.keySet());

        List<UUID> paid = new ArrayList<>();
        List<UUID> unpaid = new ArrayList<>();
        List<Integer> amounts = new ArrayList<>();
        int total = 0;

        for (UUID u : order) {
            // The leader, minister and deputy lists may hold non-members, and those are skipped.
            if (!n.isMember(u)) continue;
            if (d.lastSeen.getOrDefault(u, 0L) < since) continue;
            int aid = aidOf(n, u);
            int extra = salaryOf(n, u) - aid;
            int s = aid;
            if (extra > 0) {
                // The 1e-9 tolerance absorbs floating-point rounding. A member marked unpaid still
                // receives the aid.
                if (n.treasury + 1e-9 >= extra) { n.treasury -= extra; s += extra; }
                else unpaid.add(u);
            }
            // This skips a member with zero aid whose extra could not be paid.
            if (s <= 0) continue;
            credit(d, u, s);
            paid.add(u); amounts.add(s); total += s;
        }
        d.setDirty();
        return new Payday(paid, amounts, unpaid, total);
    }

    // ---------- Décret économique ----------

    public static long decreeReadyAt(Nation n) {
        // Zero means no decree has been made yet, so one is possible at once. The cooldown is
        // converted from hours to milliseconds.
        return n.economyDecreeAt == 0 ? 0
                : n.economyDecreeAt + Config.get(Config.ECONOMY_DECREE_COOLDOWN_H) * 3_600_000L;
    }

    /** Renvoie null si OK, sinon le message d'erreur. */
    public static String decree(NationData d, Nation n, int wage, int tax, long now) {
        return decree(d, n, wage, tax, n.fiscalLevel, now);
    }

    /** Même décret, avec la politique fiscale en plus. */
    public static String decree(NationData d, Nation n, int wage, int tax, int fiscal, long now) {
        int aid = Config.get(Config.CITIZEN_AID);
        if (wage < aid || wage > Config.get(Config.MIN_WAGE_MAX))
            return Tr.f("Salaire des citoyens entre %s (aide de l'État) et %s pax par heure.", aid, Config.get(Config.MIN_WAGE_MAX));
        if (tax < 0 || tax > Config.get(Config.INCOME_TAX_MAX))
            return Tr.f("Impôt sur le revenu entre 0 et %s %%.", Config.get(Config.INCOME_TAX_MAX));
        if (fiscal < 0 || fiscal > 3) return "Politique fiscale invalide.";
        // The comparison is with citizenWage, so if minWage is below the aid, decreeing wage = aid
        // counts as no change.
        if (wage == citizenWage(n) && tax == n.incomeTax && fiscal == n.fiscalLevel) return "Rien ne change.";
        // Every refusal is checked before spendPp, so nothing is charged for a rejected decree,
        // and fields change only after the PP are spent.
        if (now < decreeReadyAt(n)) return Tr.f("Prochain décret possible dans %s.", Fmt.duration(decreeReadyAt(n) - now));
        int cost = Config.get(Config.ECONOMY_DECREE_COST);
        if (!n.spendPp(cost, now)) return Tr.f("Il faut %s PP.", cost);
        n.minWage = wage;
        n.incomeTax = tax;
        n.fiscalLevel = fiscal;
        n.economyDecreeAt = now;
        d.setDirty();
        return null;
    }
}
