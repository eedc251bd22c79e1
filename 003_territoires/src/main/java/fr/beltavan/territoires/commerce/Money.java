package fr.beltavan.territoires.commerce;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.garage.GarageService;
import fr.beltavan.territoires.machine.MachineService;
import fr.beltavan.territoires.nation.Machine;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

/** Économie nationale — tout se règle en pax. */
public final class Money {

    /** Clé de la monnaie « base ». */
    public static final String ECUS = "ecus";

    private Money() {}

    /**
     * ECUS is a currency key, not a registry item id.
     */
    public static boolean isEcus(String item) {
        return ECUS.equals(item);
    }

    // === Trésorerie tenue en billets physiques ============================
    /** Valeur faciale de chaque billet, écu compris (les plus gros d'abord). */
    public static final Map<String, Integer> NOTES = new LinkedHashMap<>();
    static {
        NOTES.put("paxterritoires:billet_1000", 1000);
        NOTES.put("paxterritoires:billet_100", 100);
        NOTES.put("paxterritoires:billet_10", 10);
        NOTES.put("paxterritoires:ecu", 1);
    }

    /** Vrai si l'item est un billet reconnu. */
    public static boolean isNote(ItemStack st) {
        return !st.isEmpty() && NOTES.containsKey(
                BuiltInRegistries.ITEM.getKey(st.getItem()).toString());
    }

    /** Valeur faciale d'un billet donné (les porte-monnaie donnent leur propre total). */
    public static int noteValue(ItemStack st) {
        if (st.isEmpty()) return 0;
        // A wallet counts as its stored total, whatever the stack count.
        if (st.getItem() instanceof fr.beltavan.territoires.registry.PorteMonnaieItem)
            return fr.beltavan.territoires.registry.PorteMonnaieItem.value(st);
        Integer v = NOTES.get(BuiltInRegistries.ITEM.getKey(st.getItem()).toString());
        // Face value times stack count; unrecognised items are worth 0.
        return v == null ? 0 : v * st.getCount();
    }

    /** Encaisse (et supprime) les billets d'un slot — les porte-monnaie incluent
     *  leur solde. Retourne la valeur encaissée (0 si non monnayable). */
    public static int drain(net.minecraft.world.Container inv, int slot) {
        ItemStack st = inv.getItem(slot);
        int v = noteValue(st);
        if (v <= 0) return 0;
        // A wallet is emptied in place and stays in the slot; plain notes are removed.
        if (st.getItem() instanceof fr.beltavan.territoires.registry.PorteMonnaieItem)
            fr.beltavan.territoires.registry.PorteMonnaieItem.clear(st);
        else inv.setItem(slot, ItemStack.EMPTY);
        return v;
    }

    /** Formatage monétaire : « 1 024 pax ». */
    public static String fmt(double v) {
        // Rounds to whole pax before formatting. Negative values get a U+2212 minus sign in front.
        long r = Math.round(v);
        // les espaces insécables du groupage français deviennent des espaces simples
        String s = String.format(Locale.FRANCE, "%,d", Math.abs(r))
                .replace('\u202F', ' ').replace('\u00A0', ' ');
        return (r < 0 ? "−" : "") + s + " pax";
    }

    // Multiplicateur de la pression fiscale territoriale.
    public static final double[] FISCAL_MULT = {0.70, 1.00, 1.35, 1.70}; // taux 0–3
    public static final double[] FISCAL_PP = {1.0, 0.0, -1.0, -2.0};     // taux 0–3
    public static final String[] FISCAL_LABEL = {"Faible", "Normale", "Élevée", "Écrasante"};

    /** Détail du revenu/entretien : [taxes, upkeep.frontière, upkeep.arme, nb armes, citoyens, intérêts,
     *  upkeep.calculateurs, nb calculateurs, upkeep.marine, fleet[0], upkeep.garage, garage[0]]. */
    public static double[] breakdown(Nation n) {
        // origin is clamped so it never goes negative when foreign exceeds the number of states.
        int foreign = NationData.foreignStates(n);
        int origin = Math.max(0, n.states.size() - foreign);
        double taxes = (n.hasCapital ? Config.get(Config.TAX_CAPITAL) : 0)
                + origin * Config.get(Config.TAX_ORIGIN)
                + foreign * Config.get(Config.TAX_FOREIGN)
                + n.activeCitizens * Config.get(Config.TAX_CITIZEN);
        // La pression fiscale module l'imposition
        taxes *= FISCAL_MULT[Math.max(0, Math.min(3, n.fiscalLevel))];
        // Counts weapon items, not stacks, across all storages.
        int weapons = 0;
        for (Machine m : CommerceService.storages(n))
            for (ItemStack st : m.inventory.getItems())
                if (!st.isEmpty() && CommerceService.isWeapon(st)) weapons += st.getCount();
        // Intérêts de la dette : on paie chaque période un % de la somme due.
        double interest = n.inDebt() ? -n.treasury * Config.get(Config.DEBT_INTEREST) / 100.0 : 0;
        int calcs = MachineService.calculators(n);
        // Marine et garages : chacun facturé dans son propre poste.
        // idx: 8–9=marine, 10–11=garage.
        double[] fleet = new double[]{0, 0};
        double[] garage = new double[]{0, 0};
        net.minecraft.server.MinecraftServer server =
                net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
        // Without a running server, fleet and garage upkeep stay 0.
        if (server != null) {
            NationData d = NationData.get(server);
            fleet = FleetUpkeep.of(d, n);
            garage = GarageService.upkeep(d, n);
        }
        // Index order is fixed by this method's doc and by recompute. Slots 3, 4, 7, 9 and 11 hold
        // counts, not money.
        return new double[]{
                taxes,
                foreign * Config.get(Config.UPKEEP_FOREIGN),
                weapons * Config.get(Config.UPKEEP_WEAPON),
                weapons,
                n.activeCitizens,
                interest,
                calcs * Config.get(Config.UPKEEP_CALCULATOR), calcs,
                fleet[1], fleet[0],
                garage[1], garage[0]
        };
    }

    /** Recalcule le solde net par période (revenu − entretiens − dette). */
    public static void recompute(Nation n) {
        double[] b = breakdown(n);
        // Only the money slots are used; the count slots are left out.
        n.moneyRate = b[0] - b[1] - b[2] - b[5] - b[6] - b[8] - b[10];
    }

    /**
     * Droits de douane perçus par la nation pour des points de puissance gagnés.
     * Réglés immédiatement.
     * @return le montant perçu (0 si rien).
     */
    public static double customs(Nation n, double ppGained, long now) {
        // Rounded to whole pax: if the product is below 0.5, nothing is collected.
        double v = Math.round(ppGained * Config.get(Config.CUSTOMS_PER_PP));
        if (v <= 0) return 0;
        // Settling first turns a NaN treasury into the starting amount and closes the accrual
        // window at now.
        settle(n, now);
        n.treasury += v;
        return v;
    }

    /** Calcule la trésorerie au temps présent (intègre le revenu horaire). */
    public static void settle(Nation n, long now) {
        // NaN marks a treasury that was never set. The first settle seeds it with MONEY_START and
        // accrues nothing.
        if (Double.isNaN(n.treasury)) {  // fondation
            n.treasury = Config.get(Config.MONEY_START);
            n.treasuryUpdatedAt = now;
            return;
        }
        // Clamped so a clock going backwards never reverses accrual. moneyRate is per hour: 90
        // minutes at 40/h adds 60.
        double hours = Math.max(0, now - n.treasuryUpdatedAt) / 3_600_000.0;
        n.treasury += hours * n.moneyRate;
        n.treasuryUpdatedAt = now;
    }

    /** Transfère un montant entre deux nations (règle les deux soldes au temps présent). */
    public static void transfer(Nation from, Nation to, double amount, long now) {
        // Zero or negative amounts are ignored. No balance check is made here, so callers that
        // must keep the payer solvent call canAfford first.
        if (amount <= 0) return;
        settle(from, now);
        settle(to, now);
        from.treasury -= amount;
        to.treasury += amount;
    }

    /** Vrai si la nation peut régler ce montant (intègre le revenu accumulé). */
    public static boolean canAfford(Nation n, double amount, long now) {
        settle(n, now);
        // The 1e-9 tolerance keeps floating-point error from rejecting an exactly sufficient
        // balance.
        return n.treasury + 1e-9 >= amount;
    }

    /** Encaisse le contenu d'une banque en billets physiques (comptant → trésorerie). */
    public static int deposit(Nation n, Machine bank, long now) {
        if (bank.inventory == null) return 0;
        int total = 0;
        for (int i = 0; i < bank.inventory.getContainerSize(); i++) total += drain(bank.inventory, i);
        // Settles only when something was actually collected.
        if (total > 0) {
            settle(n, now);
            n.treasury += total;
        }
        return total;
    }

    /** Décomposition gloutonne d'un montant en billets (les plus gros d'abord). */
    public static java.util.List<ItemStack> notesFor(int amount) {
        java.util.List<ItemStack> out = new java.util.ArrayList<>();
        int left = amount;
        for (Map.Entry<String, Integer> e : NOTES.entrySet()) {
            int k = left / e.getValue();
            left -= k * e.getValue();
            net.minecraft.world.item.Item it = BuiltInRegistries.ITEM.get(
                    net.minecraft.resources.ResourceLocation.parse(e.getKey()));
            while (k > 0) {
                int c = Math.min(k, it.getDefaultMaxStackSize());
                out.add(new ItemStack(it, c));
                k -= c;
            }
        }
        return out;
    }

    /** Retire le montant de la trésorerie et le rend en billets (null si montant invalide ou solde insuffisant). */
    public static java.util.List<ItemStack> withdraw(Nation n, int amount, long now) {
        if (amount <= 0) return null;
        settle(n, now);
        // Same tolerance as canAfford.
        if (n.treasury + 1e-9 < amount) return null;
        n.treasury -= amount;
        // The treasury is already debited, so the caller must hand over the returned notes.
        return notesFor(amount);
    }
    /** Les banques de la nation (point de dépôt / retrait). */
    public static java.util.List<Machine> banks(Nation n) {
        java.util.List<Machine> out = new java.util.ArrayList<>();
        // Banks come back in n.machines iteration order.
        for (Machine m : n.machines.values())
            if (m.type == Machine.Type.BANQUE) out.add(m);
        return out;
    }
}
