package fr.beltavan.territoires.commerce;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.garage.GarageService;
import fr.beltavan.territoires.machine.MachineService;
import fr.beltavan.territoires.nation.Machine;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.nation.Vassals;
import fr.beltavan.territoires.registry.PorteMonnaieItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Monnaie PAX : notes, impôts, entretien et trésor des nations.
 *
 * <ul>
 *   <li><b>Impôts / nation</b> = ((capitale?·taxe capitale) + (états
 *       d’origine·taxe) + (conquis·taxe) + (citoyens actifs·taxe joueurs))
 *       × multiplicateur fiscal.</li>
 *   <li><b>Entretien / nation</b> = (conquis·coût) + (armes dans les
 *       entrepôts·coût) + (intérêts si en <b>déficit</b> : −trésor·taux)
 *       + calculatrices + flotte + garage.</li>
 *   <li>Taux net = impôts − entretien ± tribut.</li>
 *   <li>Trésor <b>lazy</b> : <code>trésor += taux·heures écoulées</code> au
 *       moment d’un règlement.</li>
 * </ul>
 */
public final class Money {
    private Money() {}

    // Notes : item (clé de registre) -> valeur en PAX.
    public static final Map<String, Integer> NOTES = new LinkedHashMap<>();
    static {
        NOTES.put("paxterritoires:billet_1000", 1000);
        NOTES.put("paxterritoires:billet_100", 100);
        NOTES.put("paxterritoires:billet_10", 10);
        NOTES.put("paxterritoires:ecu", 1);
    }

    public static final String ECUS = "ecus";

    public static boolean isEcus(String item) { return ECUS.equals(item); }

    /** L'item est-il une note de la monnaie PAX ? */
    public static boolean isNote(ItemStack st) {
        return !st.isEmpty() && NOTES.containsKey(
                BuiltInRegistries.ITEM.getKey(st.getItem()).toString());
    }

    /** Valeur PAX d'un tas de notes ou d'un porte-monnaie (0 sinon). */
    public static int noteValue(ItemStack st) {
        if (st.isEmpty()) return 0;
        if (st.getItem() instanceof PorteMonnaieItem)
            return PorteMonnaieItem.value(st);
        Integer v = NOTES.get(BuiltInRegistries.ITEM.getKey(st.getItem()).toString());
        // A stack is worth its unit value times its count; items that are not notes are worth 0.
        return v == null ? 0 : v * st.getCount();
    }

    /** Vide un emplacement et renvoie sa valeur en PAX. */
    public static int drain(Container inv, int slot) {
        ItemStack st = inv.getItem(slot);
        int v = noteValue(st);
        if (v <= 0) return 0;
        // A purse is emptied in place and stays in the slot; plain notes are removed from the
        // slot.
        if (st.getItem() instanceof PorteMonnaieItem) {
            PorteMonnaieItem.clear(st);
        } else {
            inv.setItem(slot, ItemStack.EMPTY);
        }
        return v;
    }

    public static String fmt(double v) {
        // Rounds first, then prints the absolute value with grouping. Example: −1234567.4 gives
        // "−1 234 567 pax".
        long r = Math.round(v);
        // séparateur = espace (fine) insécable : normalise en espace classique
        String s = String.format(Locale.FRANCE, "%,d", Math.abs(r))
                .replace('\u202F', ' ').replace('\u00A0', ' ');
        return (r < 0 ? "−" : "") + s + " pax";
    }

    // ---- taux ----
    /** Multiplicateur fiscal appliqué aux impôts (faible / normale / élevée /
     *  écrasante). */
    public static final double[] FISCAL_MULT   = {0.7, 1.0, 1.35, 1.7};
    /** PP selon le niveau fiscal. */
    public static final double[] FISCAL_PP     = {1.0, 0.0, -1.0, -2.0};
    public static final String[] FISCAL_LABEL  = {"Faible", "Normale", "Élevée", "Écrasante"};

    /** Impôts, multiplicateur fiscal appliqué. */
    public static double taxes(Nation n) {
        int foreign = NationData.foreignStates(n);
        // Clamped so a foreign count above the state count never yields negative origin states.
        int origin = Math.max(0, n.states.size() - foreign);
        double taxes = (n.hasCapital ? Config.get(Config.TAX_CAPITAL) : 0)
                + origin * Config.get(Config.TAX_ORIGIN)
                + foreign * Config.get(Config.TAX_FOREIGN)
                + n.activeCitizens * Config.get(Config.TAX_CITIZEN);
        // The fiscal level is clamped to 0..3 so any stored value indexes the table.
        return taxes * FISCAL_MULT[Math.max(0, Math.min(3, n.fiscalLevel))];
    }

    /** Tribut reçu (suzerain) ou versé (vassal, négatif) : un % configurable
     *  des impôts du vassal. */
    public static double tribute(Nation n) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return 0;
        double pct = Config.get(Config.PUPPET_TRIBUTE_PCT) / 100.0;
        if (pct <= 0) return 0;
        NationData d = NationData.get(server);
        Vassals v = d.diplomacy().vassals();
        // A vassal pays a share of its own taxes, and that nation's own puppets are then ignored.
        // Negative taxes are floored at zero; puppet ids with no nation are skipped.
        if (v.overlord(n.id) != null) return -pct * Math.max(0, taxes(n));
        double in = 0;
        for (UUID p : v.puppetsOf(n.id)) {
            Nation pn = d.byId(p);
            if (pn != null) in += pct * Math.max(0, taxes(pn));
        }
        return in;
    }

    /**
     * Décomposition fiscale (pour l'affichage de la fiche nation) :
     * [impôts, conquis, armes, nb armes, citoyens actifs, dette, calculatrices,
     * nb calculatrices, flotte[1], flotte[0], garage[1], garage[0]].
     */
    public static double[] breakdown(Nation n) {
        int foreign = NationData.foreignStates(n);
        double taxes = taxes(n);
        int weapons = 0;
        for (Machine m : CommerceService.storages(n))
            for (ItemStack st : m.inventory.getItems())
                if (!st.isEmpty() && CommerceService.isWeapon(st)) weapons += st.getCount();
        // The treasury is negative in debt, so the sign flip makes interest a positive cost.
        // Example: treasury −2000 at 5 % gives 100.
        double interest = n.inDebt() ? -n.treasury * Config.get(Config.DEBT_INTEREST) / 100.0 : 0;
        int calcs = MachineService.calculators(n);
        // flotte & garage : entretien, seulement si le serveur tourne
        double[] fleet = {0, 0};
        double[] garage = {0, 0};
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            NationData d = NationData.get(server);
            fleet = FleetUpkeep.of(d, n);
            garage = GarageService.upkeep(d, n);
        }
        return new double[]{taxes, foreign * Config.get(Config.UPKEEP_FOREIGN),
                weapons * Config.get(Config.UPKEEP_WEAPON), weapons, n.activeCitizens,
                interest, calcs * Config.get(Config.UPKEEP_CALCULATOR), calcs,
                fleet[1], fleet[0], garage[1], garage[0]};
    }

    /** Recalcule le taux net (après une mutation de la balance). */
    public static void recompute(Nation n) {
        double[] b = breakdown(n);
        // [10]=garage [8]=flotte [6]=calcul [2]=armes [1]=états conquis [5]=dette
        n.moneyRate = b[0] - b[1] - b[2] - b[5] - b[6] - b[8] - b[10] + tribute(n);
    }

    // ---- douanes ----
    /** Injecte les gains douaniers en trésor : ppGained × taux douanier,
     *  arrondi à l'entier. Renvoie le montant servi. */
    public static double customs(Nation n, double ppGained, long now) {
        double v = Math.round(ppGained * Config.get(Config.CUSTOMS_PER_PP));
        if (v <= 0) return 0;
        // Settling first replaces a NaN treasury with the starting endowment; adding to NaN would
        // lose the amount.
        settle(n, now);
        n.treasury += v;
        return v;
    }

    // ---- mise à jour paresseuse ----
    /** Règle le trésor jusqu’à {@code now} au taux courant. MUTE la nation. */
    public static void settle(Nation n, long now) {
        // A NaN treasury marks a nation never settled: it receives the starting endowment and
        // accrues nothing for that first call.
        if (Double.isNaN(n.treasury)) { // première mise à jour : dotation de départ
            n.treasury = Config.get(Config.MONEY_START);
            n.treasuryUpdatedAt = now;
            return;
        }
        // Elapsed time is clamped at zero, so a timestamp later than now never takes money back.
        // Example: 90 min at a rate of 40 gives 1.5 × 40 = +60.
        double hours = Math.max(0, now - n.treasuryUpdatedAt) / 3_600_000.0; // ms -> heures
        n.treasury += hours * n.moneyRate;
        n.treasuryUpdatedAt = now;
    }

    /** Transfert entre deux nations (au sens du moteur économique : sans
     *  prélèvement). Les deux trésors sont réglés à la même heure. */
    public static void transfer(Nation from, Nation to, double amount, long now) {
        if (amount <= 0) return;
        // Both sides accrue at their own old rate up to now before the amount moves. The sender's
        // balance is not checked, so it can go negative.
        settle(from, now);
        settle(to, now);
        from.treasury -= amount;
        to.treasury += amount;
    }

    public static boolean canAfford(Nation n, double amount, long now) {
        settle(n, now);
        // The 1e-9 margin absorbs floating-point drift from hourly accrual, so an exact balance
        // still counts as enough.
        return n.treasury + 1e-9 >= amount;
    }

    // ---- billets ----

    /** Dépose le contenu de la banque (notes + porte-monnaie) au trésor
     *  national. Renvoie le montant déposé. */
    public static int deposit(Nation n, Machine bank, long now) {
        if (bank.inventory == null) return 0;
        int total = 0;
        for (int i = 0; i < bank.inventory.getContainerSize(); i++)
            total += drain(bank.inventory, i);
        // Settles before adding for the same NaN reason; an empty bank settles nothing.
        if (total > 0) { settle(n, now); n.treasury += total; }
        return total;
    }

    /** Découpe un montant en billets (renvoie les stacks à donner) — glouton
     *  sur les coupures décroissantes. */
    public static List<ItemStack> notesFor(int amount) {
        List<ItemStack> out = new ArrayList<>();
        int left = amount;
        // The greedy split relies on NOTES keeping insertion order from largest to smallest. The
        // 1-valued ecu leaves no remainder. Example: 1234 gives 1×1000, 2×100, 3×10 and 4 ecus.
        for (Map.Entry<String, Integer> e : NOTES.entrySet()) {
            int k = left / e.getValue();
            left -= k * e.getValue();
            Item it = BuiltInRegistries.ITEM
                    .get(ResourceLocation.parse(e.getKey()));
            // Each denomination is cut into stacks no larger than the item's default maximum stack
            // size.
            while (k > 0) {
                int c = Math.min(k, it.getDefaultMaxStackSize());
                out.add(new ItemStack(it, c));
                k -= c;
            }
        }
        return out;
    }

    /** Retire {@code amount} du trésor pour donner des billets : bloqué si
     *  insolvable. Renvoie les stacks à distribuer, ou null. */
    public static List<ItemStack> withdraw(
            Nation n, int amount, long now) {
        // Returns null both for a non-positive amount and for a treasury that cannot cover it.
        if (amount <= 0) return null;
        settle(n, now);
        if (n.treasury + 1e-9 < amount) return null;
        n.treasury -= amount;
        return notesFor(amount);
    }

    /** Banques d'une nation (machines de type BANQUE). */
    public static List<Machine> banks(Nation n) {
        List<Machine> out = new ArrayList<>();
        for (Machine m : n.machines.values())
            if (m.type == Machine.Type.BANQUE) out.add(m);
        return out;
    }
}
