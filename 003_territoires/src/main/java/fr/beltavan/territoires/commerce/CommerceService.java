package fr.beltavan.territoires.commerce;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.event.IdeaEffects;
import fr.beltavan.territoires.focus.FocusEffect;
import fr.beltavan.territoires.focus.FocusService;
import fr.beltavan.territoires.fret.FreightOrder;
import fr.beltavan.territoires.fret.FreightService;
import fr.beltavan.territoires.nation.Machine;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.nation.WarehouseContainer;
import fr.beltavan.territoires.research.ResearchDef;
import fr.beltavan.territoires.research.ResearchRegistry;
import fr.beltavan.territoires.research.ResearchService;
import fr.beltavan.territoires.research.ResearchTree;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.component.CustomData;

/**
 * Commerce entre nations : stocks, contrats, licences et convois.
 */
public final class CommerceService {
    private CommerceService() {
    }

    public static final String ORIGIN_KEY = "pax_origine";

    /**
     * Fabrique les plans d'une licence. Les trois arguments sont l'identifiant de la technologie, son
     * nom et le pays d'origine. Par défaut, renvoie une pile vide.
     */
    public static Function<String[], ItemStack> plansFactory = args -> ItemStack.EMPTY;

    /** Les Entrepôts du pays. */
    public static List<Machine> warehouses(Nation n) {
        List<Machine> l = new ArrayList<>();
        for (Machine m : n.machines.values()) if (m.type.isWarehouse()) l.add(m);
        return l;
    }

    /** Tous les stockages du pays. */
    public static List<Machine> storages(Nation n) {
        List<Machine> l = new ArrayList<>();
        for (Machine m : n.machines.values()) if (m.type.isStorage()) l.add(m);
        return l;
    }

    /**
     * Les stockages du groupe d'un Entrepôt : lui-même, plus les Conteneurs qui le touchent de proche
     * en proche sans être reliés à un autre Entrepôt, dans la limite fixée par la config.
     */
    public static List<Machine> group(Nation n, Machine warehouse) {
        // Builds the storage group of a warehouse by walking outward from it. The warehouse itself
        // is always first, so insertGroup fills it before any container. The CONTAINER_SLOTS_MAX
        // limit counts only the containers, which is why the size checks subtract 1. A null
        // argument gives an empty list, and a machine that is not a warehouse gives a list holding
        // only that machine.
        List<Machine> out = new ArrayList<>();
        if (warehouse == null) return out;
        out.add(warehouse);
        if (!warehouse.type.isWarehouse()) return out;
        int max = Config.get(Config.CONTAINER_SLOTS_MAX);
        ArrayDeque<Long> queue = new ArrayDeque<>();
        Set<Long> seen = new HashSet<>();
        queue.add(warehouse.pos);
        seen.add(warehouse.pos);
        while (!queue.isEmpty() && out.size() - 1 < max) {
            BlockPos p = BlockPos.of(queue.poll());
            for (Direction dir : Direction.values()) {
                long q = p.relative(dir).asLong();
                if (!seen.add(q)) continue;
                Machine m = n.machines.get(q);
                // The limit is checked again here because one block can have up to six neighbours,
                // and without this check a single step could add several containers past the
                // limit.
                if (m == null || m.type != Machine.Type.CONTENEUR || out.size() - 1 >= max) continue;
                Machine linked = linkedTo(n, m);
                // A container that leads to another warehouse belongs to that warehouse's group.
                // If no warehouse is found within linkedTo's search limit, the result is null and
                // the container joins this group.
                if (linked == null || linked == warehouse) {
                    out.add(m);
                    queue.add(q);
                }
            }
        }
        return out;
    }

    /** L'Entrepôt auquel le Conteneur est relié, de proche en proche par des Conteneurs ; null sinon. */
    public static Machine linkedTo(Nation n, Machine container) {
        ArrayDeque<Long> queue = new ArrayDeque<>();
        Set<Long> seen = new HashSet<>();
        queue.add(container.pos);
        seen.add(container.pos);
        int guard = 0;
        // The search stops after 64 blocks have been examined and then returns null. When a
        // container touches two warehouses, the first one found in Direction.values() order wins.
        while (!queue.isEmpty() && guard++ < 64) {
            BlockPos p = BlockPos.of(queue.poll());
            for (Direction dir : Direction.values()) {
                long q = p.relative(dir).asLong();
                if (!seen.add(q)) continue;
                Machine m = n.machines.get(q);
                if (m == null) continue;
                if (m.type.isWarehouse()) return m;
                if (m.type == Machine.Type.CONTENEUR) queue.add(q);
            }
        }
        return null;
    }

    /** Taux d'emplissage du groupe : emplacements occupés et emplacements totaux. */
    public static int[] groupFill(List<Machine> g) {
        int used = 0;
        int total = 0;
        for (Machine m : g) {
            used += m.inventory.usedSlots();
            total += m.inventory.getContainerSize();
        }
        return new int[]{used, total};
    }

    /** Répartit des piles dans les stockages d'un groupe ; renvoie ce qui n'a pas pu entrer. */
    public static List<ItemStack> insertGroup(List<Machine> g, List<ItemStack> items) {
        List<ItemStack> left = items;
        for (Machine m : g) {
            if (left.isEmpty()) break;
            left = insert(m.inventory, left);
        }
        return left;
    }

    public static String itemId(ItemStack st) {
        return BuiltInRegistries.ITEM.getKey(st.getItem()).toString();
    }

    public static Item item(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        // Returns null both for an id that cannot be parsed and for an unknown item.
        return rl == null ? null : BuiltInRegistries.ITEM.getOptional(rl).orElse(null);
    }

    public static String origin(ItemStack st) {
        CustomData cd = st.get(DataComponents.CUSTOM_DATA);
        // With no custom data, or no origin key, the result is an empty string, which means "no
        // origin".
        return cd == null ? "" : cd.copyTag().getString(ORIGIN_KEY);
    }

    /** Tout ce qui ressemble à une arme, par l'objet lui-même ou par son espace de noms modé. */
    public static boolean isWeapon(ItemStack st) {
        Item it = st.getItem();
        if (it instanceof SwordItem || it instanceof BowItem || it instanceof CrossbowItem
                || it instanceof TridentItem || it instanceof ArmorItem || it instanceof MaceItem)
            return true;
        String ns = BuiltInRegistries.ITEM.getKey(it).getNamespace();
        return Config.weaponNamespaces().contains(ns);
    }

    /**
     * Un kit ne s'exporte jamais ; une arme seulement si elle n'a pas d'origine ou si elle vient du
     * pays vendeur.
     */
    public static boolean exportable(ItemStack st, String sellerCountry) {
        if (IdeaEffects.isKit(st)) return false;
        if (!isWeapon(st)) return true;
        String o = origin(st);
        return o.isEmpty() || o.equals(sellerCountry);
    }

    /** int[] = { total, exportable, armes ? 1 : 0 } par type d'objet. */
    public static Map<String, int[]> stock(Nation n) {
        Map<String, int[]> m = new LinkedHashMap<>();
        for (Machine w : storages(n)) {
            for (ItemStack st : w.inventory.getItems()) {
                if (st.isEmpty()) continue;
                // Order follows the order of the storages. A type is flagged as a weapon if any of
                // its stacks is one.
                int[] v = m.computeIfAbsent(itemId(st), k -> new int[3]);
                v[0] += st.getCount();
                if (exportable(st, n.countryId)) v[1] += st.getCount();
                if (isWeapon(st)) v[2] = 1;
            }
        }
        return m;
    }

    public static int count(Nation n, String item, boolean exportOnly) {
        // Each call rescans every storage through stock().
        int[] v = stock(n).get(item);
        return v == null ? 0 : v[exportOnly ? 1 : 0];
    }

    /** Piles retirées, et position du stockage qui en a fourni le plus. */
    record Taken(List<ItemStack> items, long fromPos) {}

    /** Retire dans tous les stockages du pays. */
    static Taken take(Nation n, String item, int qty, Predicate<ItemStack> ok) {
        return take(storages(n), item, qty, ok);
    }

    /**
     * Retire d'un groupe précis ; null s'il n'y en a pas assez. fromPos est le stockage d'où vient le
     * plus de produit.
     */
    static Taken take(List<Machine> ws, String item, int qty, Predicate<ItemStack> ok) {
        int have = 0;
        for (Machine w : ws)
            for (ItemStack st : w.inventory.getItems())
                if (!st.isEmpty() && itemId(st).equals(item) && ok.test(st)) have += st.getCount();
        // The total is counted before anything is split, so the stacks are only touched when the
        // full quantity is there. A quantity of zero or less gives null, the same as a shortage.
        if (have < qty || qty <= 0) return null;
        List<ItemStack> out = new ArrayList<>();
        Map<Long, Integer> from = new LinkedHashMap<>();
        int left = qty;
        for (Machine w : ws) {
            WarehouseContainer c = w.inventory;
            for (int i = 0; i < c.getContainerSize() && left > 0; i++) {
                ItemStack st = c.getItem(i);
                if (st.isEmpty() || !itemId(st).equals(item) || !ok.test(st)) continue;
                int t = Math.min(left, st.getCount());
                // split() takes the items out of the stack in the storage itself, so the goods
                // leave the inventory at this point.
                out.add(st.split(t));
                left -= t;
                from.merge(w.pos, t, Integer::sum);
            }
            c.setChanged();
        }
        // On a tie, the storage that was drawn from first is kept.
        long best = from.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(0L);
        return new Taken(out, best);
    }

    /** Range des piles dans le conteneur ; renvoie les piles qui n'ont pas tenu. */
    static List<ItemStack> insert(WarehouseContainer c, List<ItemStack> items) {
        List<ItemStack> left = new ArrayList<>();
        for (ItemStack st : items) {
            // A copy is inserted so the stacks in the caller's list are never changed. Only the
            // remainders are returned.
            ItemStack rest = c.addItem(st.copy());
            if (!rest.isEmpty()) left.add(rest);
        }
        c.setChanged();
        return left;
    }

    /* ---------- Contrats et propositions ---------- */

    public static int maxContracts(Nation n) {
        return Config.get(Config.CONTRACTS_MAX) + n.contractSlotBonus;
    }

    public static int contractCount(NationData d, Nation n) {
        int c = 0;
        // Only regular contracts count toward the limit. Pending proposals count as well, because
        // involves() does not look at active.
        for (Contract k : d.contracts()) if (k.involves(n.id) && k.kind == Contract.Kind.REGULIER) c++;
        return c;
    }

    /** Quota d'export d'armes, en % du stock. Le déblocage « export_armes » le porte à au moins 50. */
    public static int quotaPct(Nation n) {
        // With the unlock the quota is never below 50 %, but a higher config value is kept.
        return n.unlocks.contains("export_armes")
                ? Math.max(50, Config.get(Config.ARMS_QUOTA)) : Config.get(Config.ARMS_QUOTA);
    }

    /**
     * 7 days × 24 h × 3,600,000 ms = 604,800,000 ms.
     */
    public static final long WEEK = 604_800_000L;

    /** Armes déjà parties cette semaine pour cet objet, d'après le registre du pays. */
    public static int exportedLastWeek(Nation n, String item, long now) {
        int s = 0;
        // Entries have the form "time|item|qty". This call also removes entries older than WEEK
        // from the nation's log, so reading the quota changes the saved list.
        n.armsExports.removeIf(e -> now - Long.parseLong(e.split("\\|")[0]) > WEEK);
        for (String e : n.armsExports) {
            String[] p = e.split("\\|");
            if (p[1].equals(item)) s += Integer.parseInt(p[2]);
        }
        return s;
    }

    /** Ce qu'il reste exportable en armes cette semaine pour cet objet. */
    public static int armsAllowance(Nation n, String item, long now) {
        int stock = count(n, item, true);
        int done = exportedLastWeek(n, item, now);
        // The quota is based on current exportable stock plus what has already gone out this week.
        // Example: stock 80, already sent 20, quota 25 %: floor(100 × 0.25) = 25, which leaves 5.
        int max = (int) Math.floor((stock + done) * quotaPct(n) / 100.0);
        return Math.max(0, max - done);
    }

    public static String propose(NationData d, Nation from, Nation to, Contract.Kind kind, String giveItem, int giveQty,
            String getItem, int getQty, int days, String tech, long now) {
        // Nothing is reserved here. Stock and payment are checked again on acceptance, or when the
        // goods are sent.
        if (from.id.equals(to.id)) return "Impossible avec votre propre nation.";
        if (d.anyEmbargo(from.id, to.id)) return "Un embargo bloque tout commerce avec cette nation.";
        if (warehouses(from).isEmpty()) return "Construisez d'abord un Entrepôt de gare ou portuaire.";
        if (warehouses(to).isEmpty()) return "Cette nation n'a pas encore d'Entrepôt pour recevoir des convois.";
        int maxQty = Config.get(Config.CONTRACT_MAX_QTY);
        // Un prix à 0 est autorisé.
        boolean ecus = Money.isEcus(getItem);
        if (ecus) {
            if (getQty < 0 || getQty > Config.get(Config.MONEY_MAX_PRICE))
                return "Prix entre 0 et " + Config.get(Config.MONEY_MAX_PRICE) + " pax.";
        } else if (getQty < 0 || getQty > maxQty) return "Quantités entre 0 et " + maxQty + ".";
        else if (getQty > 0 && item(getItem) == null) return "Objet demandé inconnu.";
        // A licence uses tech instead of giveItem and giveQty, so the quantity checks in the else
        // branch do not apply to it.
        if (kind == Contract.Kind.LICENCE) {
            ResearchTree tree = ResearchRegistry.treeFor(from.countryId);
            ResearchDef t = tree.get(tech);
            if (t == null || !from.researchDone.contains(tech)) return "Vous ne maîtrisez pas cette technologie.";
            if (from.licensedTechs.contains(tech)) return "Une technologie obtenue par licence ne se revend pas.";
            if (t.gen() >= 4 && !from.unlocks.contains("licences_gen4"))
                return "Les licences de génération IV demandent le focus « Accords de licence ».";
            if (to.researchDone.contains(tech)) return "Cette nation maîtrise déjà cette technologie.";
        } else {
            if (giveQty < 1 || giveQty > maxQty) return "Quantités entre 1 et " + maxQty + ".";
            if (item(giveItem) == null) return "Objet inconnu.";
            if (count(from, giveItem, true) < giveQty)
                return "Vos Entrepôts ne contiennent pas assez d'objets exportables.";
            ItemStack probe = new ItemStack(item(giveItem));
            // Le prêt-bail fournit sans vendre : les armes données ne comptent pas dans le quota.
            boolean lendLease = getQty == 0 && from.mod("pret_bail") > 0;
            if (isWeapon(probe) && !lendLease && armsAllowance(from, giveItem, now) < giveQty)
                return "Quota d'export d'armes dépassé (" + quotaPct(from) + " % du stock par semaine) : "
                        + armsAllowance(from, giveItem, now) + " maximum.";
        }
        if (kind == Contract.Kind.REGULIER) {
            if (days < 1 || days > 30) return "Durée entre 1 et 30 livraisons.";
            if (contractCount(d, from) >= maxContracts(from))
                return "Votre nation a atteint son nombre maximal de contrats réguliers.";
            if (contractCount(d, to) >= maxContracts(to))
                return "Cette nation a atteint son nombre maximal de contrats réguliers.";
        }
        // Only one pending proposal is allowed per direction. A proposal from the other nation
        // back to this one does not block it.
        for (Contract c : d.contracts()) {
            if (!c.active && c.from.equals(from.id) && c.to.equals(to.id))
                return "Une proposition est déjà en attente avec cette nation.";
        }
        d.contracts().add(new Contract(UUID.randomUUID(), from.id, to.id, kind, giveItem, giveQty, getItem, getQty,
                days, tech));
        d.setDirty();
        return null;
    }

    public static Contract find(NationData d, String id) {
        for (Contract c : d.contracts()) if (c.id.toString().equals(id)) return c;
        return null;
    }

    /**
     * Accepte une proposition reçue. Refusée en cas d'embargo, ou si le vendeur ou l'acheteur ne peut
     * plus honorer un échange ponctuel.
     */
    public static String accept(NationData d, Nation n, Contract c, long now) {
        if (c == null || c.active || !c.to.equals(n.id)) return "Proposition introuvable.";
        if (d.anyEmbargo(c.from, c.to)) return "Un embargo bloque ce contrat.";
        Nation seller = d.byId(c.from);
        if (seller == null) return "Proposition introuvable.";
        // Regular contracts skip these checks. Each of their deliveries is checked later, when it
        // is loaded.
        if (c.kind != Contract.Kind.REGULIER) {
            if (c.kind == Contract.Kind.VENTE) {
                if (count(seller, c.giveItem, true) < c.giveQty)
                    return "Le vendeur n'a plus ces objets dans ses Entrepôts.";
            }
            // On vérifie seulement ici que l'acheteur peut payer.
            if (c.getQty > 0 && Money.isEcus(c.getItem)) {
                // Funds are only checked here, not taken. The price travels on the freight order.
                if (!Money.canAfford(n, c.getQty, now))
                    return "Votre trésor ne contient pas " + Money.fmt(c.getQty) + ".";
            } else if (c.getQty > 0 && count(n, c.getItem, true) < c.getQty)
                return "Vos Entrepôts ne contiennent pas le paiement demandé.";
            if (warehouses(n).isEmpty()) return "Construisez d'abord un Entrepôt pour recevoir le convoi.";
        }
        c.active = true;
        c.start = now;
        // La première livraison part aussitôt.
        dispatchDue(d, c, now);
        // One-off contracts end after their single dispatch, while regular ones stay until tick()
        // has sent every delivery.
        if (c.kind != Contract.Kind.REGULIER) d.contracts().remove(c);
        d.setDirty();
        return null;
    }

    public static String cancel(NationData d, Nation n, Contract c) {
        // Either party can cancel, whether the contract is pending or active. Convoys and freight
        // orders already sent are not affected.
        if (c == null || !c.involves(n.id)) return "Contrat introuvable.";
        d.contracts().remove(c);
        d.setDirty();
        return null;
    }

    /* ---------- Convois ---------- */

    /** Durée d'une livraison d'un contrat régulier, en millisecondes. */
    static long periodMs() {
        // Fractional hours are allowed. For example, 1.5 h gives 5,400,000 ms.
        return (long) (Config.get(Config.DELIVERY_PERIOD_HOURS) * 3_600_000.0);
    }

    /** Lance autant de livraisons que prévu depuis le début, au tempo du contrat. */
    static void dispatchDue(NationData d, Contract c, long now) {
        // Example: with a 24 h period and 50 h since start, 1 + 50/24 = 3 deliveries are due,
        // capped at days. Math.max(1, …) avoids a division by zero when the period is configured
        // at 0.
        int due = c.kind == Contract.Kind.REGULIER
                ? (int) Math.min(c.days, 1 + (now - c.start) / Math.max(1, periodMs())) : 1;
        // Missed periods are caught up all at once, so one call can send several deliveries.
        while (c.deliveries < due) {
            Nation fromNation = d.byId(c.from);
            Nation toNation = d.byId(c.to);
            // If a nation is missing, the function returns without calling setDirty and without
            // counting a delivery.
            if (fromNation == null || toNation == null) return;
            String label = c.kind == Contract.Kind.LICENCE ? "Licence"
                    : c.kind == Contract.Kind.VENTE ? "Vente" : "Livraison " + (c.deliveries + 1) + "/" + c.days;
            if (c.kind == Contract.Kind.LICENCE) {
                ResearchDef t = ResearchRegistry.treeFor(fromNation.countryId).get(c.tech);
                ItemStack pristine = plansFactory.apply(new String[]{c.tech, t == null ? c.tech : t.name(), fromNation.countryId});
                // Les plans, s'il y en a, sont joints à l'ordre de fret.
                FreightOrder o = FreightService.order(d, fromNation.id, toNation.id, c.id,
                        "Plans : " + (t == null ? c.tech : t.name()), "paxterritoires:plans", 1, now);
                // If the factory returns an empty stack, the order goes out without any plans.
                if (!pristine.isEmpty()) o.preset.add(pristine);
                if (Money.isEcus(c.getItem)) o.price = c.getQty;
            } else {
                FreightOrder o = FreightService.order(d, fromNation.id, toNation.id, c.id, label, c.giveItem, c.giveQty, now);
                // Un don en prêt-bail n'entre pas dans le quota d'armes.
                o.quotaFree = lendLease(fromNation, c);
                if (Money.isEcus(c.getItem)) o.price = c.getQty;
            }
            // Un paiement en objets part en convoi inverse ; en argent, il est porté par l'ordre.
            if (c.getQty > 0 && !Money.isEcus(c.getItem))
                FreightService.order(d, toNation.id, fromNation.id, c.id, label + " (paiement)", c.getItem, c.getQty, now);
            c.deliveries++;
        }
        d.setDirty();
    }

    private static long firstPos(Nation n) {
        List<Machine> w = warehouses(n);
        return w.isEmpty() ? 0 : w.get(0).pos;
    }

    /** Retire du stock du vendeur et lance un convoi vers l'Entrepôt de destination le plus proche. */
    static boolean send(NationData d, Nation from, Nation to, String item, int qty, long now, String label) {
        ItemStack probe = item(item) == null ? ItemStack.EMPTY : new ItemStack(item(item));
        boolean weapon = !probe.isEmpty() && isWeapon(probe);
        // The quota is checked before anything is taken, so a refusal leaves the stock untouched.
        if (weapon && armsAllowance(from, item, now) < qty) return false;
        if (warehouses(to).isEmpty()) return false;
        Taken t = take(from, item, qty, st -> exportable(st, from.countryId));
        if (t == null) return false;
        if (weapon) {
            // Only weapons with no origin get tagged. An existing origin is kept.
            for (ItemStack st : t.items()) if (origin(st).isEmpty()) tagOrigin(st, from.countryId);
            // The requested quantity is written to the log that exportedLastWeek reads.
            from.armsExports.add(now + "|" + item + "|" + qty);
        }
        Machine dst = nearest(to, t.fromPos());
        ship(d, from, to, t.items(), t.fromPos(), dst, now, label);
        return true;
    }

    /** Vrai pour un don (prix nul) d'une nation dotée du prêt-bail, hors licence. */
    public static boolean lendLease(Nation from, Contract c) {
        return c != null && from.mod("pret_bail") > 0 && c.from.equals(from.id) && c.getQty == 0
                && c.kind != Contract.Kind.LICENCE;
    }

    /** Pourquoi cette cargaison ne peut pas partir, null si c'est possible. */
    public static String checkLoad(Nation from, List<Machine> group, String item, int qty, long now) {
        return checkLoad(from, group, item, qty, now, false);
    }

    /** Avec quotaFree, le quota d'export d'armes n'est pas vérifié. */
    public static String checkLoad(Nation from, List<Machine> group, String item, int qty, long now, boolean quotaFree) {
        ItemStack probe = item(item) == null ? ItemStack.EMPTY : new ItemStack(item(item));
        if (probe.isEmpty()) return "objet inconnu.";
        int have = 0;
        for (Machine m : group)
            for (ItemStack st : m.inventory.getItems())
                if (!st.isEmpty() && itemId(st).equals(item) && exportable(st, from.countryId))
                    have += st.getCount();
        // Only exportable items in this group count. Stock in the nation's other storages is
        // ignored.
        if (have < qty) return "il en manque " + (qty - have) + " dans cet Entrepôt et ses conteneurs.";
        if (isWeapon(probe) && !quotaFree && armsAllowance(from, item, now) < qty)
            return "quota d'export d'armes dépassé (" + armsAllowance(from, item, now) + " au maximum cette semaine).";
        return null;
    }

    /** Retire la cargaison du groupe ; liste vide si elle n'y est pas. */
    public static List<ItemStack> loadFrom(Nation from, List<Machine> group, String item, int qty, long now) {
        return loadFrom(from, group, item, qty, now, false);
    }

    /** Avec quotaFree, l'export n'est pas inscrit au registre du quota. */
    public static List<ItemStack> loadFrom(Nation from, List<Machine> group, String item, int qty, long now,
                                           boolean quotaFree) {
        Taken t = take(group, item, qty, st -> exportable(st, from.countryId));
        if (t == null) return List.of();
        // Les armes sans origine prennent celle du pays vendeur.
        ItemStack probe = new ItemStack(item(item));
        if (isWeapon(probe)) {
            for (ItemStack st : t.items()) if (origin(st).isEmpty()) tagOrigin(st, from.countryId);
            if (!quotaFree) from.armsExports.add(now + "|" + item + "|" + qty);
        }
        return t.items();
    }

    /** Marque d'origine d'une arme à la vente. */
    public static void markOrigin(ItemStack st, String country) {
        // Unlike the loading code, this overwrites any origin the item already has.
        tagOrigin(st, country);
    }

    static void tagOrigin(ItemStack st, String country) {
        // The existing custom data is copied and extended, so other keys on the item are kept.
        CompoundTag tag = st.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.putString(ORIGIN_KEY, country);
        st.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /**
     * Returns null when the nation has no warehouse. Squared distance is enough to rank the
     * candidates.
     */
    static Machine nearest(Nation n, long fromPos) {
        BlockPos p = BlockPos.of(fromPos);
        return warehouses(n).stream()
                .min(Comparator.comparingDouble(w -> BlockPos.of(w.pos).distSqr(p))).orElse(null);
    }

    static void ship(NationData d, Nation from, Nation to, List<ItemStack> items, long fromPos, Machine dst,
                             long now, String label) {
        // Bateau si les deux bouts sont des Entrepôts portuaires, train sinon ; la durée est
        // proportionnelle à la distance en ligne droite, avec un plancher en minutes.
        Machine src = from.machines.get(fromPos);
        // If the source machine no longer exists, the shipment goes by train.
        Shipment.Mode mode = (src != null && src.type == Machine.Type.PORT && dst.type == Machine.Type.PORT)
                ? Shipment.Mode.BATEAU : Shipment.Mode.TRAIN;
        double dist = Math.sqrt(BlockPos.of(fromPos).distSqr(BlockPos.of(dst.pos)));
        double speed = mode == Shipment.Mode.BATEAU ? Config.get(Config.BOAT_SPEED) : Config.get(Config.TRAIN_SPEED);
        // Speed is in blocks per minute. Example: 1,200 blocks at speed 200 gives 6 min (360,000
        // ms). With a 10 min minimum, the trip takes 600,000 ms.
        long travel = Math.max(Config.get(Config.MIN_TRANSIT_MIN) * 60_000L,
                (long) (dist / Math.max(1, speed) * 60_000));
        Shipment s = new Shipment(UUID.randomUUID(), from.id, to.id, fromPos, dst.pos, now, now + travel, mode, label);
        s.items.addAll(items);
        d.shipments().add(s);
    }

    /** Un convoi arrivé : livré en entier, ou en attente faute de place. */
    public record Arrival(Shipment shipment, boolean complete) {}

    /** Fait avancer les contrats actifs et livre les convois arrivés. */
    public static List<Arrival> tick(NationData d, long now) {
        // The lists are copied because items are removed from them during the loop.
        for (Contract c : new ArrayList<>(d.contracts()))
            if (c.active) {
                if (d.byId(c.from) != null && d.byId(c.to) != null) {
                    dispatchDue(d, c, now);
                    if (c.deliveries >= c.days) d.contracts().remove(c);
                } else d.contracts().remove(c);
            }
        List<Arrival> out = new ArrayList<>();
        for (Shipment s : new ArrayList<>(d.shipments())) {
            if (now < s.arrive) continue;
            Nation to = d.byId(s.to);
            // A shipment to a nation that no longer exists is dropped together with its cargo.
            if (to == null) { d.shipments().remove(s); continue; }
            Machine dst = to.machines.get(s.toPos);
            if (dst == null || !dst.type.isWarehouse()) {
                // If the destination warehouse is gone, the shipment is redirected to the
                // recipient's nearest warehouse. If there is none, it waits and is retried on each
                // tick.
                dst = nearest(to, s.toPos);
                if (dst == null) { s.waiting = true; continue; }
                s.toPos = dst.pos;
            }
            // Whatever does not fit stays on the shipment, so a later tick can deliver the rest.
            List<ItemStack> left = insert(dst.inventory, s.items);
            s.items.clear();
            s.items.addAll(left);
            boolean wasWaiting = s.waiting;
            if (left.isEmpty()) {
                d.shipments().remove(s);
                out.add(new Arrival(s, true));
            } else {
                s.waiting = true; // il manque de la place : le convoi attend sur le quai
                if (!wasWaiting) out.add(new Arrival(s, false)); // signalé une seule fois
            }
        }
        d.setDirty();
        return out;
    }

    /* ---------- Licences de technologie ---------- */

    /**
     * Applique une licence : la technologie est acquise aussitôt avec ses effets, et quitte les files
     * de recherche où elle attendait.
     */
    public static String applyLicence(NationData d, Nation n, String tech, long now) {
        ResearchTree tree = ResearchRegistry.treeFor(n.countryId);
        ResearchDef t = tree.get(tech);
        if (t == null) return "Ces plans ne correspondent à aucune technologie connue.";
        if (n.researchDone.contains(tech)) return "Votre nation maîtrise déjà « " + t.name() + " ».";
        // Fait d'abord avancer la recherche en cours.
        ResearchService.tick(d, n, tree, now);
        // The tech leaves both the research slots and the progress map, so no partial progress
        // remains after it is marked done.
        n.researchSlots.remove(tech);
        n.researchProgress.remove(tech);
        n.researchDone.add(tech);
        n.licensedTechs.add(tech); // une technologie obtenue par licence ne se revend pas
        for (FocusEffect e : t.effects()) FocusService.apply(d, n, e, now);
        d.setDirty();
        return null;
    }
}
