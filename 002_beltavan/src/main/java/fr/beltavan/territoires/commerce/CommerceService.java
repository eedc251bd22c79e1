package fr.beltavan.territoires.commerce;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.event.IdeaEffects;
import fr.beltavan.territoires.focus.FocusEffect;
import fr.beltavan.territoires.focus.FocusService;
import fr.beltavan.territoires.fret.FreightService;
import fr.beltavan.territoires.nation.Machine;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.nation.WarehouseContainer;
import fr.beltavan.territoires.research.ResearchRegistry;
import fr.beltavan.territoires.research.ResearchService;
import fr.beltavan.territoires.research.ResearchTree;
import fr.beltavan.territoires.util.Tr;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Commerce : stocks combinés des Entrepôts, propositions de contrats,
 *  expédition, convois ferroviaires/maritimes et contrats réguliers. */
public final class CommerceService {
    private CommerceService() {}

    /** Fabrique des plans (module optionnel) — évite tout lien de classes. */
    public static java.util.function.Function<String[], ItemStack> plansFactory = parts -> ItemStack.EMPTY;

    public static String itemId(ItemStack s) { return ItemKeys.id(s); }
    public static Item item(String id) { return ItemKeys.item(id); }

    /* ---- Drapeau « pax_origine » : pays de fabrication d'une arme ---- */
    public static final String ORIGIN_KEY = "pax_origine";

    public static String origin(ItemStack s) {
        var cd = s.get(net.minecraft.core.component.DataComponents.CUSTOM_DATA);
        // An absent component and an absent key both give "", so "" means untagged.
        return cd == null ? "" : cd.copyTag().getString(ORIGIN_KEY);
    }

    public static boolean isWeapon(ItemStack s) {
        var it = s.getItem();
        if (it instanceof net.minecraft.world.item.SwordItem
                || it instanceof net.minecraft.world.item.BowItem
                || it instanceof net.minecraft.world.item.CrossbowItem
                || it instanceof net.minecraft.world.item.TridentItem
                || it instanceof net.minecraft.world.item.ArmorItem
                || it instanceof net.minecraft.world.item.MaceItem) return true;
        // Items outside the vanilla weapon classes count as weapons when their registry namespace
        // is listed in the config.
        String ns = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(it).getNamespace();
        return Config.weaponNamespaces().contains(ns);
    }

    /** Arme exportable : libre si vierge ou fabriquée par le vendeur, interdite si importée. */
    public static boolean exportable(ItemStack s, String sellerCountry) {
        // Kits are refused before the weapon test. Any other non-weapon is always exportable.
        if (IdeaEffects.isKit(s)) return false; // les kits ne s'exportent pas
        if (!isWeapon(s)) return true;
        String o = origin(s);
        return o.isEmpty() || o.equals(sellerCountry);
    }

    /** Entrepôts d'une nation (machines dont le type est un entrepôt). */
    public static List<Machine> warehouses(Nation n) {
        List<Machine> l = new ArrayList<>();
        for (Machine m : n.machines.values()) if (m.type.isWarehouse()) l.add(m);
        return l;
    }

    /** Machines de stockage d'une nation. */
    public static List<Machine> storages(Nation n) {
        List<Machine> l = new ArrayList<>();
        for (Machine m : n.machines.values()) if (m.type.isStorage()) l.add(m);
        return l;
    }

    /** L'Entrepôt suivi des conteneurs qui lui sont reliés de proche en
     *  proche par adjacence, dans la limite de CONTAINER_SLOTS_MAX. */
    public static List<Machine> group(Nation n, Machine warehouse) {
        List<Machine> out = new ArrayList<>();
        if (warehouse == null) return out;
        out.add(warehouse);
        // A start machine that is not a warehouse gives a list containing only that machine.
        if (!warehouse.type.isWarehouse()) return out;
        int max = Config.get(Config.CONTAINER_SLOTS_MAX);
        ArrayDeque<Long> q = new ArrayDeque<>();
        Set<Long> seen = new HashSet<>();
        q.add(warehouse.pos); seen.add(warehouse.pos);
        // out.size() - 1 leaves out the warehouse itself, so with a limit of 4 the group holds at
        // most 5 machines. The bound is checked again inside the direction loop because one
        // position can add up to six neighbours.
        while (!q.isEmpty() && out.size() - 1 < max) {
            net.minecraft.core.BlockPos p = net.minecraft.core.BlockPos.of(q.poll());
            for (net.minecraft.core.Direction d : net.minecraft.core.Direction.values()) {
                long np = p.relative(d).asLong();
                if (!seen.add(np)) continue;
                Machine m = n.machines.get(np);
                if (m == null || m.type != Machine.Type.CONTENEUR
                        || out.size() - 1 >= max) continue;
                // Un conteneur relié à un autre Entrepôt appartient à celui-ci.
                if (linkedTo(n, m) != null && linkedTo(n, m) != warehouse) continue;
                out.add(m);
                q.add(np);
            }
        }
        return out;
    }

    /** Premier Entrepôt atteint depuis ce conteneur en passant par des
     *  conteneurs adjacents, ou null. */
    public static Machine linkedTo(Nation n, Machine container) {
        ArrayDeque<Long> q = new ArrayDeque<>();
        Set<Long> seen = new HashSet<>();
        q.add(container.pos); seen.add(container.pos);
        int guard = 0;
        // guard counts dequeued positions, so at most 64 blocks are expanded. A container chain
        // longer than that returns null even if a warehouse lies beyond it.
        while (!q.isEmpty() && guard++ < 64) {
            net.minecraft.core.BlockPos p = net.minecraft.core.BlockPos.of(q.poll());
            for (net.minecraft.core.Direction d : net.minecraft.core.Direction.values()) {
                long np = p.relative(d).asLong();
                if (!seen.add(np)) continue;
                Machine m = n.machines.get(np);
                if (m == null) continue;
                // The search is breadth-first, so the warehouse returned is one with the fewest
                // container hops. Ties follow the order of Direction.values().
                if (m.type.isWarehouse()) return m;
                if (m.type == Machine.Type.CONTENEUR) q.add(np);
            }
        }
        return null;
    }

    /** Occupation d'un groupe : {cases utilisées, cases totales}. */
    public static int[] groupFill(List<Machine> group) {
        int used = 0, total = 0;
        for (Machine m : group) {
            used += m.inventory.usedSlots();
            total += m.inventory.getContainerSize();
        }
        return new int[] {used, total};
    }

    /** Répartit {@code items} dans le groupe (entrepôt d'abord, puis
     *  conteneurs) ; retourne ce qui n'a pas pu rentrer. */
    public static List<ItemStack> insertGroup(List<Machine> group, List<ItemStack> items) {
        List<ItemStack> left = items;
        for (Machine m : group) {
            if (left.isEmpty()) break;
            // Each machine gets only what the earlier ones could not hold, so list order sets
            // priority; group() puts the warehouse first.
            left = insert(m.inventory, left);
        }
        return left;
    }

    /** Stocks combinés {item id -> {total, dont exportable, arme (0/1)}}
     *  de tous les stockages d'une nation. */
    public static Map<String, int[]> stock(Nation n) {
        Map<String, int[]> m = new LinkedHashMap<>();
        for (Machine w : storages(n)) {
            for (ItemStack s : w.inventory.getItems()) {
                if (s.isEmpty()) continue;
                int[] v = m.computeIfAbsent(itemId(s), k -> new int[3]);
                v[0] += s.getCount();
                if (exportable(s, n.countryId)) v[1] += s.getCount();
                // v[2] is a flag set to 1 if any stack under this id is a weapon, not a count.
                if (isWeapon(s)) v[2] = 1;
            }
        }
        return m;
    }

    public static int count(Nation n, String itemId, boolean exportOnly) {
        // The whole stock map is rebuilt on every call by scanning every storage.
        int[] v = stock(n).get(itemId);
        return v == null ? 0 : v[exportOnly ? 1 : 0];
    }

    /** Objets retirés et position de l'entrepôt qui en a le plus fourni. */
    record Taken(List<ItemStack> items, long fromPos) {}

    /** Retrait sur tous les stockages de la nation. */
    static Taken take(Nation n, String itemId, int qty, java.util.function.Predicate<ItemStack> ok) {
        return take(storages(n), itemId, qty, ok);
    }

    /** Prélève {@code qty} objets correspondant à [itemId] dans les stocks
     *  {@code ws} filtrés par {@code ok} ; null si le stock ne suffit pas. */
    static Taken take(List<Machine> ws, String itemId, int qty, java.util.function.Predicate<ItemStack> ok) {
        // Disponibilité totale avant tout prélèvement.
        int have = 0;
        for (Machine w : ws)
            for (ItemStack s : w.inventory.getItems())
                if (!s.isEmpty() && ItemKeys.matches(s, itemId) && ok.test(s)) have += s.getCount();
        // Nothing is removed unless the full quantity is available, so a refused take leaves every
        // inventory as it was. A qty of zero or less is also refused.
        if (have < qty || qty <= 0) return null;
        List<ItemStack> out = new ArrayList<>();
        Map<Long, Integer> from = new LinkedHashMap<>();
        int left = qty;
        for (Machine w : ws) {
            WarehouseContainer c = w.inventory;
            for (int i = 0; i < c.getContainerSize() && left > 0; i++) {
                ItemStack s = c.getItem(i);
                if (s.isEmpty() || !ItemKeys.matches(s, itemId) || !ok.test(s)) continue;
                int t = Math.min(left, s.getCount());
                // split takes t items out of the stored stack and returns them, so the slot
                // shrinks in place. Each container is marked changed after its slots are scanned,
                // even when nothing was taken from it.
                out.add(s.split(t));
                left -= t;
                from.merge(w.pos, t, Integer::sum);
            }
            c.setChanged();
        }
        // Le convoi part de l'entrepôt qui a le plus fourni.
        long best = from.entrySet().stream().max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey).orElse(0L);
        return new Taken(out, best);
    }

    static List<ItemStack> insert(WarehouseContainer c, List<ItemStack> items) {
        List<ItemStack> left = new ArrayList<>();
        for (ItemStack s : items) {
            // A copy is passed so the caller's stacks stay as they were. A non-empty result is the
            // part that did not fit.
            ItemStack rest = c.addItem(s.copy());
            if (!rest.isEmpty()) left.add(rest);
        }
        c.setChanged();
        return left;
    }

    /* ---- Contrats ---- */

    public static final long WEEK = 7L * 24 * 3600 * 1000;

    /** Pourcentage de quota (toujours 100). */
    public static int quotaPct(Nation n) { return 100; }

    /** Quantité de [itemId] exportée sur les 7 derniers jours ; purge les
     *  entrées plus anciennes. */
    public static int exportedLastWeek(Nation n, String itemId, long now) {
        int s = 0;
        // Entries are "time|itemId|quantity" strings. Entries older than WEEK ms are removed from
        // the nation's own list, so this read also changes the nation.
        n.armsExports.removeIf(e -> now - Long.parseLong(e.split("\\|")[0]) > WEEK);
        for (String e : n.armsExports) {
            String[] p = e.split("\\|");
            if (p[1].equals(itemId)) s += Integer.parseInt(p[2]);
        }
        return s;
    }

    /** Quantité d'armes autorisée : le stock exportable. */
    public static int armsAllowance(Nation n, String itemId, long now) {
        return count(n, itemId, true);
    }

    /** Contrats réguliers impliquant la nation. */
    public static int contractCount(NationData d, Nation n) {
        int c = 0;
        for (Contract k : d.contracts()) if (k.involves(n.id) && k.kind == Contract.Kind.REGULIER) c++;
        return c;
    }

    /**
     * The cap is the configured base plus the nation's own bonus slots.
     */
    public static int maxContracts(Nation n) { return Config.get(Config.CONTRACTS_MAX) + n.contractSlotBonus; }

    /** Crée une proposition de contrat (null si OK, sinon le motif). */
    public static String propose(NationData d, Nation from, Nation to, Contract.Kind kind,
                                 String giveItem, int giveQty, String getItem, int getQty,
                                 int days, String tech, long now) {
        // Checks run in order and the first failure is returned as the message. Nothing is stored
        // until all of them pass.
        if (from.id.equals(to.id)) return "Impossible avec votre propre nation.";
        if (d.anyEmbargo(from.id, to.id)) return "Un embargo bloque tout commerce avec cette nation.";
        // L'expéditeur doit avoir un Entrepôt de gare ou portuaire.
        if (warehouses(from).isEmpty())
            return Tr.f("%s n'a pas d'Entrepôt de gare ou portuaire pour expédier (l'Entrepôt national ne suffit pas).", from.officialName());
        // Le destinataire aussi, pour recevoir les convois.
        if (warehouses(to).isEmpty())
            return Tr.f("%s n'a pas d'Entrepôt de gare ou portuaire pour recevoir des convois.", to.officialName());
        int maxQty = Config.get(Config.CONTRACT_MAX_QTY);
        boolean ecus = Money.isEcus(getItem);
        if (ecus) {
            // A price in pax is bounded by MONEY_MAX_PRICE instead of CONTRACT_MAX_QTY. Zero is
            // allowed on both paths and means nothing is asked.
            if (getQty < 0 || getQty > Config.get(Config.MONEY_MAX_PRICE))
                return Tr.f("Prix entre 0 et %s pax.", Config.get(Config.MONEY_MAX_PRICE));
        } else {
            if (getQty < 0 || getQty > maxQty) return Tr.f("Quantités entre 0 et %s.", maxQty);
            // The requested item id is only checked when a quantity is asked.
            if (getQty > 0 && item(getItem) == null) return "Objet demandé inconnu.";
        }
        // Les licences se proposent depuis la fiche diplomatique, pas ici.
        if (kind == Contract.Kind.LICENCE)
            return "Les licences se proposent dans l'onglet Diplomatie (bouton « Licences… » sur la fiche d'une nation).";
        if (kind == Contract.Kind.LICENCE) {
            ResearchTree tree = ResearchRegistry.treeFor(from.countryId);
            var t = tree.get(tech);
            if (t == null || !from.researchDone.contains(tech))
                return "Vous ne maîtrisez pas cette technologie.";
            if (from.licensedTechs.contains(tech))
                return "Une technologie obtenue par licence ne se revend pas.";
            if (t.gen() >= 4 && !from.unlocks.contains("licences_gen4"))
                return "Les licences de génération IV demandent le focus « Accords de licence ».";
            if (to.researchDone.contains(tech)) return "Cette nation maîtrise déjà cette technologie.";
        } else {
            // The offered side needs at least one item, while the asked side may be zero.
            if (giveQty < 1 || giveQty > maxQty) return Tr.f("Quantités entre 1 et %s.", maxQty);
            if (item(giveItem) == null) return "Objet inconnu.";
            // La nation doit posséder, exportable, ce qu'elle propose.
            if (count(from, giveItem, true) < giveQty) return "Vos Entrepôts ne contiennent pas assez d'objets exportables.";
        }
        if (kind == Contract.Kind.REGULIER) {
            if (days < 1 || days > 30) return "Durée entre 1 et 30 livraisons.";
            // The caps count REGULIER contracts whether active or still pending, on both sides.
            if (contractCount(d, from) >= maxContracts(from))
                return "Votre nation a atteint son nombre maximal de contrats réguliers.";
            if (contractCount(d, to) >= maxContracts(to))
                return "Cette nation a atteint son nombre maximal de contrats réguliers.";
        }
        // Une seule proposition en attente par couple.
        for (Contract c : d.contracts())
            if (!c.active && c.from.equals(from.id) && c.to.equals(to.id))
                return "Une proposition est déjà en attente avec cette nation.";
        d.contracts().add(new Contract(UUID.randomUUID(), from.id, to.id, kind,
                giveItem, giveQty, getItem, getQty, days, tech));
        d.setDirty();
        return null;
    }

    public static Contract find(NationData d, String id) {
        for (Contract c : d.contracts()) if (c.id.toString().equals(id)) return c;
        return null;
    }

    /** Accepte une proposition et expédie la première livraison (null si OK). */
    public static String accept(NationData d, Nation n, Contract c, long now) {
        // Only the recipient can accept, and only while the contract is not yet active.
        if (c == null || c.active || !c.to.equals(n.id)) return "Proposition introuvable.";
        if (d.anyEmbargo(c.from, c.to)) return "Un embargo bloque ce contrat.";
        Nation seller = d.byId(c.from);
        if (seller == null) return "Proposition introuvable.";
        // Regular contracts skip these stock, payment and warehouse checks at acceptance.
        if (c.kind != Contract.Kind.REGULIER) {
            // Vente garage : le véhicule doit encore exister.
            if (c.kind == Contract.Kind.VENTE && VehicleSale.is(c.giveItem)) {
                if (!VehicleSale.exists(d, c.giveItem)) return "Ce véhicule n'existe plus.";
            } else if (c.kind == Contract.Kind.VENTE
                    && count(seller, c.giveItem, true) < c.giveQty) {
                return "Le vendeur n'a plus ces objets dans ses Entrepôts.";
            }
            // L'acheteur doit pouvoir payer.
            if (c.getQty > 0 && Money.isEcus(c.getItem)) {
                if (!Money.canAfford(n, c.getQty, now))
                    return Tr.f("Votre trésor ne contient pas %s.", Money.fmt(c.getQty));
            } else if (c.getQty > 0 && count(n, c.getItem, true) < c.getQty) {
                return "Vos Entrepôts ne contiennent pas le paiement demandé.";
            }
            // L'acheteur doit avoir un Entrepôt pour recevoir le convoi.
            if (warehouses(n).isEmpty())
                return "Construisez d'abord un Entrepôt pour recevoir le convoi.";
        }
        // start is set before dispatchDue because the due count is measured from it; the first
        // delivery is due at once.
        c.active = true;
        c.start = now;
        dispatchDue(d, c, now);
        // Une vente/licence est ponctuelle : retirée du registre une fois
        // expédiée. Le régulier reste au registre jusqu'à ses derniers convois.
        if (c.kind != Contract.Kind.REGULIER)
            d.contracts().remove(c);
        d.setDirty();
        return null;
    }

    public static String cancel(NationData d, Nation n, Contract c) {
        if (c == null || !c.involves(n.id)) return "Contrat introuvable.";
        d.contracts().remove(c);
        d.setDirty();
        return null;
    }

    /** Période entre deux livraisons d'un contrat régulier, en ms. */
    static long periodMs() {
        // Hours are converted to ms; 24 hours give 86,400,000.
        return (long) (Config.get(Config.DELIVERY_PERIOD_HOURS) * 3_600_000.0);
    }

    /** Expédie toutes les livraisons échues depuis le début du contrat. */
    static void dispatchDue(NationData d, Contract c, long now) {
        // Deliveries due are one at the start plus one per elapsed period, capped at days. With a
        // 24 h period, 50 h after start and days = 10, that gives min(10, 1 + 2) = 3. Math.max(1,
        // ...) avoids dividing by zero when the period rounds to 0 ms.
        int due = c.kind == Contract.Kind.REGULIER
                ? (int) Math.min(c.days, 1 + (now - c.start) / Math.max(1, periodMs()))
                : 1;
        // Every delivery missed between ticks is sent in this one call, until deliveries reaches
        // due.
        while (c.deliveries < due) {
            Nation a = d.byId(c.from), b = d.byId(c.to);
            // If either nation is gone, the loop stops without counting the delivery; tick() then
            // removes the contract.
            if (a == null || b == null) return;
            String label = c.kind == Contract.Kind.LICENCE ? "Licence"
                    : VehicleSale.is(c.giveItem)
                            ? VehicleSale.name(c.giveItem)
                            : c.kind == Contract.Kind.VENTE ? "Vente" : "Livraison " + (c.deliveries + 1) + "/" + c.days;
            if (c.kind == Contract.Kind.LICENCE) {
                // Licence : des plans, pas des objets.
                ResearchTree tree = ResearchRegistry.treeFor(a.countryId);
                var t = tree.get(c.tech);
                // The tech name falls back to its id when the seller's tree does not know it. The
                // default plansFactory returns an empty stack, and then the order carries no
                // preset plans.
                ItemStack plans = plansFactory.apply(new String[]{c.tech, t == null ? c.tech : t.name(), a.countryId});
                var o = FreightService.order(d, a.id, b.id, c.id, "Plans : " + (t == null ? c.tech : t.name()), "paxterritoires:plans", 1, now);
                if (!plans.isEmpty()) o.preset.add(plans);
                // Prix en pax porté par la commande.
                if (Money.isEcus(c.getItem)) o.price = c.getQty;
            } else {
                var o = FreightService.order(d, a.id, b.id, c.id, label, c.giveItem, c.giveQty, now);
                    // Prêt-bail et véhicules vendus : hors quota.
                    o.quotaFree = lendLease(a, c) || VehicleSale.is(c.giveItem);
                if (Money.isEcus(c.getItem)) o.price = c.getQty;
            }
            // Payment in items creates a second order from buyer to seller on every delivery, so a
            // regular contract is paid per delivery.
            if (c.getQty > 0 && !Money.isEcus(c.getItem)) {
                // Paiement en objets : commande en sens inverse.
                FreightService.order(d, b.id, a.id, c.id, label + " (paiement)", c.getItem, c.getQty, now);
            }
            c.deliveries++;
        }
        d.setDirty();
    }

    private static long firstPos(Nation n) {
        List<Machine> w = warehouses(n);
        return w.isEmpty() ? 0 : w.get(0).pos;
    }

    /** Prêt-bail : livraison gratuite (hors licence) d'une nation ayant le
     *  modificateur « pret_bail ». */
    public static boolean lendLease(Nation from, Contract c) {
        // Lend-lease applies only when this nation is the contract's sender, nothing is asked in
        // return, and the contract is not a licence.
        return c != null && from.mod("pret_bail") > 0
                && c.from.equals(from.id)
                && c.getQty == 0 && c.kind != Contract.Kind.LICENCE;
    }

    static boolean send(NationData d, Nation from, Nation to, String itemId, int qty, long now, String label) {
        ItemStack probe = ItemKeys.stack(itemId);
        // The weapon test uses a fresh stack for the id, not the taken stacks.
        boolean weapon = !probe.isEmpty() && isWeapon(probe);
        // The destination is checked before anything is taken, so stocks stay untouched when the
        // recipient has no warehouse.
        if (warehouses(to).isEmpty()) return false;
        Taken t = take(from, itemId, qty, s -> exportable(s, from.countryId));
        if (t == null) return false;
        // Only untagged weapons get the seller's country. The exportable filter already let
        // through only untagged stacks or the seller's own.
        if (weapon) for (ItemStack s : t.items())
            if (origin(s).isEmpty()) tagOrigin(s, from.countryId);
        Machine dst = nearest(to, t.fromPos());
        ship(d, from, to, t.items(), t.fromPos(), dst, now, label);
        return true;
    }

    /** Vérifie que le groupe peut fournir {@code qty} objets exportables.
     *  Renvoie null si ok, sinon le motif. */
    public static String checkLoad(Nation from, List<Machine> group,
                                   String itemId, int qty, long now) {
        return checkLoad(from, group, itemId, qty, now, false);
    }

    public static String checkLoad(Nation from, List<Machine> group,
                                   String itemId, int qty, long now, boolean quotaFree) {
        // Un véhicule vendu n'est pas dans les conteneurs : livré en mains propres.
        if (VehicleSale.is(itemId))
            return "véhicule vendu depuis le garage : livraison en mains propres (garez-le près d'un Entrepôt du client).";
        ItemStack probe = ItemKeys.stack(itemId);
        if (probe.isEmpty()) return "objet inconnu.";
        // This uses the same exportable filter as loadFrom, so a passing check means loadFrom can
        // take qty unless stocks change in between.
        int have = 0;
        for (Machine m : group)
            for (ItemStack s : m.inventory.getItems())
                if (!s.isEmpty() && ItemKeys.matches(s, itemId)
                        && exportable(s, from.countryId))
                    have += s.getCount();
        if (have < qty)
            return Tr.f("il en manque %s dans cet Entrepôt et ses conteneurs.", qty - have);
        return null;
    }

    /** Prélève les objets dans le groupe et marque l'origine des armes ;
     *  liste vide si le stock ne suffit pas. */
    public static List<ItemStack> loadFrom(Nation from, List<Machine> group,
                                           String itemId, int qty, long now) {
        return loadFrom(from, group, itemId, qty, now, false);
    }

    public static List<ItemStack> loadFrom(Nation from, List<Machine> group,
                                           String itemId, int qty, long now, boolean quotaFree) {
        Taken t = take(group, itemId, qty, s -> exportable(s, from.countryId));
        // An empty list means refusal, including a qty of zero or less.
        if (t == null) return List.of();
        ItemStack probe = ItemKeys.stack(itemId);
        if (isWeapon(probe))
            for (ItemStack s : t.items())
                if (origin(s).isEmpty()) tagOrigin(s, from.countryId);
        return t.items();
    }

    public static void markOrigin(ItemStack s, String country) {
        tagOrigin(s, country);
    }

    static void tagOrigin(ItemStack s, String country) {
        // copyTag returns a copy, so the change only takes effect once it is set back. Other
        // custom data keys are kept.
        var cd = s.getOrDefault(net.minecraft.core.component.DataComponents.CUSTOM_DATA, net.minecraft.world.item.component.CustomData.EMPTY);
        var tag = cd.copyTag();
        tag.putString(ORIGIN_KEY, country);
        s.set(net.minecraft.core.component.DataComponents.CUSTOM_DATA, net.minecraft.world.item.component.CustomData.of(tag));
    }

    /** Entrepôt de la nation le plus proche d'une position, ou null. */
    static Machine nearest(Nation n, long fromPos) {
        net.minecraft.core.BlockPos p = net.minecraft.core.BlockPos.of(fromPos);
        return warehouses(n).stream().min(java.util.Comparator.comparingDouble(w ->
                net.minecraft.core.BlockPos.of(w.pos).distSqr(p))).orElse(null);
    }

    /** Crée un convoi vers {@code dst} : bateau entre deux ports, sinon train ;
     *  durée selon la distance, avec un transit minimal. */
    static void ship(NationData d, Nation from, Nation to, List<ItemStack> items,
                      long fromPos, Machine dst, long now, String label) {
        Machine src = from.machines.get(fromPos);
        // A boat is used only when both ends are ports; every other pair goes by train.
        Shipment.Mode mode = (src != null && src.type == Machine.Type.PORT && dst.type == Machine.Type.PORT)
                ? Shipment.Mode.BATEAU : Shipment.Mode.TRAIN;
        double dist = Math.sqrt(net.minecraft.core.BlockPos.of(fromPos)
                .distSqr(net.minecraft.core.BlockPos.of(dst.pos)));
        double speed = mode == Shipment.Mode.BATEAU
                ? Config.get(Config.BOAT_SPEED) : Config.get(Config.TRAIN_SPEED);
        // Speed is in blocks per minute: 1,200 blocks at 100 gives 12 min, or 720,000 ms. The
        // result is raised to MIN_TRANSIT_MIN minutes if shorter, and speed is clamped to at least
        // 1.
        long travel = Math.max(Config.get(Config.MIN_TRANSIT_MIN) * 60000L, (long) (dist / Math.max(1, speed) * 60000L));
        Shipment s = new Shipment(UUID.randomUUID(), from.id, to.id, fromPos, dst.pos, now, now + travel, mode, label);
        s.items.addAll(items);
        d.shipments().add(s);
    }

    /** Convoi livré entièrement (complete) ou mis en attente faute de place. */
    public record Arrival(Shipment shipment, boolean complete) {}

    /** À appeler périodiquement : expédie les livraisons échues et décharge
     *  les convois arrivés (au moins tout ce qui tient). */
    public static List<Arrival> tick(NationData d, long now) {
        // Iterates over a copy because contracts are removed inside the loop.
        for (Contract c : new ArrayList<>(d.contracts())) {
            if (!c.active) continue;
            // Partenaire disparu : contrat retiré.
            if (d.byId(c.from) == null || d.byId(c.to) == null) {
                d.contracts().remove(c); continue;
            }
            dispatchDue(d, c, now);
            // Contrat terminé : retiré du registre.
            if (c.deliveries >= c.days) d.contracts().remove(c);
        }
        List<Arrival> out = new ArrayList<>();
        for (Shipment s : new ArrayList<>(d.shipments())) {
            if (now < s.arrive) continue;
            Nation to = d.byId(d.resolve(s.to));
            // A recipient nation that no longer exists drops the shipment together with its items.
            if (to == null) { d.shipments().remove(s); continue; }
            Machine dst = to.machines.get(s.toPos);
            // If the target warehouse is gone, the shipment is redirected to the recipient's
            // nearest warehouse. With none at all, it waits and is retried on the next tick.
            if (dst == null || !dst.type.isWarehouse()) {
                dst = nearest(to, s.toPos);
                if (dst == null) { s.waiting = true; continue; }
                s.toPos = dst.pos;
            }
            // insert works on copies, so s.items is replaced by just the leftovers.
            List<ItemStack> left = insert(dst.inventory, s.items);
            s.items.clear();
            s.items.addAll(left);
            boolean wasWaiting = s.waiting;
            if (left.isEmpty()) {
                d.shipments().remove(s);
                out.add(new Arrival(s, true));
            } else {
                // Destination pleine : le convoi attend ; l'attente n'est
                // signalée qu'à son apparition.
                s.waiting = true;
                // A partial arrival is reported only when the shipment first starts waiting; later
                // partial unloads stay silent until it completes.
                if (!wasWaiting) out.add(new Arrival(s, false));
            }
        }
        d.setDirty();
        return out;
    }

    /* ---- Licences ---- */

    /** Applique une licence : la technologie est acquise et ses effets
     *  appliqués. Renvoie null si OK, sinon le motif. */
    public static String applyLicence(NationData d, Nation n, String tech, long now) {
        ResearchTree tree = ResearchRegistry.treeFor(n.countryId);
        var t = tree.get(tech);
        if (t == null) return "Ces plans ne correspondent à aucune technologie connue.";
        if (n.researchDone.contains(tech))
            return Tr.f("Votre nation maîtrise déjà « %s ».", t.name());
        // Research is brought up to now before the tech's slot and progress are discarded.
        ResearchService.tick(d, n, tree, now);
        n.researchSlots.remove(tech);
        n.researchProgress.remove(tech);
        n.researchDone.add(tech);
        // putIfAbsent keeps any earlier recorded completion time.
        n.researchDoneAt.putIfAbsent(tech, now);
        n.researchStartedAt.remove(tech);
        // Marking the tech as licensed makes propose refuse to license it onward.
        n.licensedTechs.add(tech);
        // Effets de la technologie.
        for (FocusEffect e : t.effects())
            FocusService.apply(d, n, e, now);
        d.setDirty();
        return null;
    }

}
