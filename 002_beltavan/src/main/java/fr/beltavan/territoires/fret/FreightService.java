package fr.beltavan.territoires.fret;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.PaxTerritoires;
import fr.beltavan.territoires.commerce.CommerceService;
import fr.beltavan.territoires.commerce.MerchantFleet;
import fr.beltavan.territoires.commerce.Money;
import fr.beltavan.territoires.commerce.TradePp;
import fr.beltavan.territoires.event.NationTicker;
import fr.beltavan.territoires.event.ResearchGates;
import fr.beltavan.territoires.nation.Machine;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.util.Fmt;
import fr.beltavan.territoires.util.Msg;
import fr.beltavan.territoires.util.Tr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Service du fret : commandes, placement dans les wagons et cales, tournées
 * et règlement, pour le train comme pour le bateau.
 *
 * <p>La marchandise peut voyager <em>physiquement</em> dans l'inventaire du
 * wagon ou de la cale ; sinon elle reste dans les manifestes de la tournée.
 */
public final class FreightService {

    private FreightService() {}

    public record Note(UUID nation, String text, boolean good) {}

    // ------------------------------------------------------------------
    // Commandes et placement
    // ------------------------------------------------------------------

    public static FreightOrder order(NationData d, UUID from, UUID to, UUID contract,
                                     String label, String item, int qty, long now) {
        FreightOrder o = new FreightOrder(UUID.randomUUID(), from, to, contract, label, item, qty, now);
        d.orders().add(o);
        d.setDirty();
        return o;
    }

    /** Commandes en attente d'expédition par cette nation. */
    public static List<FreightOrder> pending(NationData d, Nation n) {
        List<FreightOrder> l = new ArrayList<>();
        for (FreightOrder o : d.orders()) {
            // Only orders still waiting and sent by this nation, kept in list order. autoAssign
            // gives them priority in that order.
            if (o.from.equals(n.id) && o.status == FreightOrder.Status.ATTENTE) l.add(o);
        }
        return l;
    }

    public static FreightOrder find(NationData d, UUID id) {
        for (FreightOrder o : d.orders()) {
            if (o.id.equals(id)) return o;
        }
        return null;
    }

    /**
     * Piles livrées pour une commande : toutes les piles d'une commande
     * prédéfinie dès qu'une livraison a eu lieu, sinon la quantité livrée
     * arrondie à la pile supérieure.
     */
    static int deliveredStacks(FreightOrder o) {
        // Nothing is counted until at least one object has been delivered.
        if (o.delivered <= 0) return 0;
        // A preset order counts all its stacks, at least one, once any delivery has taken place.
        if (!o.preset.isEmpty()) return Math.max(1, o.preset.size());
        Item it = CommerceService.item(o.item);
        // An unknown item is assumed to stack to 64.
        int max = it == null ? 64 : Math.max(1, new ItemStack(it).getMaxStackSize());
        // Rounds up. With a stack size of 64, 65 objects delivered make 2 stacks.
        return (o.delivered + max - 1) / max;
    }

    private static String ppText(double g) {
        // A whole number is shown without decimals. Otherwise one decimal is shown with the ROOT
        // locale, so the separator is always a dot. Zero or less shows nothing.
        return g <= 0 ? "" : Tr.f(" · +%s PP", g == Math.rint(g) ? String.valueOf((long) g) : String.format(
                java.util.Locale.ROOT, "%.1f", g));
    }

    /** Nombre de cases qu'occupe la commande. */
    public static int stacks(FreightOrder o) {
        if (!o.preset.isEmpty()) return o.preset.size();
        Item it = CommerceService.item(o.item);
        int max = it == null ? 64 : Math.max(1, new ItemStack(it).getMaxStackSize());
        // Rounds up the same way. For example, 100 objects stacking to 16 take 7 slots.
        return (o.qty + max - 1) / max;
    }

    // ------------------------------------------------------------------
    // Entrepôt de quai : trains ou cargos sans distinction
    // ------------------------------------------------------------------

    public static boolean isShip(Machine quay) {
        return quay.type == Machine.Type.PORT;
    }

    public static FreightCarrier carrier(boolean ship) {
        return ship ? FreightCarrier.ship() : FreightCarrier.train();
    }

    /** Entrepôt du client de même type que le quai, le plus proche de celui-ci. */
    public static Machine destinationFor(Nation client, Machine quay) {
        BlockPos p = BlockPos.of(quay.pos);
        Machine best = null;
        double bd = Double.MAX_VALUE;
        for (Machine m : client.machines.values()) {
            if (m.type != quay.type) continue;
            // Squared distance is enough to compare. Returns null if the client has no machine of
            // the same type as the quay.
            double dd = BlockPos.of(m.pos).distSqr(p);
            if (dd < bd) {
                bd = dd;
                best = m;
            }
        }
        return best;
    }

    public static long travel(ServerLevel level, boolean ship, long a, long b) {
        double dist = carrier(ship).distance(level, BlockPos.of(a), BlockPos.of(b));
        double speed = ship ? Config.get(Config.BOAT_SPEED)
                : Config.get(Config.TRAIN_SPEED);
        // Speed is taken as distance per minute. A distance of 1200 at 200 per minute gives 6
        // minutes, or 360 000 ms, unless the minimum transit time is larger. Speed is clamped to
        // at least 1.
        return Math.max(Config.get(Config.MIN_TRANSIT_MIN) * 60_000L,
                (long) (dist / Math.max(1.0, speed) * 60_000.0));
    }

    public static long dwellMs() {
        return (long) (Config.get(Config.DWELL_MINUTES) * 60_000.0);
    }

    /** Regroupe les piles identiques en piles pleines. */
    static List<ItemStack> compact(List<ItemStack> in) {
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack s : in) {
            // Input stacks are copied, so the caller's list is not changed.
            ItemStack rest = s.copy();
            for (ItemStack o : out) {
                if (rest.isEmpty()) break;
                if (ItemStack.isSameItemSameComponents(o, rest) && o.getCount() < o.getMaxStackSize()) {
                    int t = Math.min(rest.getCount(), o.getMaxStackSize() - o.getCount());
                    o.grow(t);
                    rest.shrink(t);
                }
            }
            while (!rest.isEmpty()) {
                // Output stacks never exceed the maximum stack size. For example, two stacks of 40
                // of the same item become 64 and 16.
                out.add(rest.split(Math.min(rest.getCount(), rest.getMaxStackSize())));
            }
        }
        return out;
    }

    // ------------------------------------------------------------------
    // Chargement d'une tournée d'un coup (manuel comme automatique)
    // ------------------------------------------------------------------

    /** Comme {@link #validate}, mais renvoie l'erreur en composant traduit. */
    public static Component validateText(ServerLevel level, NationData d, Nation n, Machine quay,
                                         Map<UUID, List<Integer>> assign, List<UUID> order,
                                         boolean auto, long now) {
        String err = validateTr(level, d, n, quay, assign, order, auto, now);
        return err == null ? null : Tr.c(err);
    }

    /**
     * Valide et lance une tournée : chaque wagon est réservé à un seul client.
     * Vérifie recherche, quai, wagons, liaisons, nombre de gares et stocks,
     * puis charge les commandes.
     *
     * @param assign commande vers wagons réservés
     * @param order  ordre voulu des clients pour les étapes, ou null
     * @param auto   conduite automatique
     * @return null si validé, le message d'erreur sinon
     */
    public static String validate(ServerLevel level, NationData d, Nation n, Machine quay,
                                  Map<UUID, List<Integer>> assign, List<UUID> order,
                                  boolean auto, long now) {
        // This is not a pure check. On success it withdraws stock, marks the orders CHARGEE and
        // registers the run. validateTr and validateText behave the same way, and every error is
        // returned before any of these changes is made.
        String err = validateTr(level, d, n, quay, assign, order, auto, now);
        return err == null ? null : Tr.plain(err);
    }

    /** Comme {@link #validate}, mais renvoie le message d'erreur brut. */
    public static String validateTr(ServerLevel level, NationData d, Nation n, Machine quay,
                                    Map<UUID, List<Integer>> assign, List<UUID> order,
                                    boolean auto, long now) {
        if (assign.isEmpty()) return "Placez au moins une commande dans un wagon.";
        boolean ship = isShip(quay);
        if (ship && !n.unlocks.contains("cargo_cotier")) {
            return "Il faut un cargo côtier : recherchez « Travaux ferroviaires et marine marchande » (ligne Trains et marine marchande).";
        }
        FreightCarrier carrier = carrier(ship);
        if (!auto && !carrier.canDrive()) {
            return "La conduite manuelle demande le mod de trains BeltaVan Transport System.";
        }
        List<Integer> caps = carrier.wagonsAtQuay(level, BlockPos.of(quay.pos));
        if (caps.isEmpty()) {
            return ship ? "Aucun navire à quai."
                    : "Aucun train à quai devant cet Entrepôt.";
        }
        for (FreightRun r : d.runs()) {
            // A run blocks its quay until it is lost or unloading at home. Carriers that report
            // their own arrivals never block.
            if (r.home == quay.pos && r.lostAt == 0
                    && r.phase != FreightRun.Phase.DECHARGE_RETOUR
                    && !carrier.reportsArrivals()) {
                return ship ? Tr.f("Le cargo de ce quai est déjà en tournée.")
                        : Tr.f("Le train de ce quai est déjà en tournée.");
            }
        }
        int[] free = new int[caps.size()];
        for (int i = 0; i < free.length; i++) free[i] = caps.get(i);
        UUID[] wagonClient = new UUID[caps.size()];
        Map<UUID, Machine> dest = new java.util.LinkedHashMap<>();
        Map<UUID, int[]> slotsPerWagon = new java.util.LinkedHashMap<>();
        for (Map.Entry<UUID, List<Integer>> e : assign.entrySet()) {
            FreightOrder o = find(d, e.getKey());
            if (o == null || !o.from.equals(n.id) || o.status != FreightOrder.Status.ATTENTE) {
                return "Une commande n'est plus à expédier : rouvrez le quai.";
            }
            Nation client = d.byId(o.to);
            if (client == null) return "Le client d'une commande n'existe plus.";
            Machine dst = destinationFor(client, quay);
            if (dst == null) {
                return Tr.f("%s n'a pas %s pour recevoir.", client.officialName(),
                        ship ? "d'Entrepôt portuaire" : "d'Entrepôt de gare");
            }
            if (!carrier.linked(level, BlockPos.of(quay.pos), BlockPos.of(dst.pos))) {
                return Tr.f("Pas de liaison %s vers %s.",
                        ship ? "maritime" : "ferrée", client.officialName());
            }
            dest.put(o.to, dst);
            int need = stacks(o);
            int[] per = new int[caps.size()];
            for (int w : e.getValue()) {
                if (w < 0 || w >= caps.size()) return "Wagon inconnu.";
                // A wagon belongs to a single client, but several orders of the same client may
                // share it.
                if (wagonClient[w] != null && !wagonClient[w].equals(o.to)) {
                    return Tr.f("Le wagon %s est déjà réservé à un autre client.", w + 1);
                }
                int t = Math.min(need, free[w]);
                // A wagon with no room left is skipped and is not reserved for this client.
                if (t <= 0) continue;
                wagonClient[w] = o.to;
                free[w] -= t;
                per[w] += t;
                need -= t;
            }
            // need still above zero means the listed wagons lack room for every stack of this
            // order.
            if (need > 0) {
                return Tr.f("Pas assez de place pour « %s » : il manque %s emplacement(s).", o.label, need);
            }
            slotsPerWagon.put(o.id, per);
        }
        var stopSet = new java.util.LinkedHashSet<Long>();
        for (Machine m : dest.values()) stopSet.add(m.pos);
        if (stopSet.size() > Config.get(Config.STOPS_MAX)) {
            return Tr.f("Trop de gares pour une tournée (%s au maximum).", Config.get(Config.STOPS_MAX));
        }
        List<Machine> group = CommerceService.group(n, quay);
        Map<String, Integer> reserved = new HashMap<>();
        for (UUID oid : assign.keySet()) {
            FreightOrder o = find(d, oid);
            if (!o.preset.isEmpty()) continue;
            // Reservations build up per item across the orders of the batch. Two orders of 50 of
            // the same item are therefore checked as 50 and then 100 against the stock. Preset
            // orders carry their own stacks and skip the stock check.
            int already = reserved.getOrDefault(o.item, 0);
            String err = CommerceService.checkLoad(n, group, o.item, o.qty + already, now, o.quotaFree);
            if (err != null) return "« " + o.label + " » : " + err;
            reserved.merge(o.item, o.qty, Integer::sum);
        }
        FreightRun run = new FreightRun(UUID.randomUUID(), n.id, quay.pos, ship, auto);
        for (int i = 0; i < caps.size(); i++) {
            if (wagonClient[i] != null) {
                run.wagons.add(new FreightRun.Wagon(i, wagonClient[i], dest.get(wagonClient[i]).pos));
            }
        }
        for (UUID oid : assign.keySet()) {
            FreightOrder o = find(d, oid);
            // loadFrom runs only after every order in the batch has passed checkLoad, so stock is
            // taken only once the whole run is accepted.
            List<ItemStack> items = o.preset.isEmpty()
                    ? compact(CommerceService.loadFrom(n, group, o.item, o.qty, now, o.quotaFree))
                    : compact(o.preset);
            int[] per = slotsPerWagon.get(oid);
            int k = 0;
            for (FreightRun.Wagon w : run.wagons) {
                if (per[w.index] > 0) w.orders.add(oid);
                // Stacks fill the wagons in wagon order, each up to the number of slots declared
                // for it in per.
                for (int s = 0; s < per[w.index] && k < items.size(); s++) {
                    w.cargo.add(new FreightRun.Cargo(oid, items.get(k++)));
                }
            }
            // Garde-fou si la commande ne tient pas dans ses cases déclarées.
            while (k < items.size()) {
                for (FreightRun.Wagon w : run.wagons) {
                    if (per[w.index] > 0) {
                        // Extra stacks go to the first wagon that holds this order, even beyond
                        // its declared slots.
                        w.cargo.add(new FreightRun.Cargo(oid, items.get(k++)));
                        break;
                    }
                }
            }
            o.status = FreightOrder.Status.CHARGEE;
        }
        List<Long> stops = new ArrayList<>(stopSet);
        List<Long> wanted = new ArrayList<>();
        if (order != null) {
            for (UUID c : order) {
                if (dest.containsKey(c)) wanted.add(dest.get(c).pos);
            }
        }
        // LinkedHashSet equality ignores order. The requested order is kept only if it names
        // exactly the same stations, duplicates aside. Any missing or extra station falls back to
        // the route computed from the quay.
        if (!wanted.isEmpty() && new java.util.LinkedHashSet<>(wanted).equals(stopSet)) {
            stops = new ArrayList<>(new java.util.LinkedHashSet<>(wanted));
        } else {
            List<long[]> pts = new ArrayList<>();
            for (long s : stops) pts.add(xz(s));
            // The route is computed on X and Z only. Positions are rebuilt with y = 0 and cast
            // back to int for the carrier's distance function.
            int[] best = FreightRoute.best(xz(quay.pos), pts,
                    (a, b) -> carrier.distance(level, new BlockPos((int) a[0], 0, (int) a[1]),
                            new BlockPos((int) b[0], 0, (int) b[1])));
            List<Long> sorted = new ArrayList<>();
            for (int i : best) sorted.add(stops.get(i));
            stops = sorted;
        }
        run.stops.addAll(stops);
        int slots = 0;
        for (FreightRun.Wagon w : run.wagons) slots += w.cargo.size();
        run.phase = FreightRun.Phase.CHARGEMENT;
        run.stopIdx = 0;
        // During CHARGEMENT, stopTotal holds the number of stacks loaded. arrive replaces it with
        // an object count.
        run.stopTotal = slots;
        run.legStart = now;
        // Loading time depends only on the stack count. For example, 5 stacks give 20 s, which is
        // raised to the 30 s minimum.
        run.legEnd = now + loadMs(slots);
        d.runs().add(run);
        d.setDirty();
        return null;
    }

    public static long[] xz(long pos) {
        BlockPos p = BlockPos.of(pos);
        return new long[]{p.getX(), p.getZ()};
    }

    // ------------------------------------------------------------------
    // Suivi physique : l'inventaire du wagon est la vérité du trajet
    // ------------------------------------------------------------------

    /** Tournée par identifiant, si elle existe encore. */
    public static FreightRun run(NationData d, UUID id) {
        for (FreightRun r : d.runs()) {
            if (r.id.equals(id)) return r;
        }
        return null;
    }

    /**
     * Le transporteur signale qu'un de ses véhicules est arrivé en gare.
     * N'agit que si la gare est une étape de la tournée, ou sa gare mère
     * pendant le retour.
     */
    public static void arrived(MinecraftServer server, UUID runId, long pos) {
        NationData d = NationData.get(server);
        FreightRun r = run(d, runId);
        // Lost runs ignore arrival signals. Arriving at home counts only during RETOUR, and a
        // station that is not a stop is ignored.
        if (r == null || r.lostAt > 0) return;
        long now = System.currentTimeMillis();
        // Recale les manifestes sur les conteneurs avant de traiter l'arrivée.
        sync(server.overworld(), r);
        if (pos == r.home && r.phase == FreightRun.Phase.RETOUR) {
            r.phase = FreightRun.Phase.DECHARGE_RETOUR;
        } else {
            // Stops are unique because they come from a set, so indexOf finds the only match.
            int i = r.stops.indexOf(pos);
            if (i >= 0) {
                r.stopIdx = i;
                List<Note> notes = new ArrayList<>();
                arrive(d, r, now, notes);
                send(server, d, notes);
            }
        }
        d.setDirty();
    }

    /**
     * Le véhicule quitte la gare : la tournée repart vers l'étape suivante.
     * N'agit que si la tournée n'est pas perdue et qu'elle est encore au quai.
     */
    public static void leave(MinecraftServer server, UUID runId) {
        NationData d = NationData.get(server);
        FreightRun r = run(d, runId);
        // Only a run standing at a quay can be sent away.
        if (r == null || r.lostAt != 0 || r.phase != FreightRun.Phase.QUAI) return;
        List<Note> notes = new ArrayList<>();
        depart(server.overworld(), d, r, System.currentTimeMillis(), notes);
        send(server, d, notes);
    }

    /** Envoie les avis à leurs nations. */
    public static void send(MinecraftServer server, NationData d, List<Note> notes) {
        for (Note n : notes) {
            Nation target = d.byId(n.nation());
            if (target != null) {
                NationTicker.notify(server, target, n.good() ? Msg.ok(n.text()) : Msg.error(n.text()));
            }
        }
    }

    /** Durée de chargement : 4 s par pile, entre 30 s et la durée de stationnement. */
    public static long loadMs(int slots) {
        // When the dwell time is under 30 s, the 30 s floor still wins because max is applied
        // last. For example, 20 stacks give 80 s if the dwell allows it.
        return Math.max(30_000L, Math.min(dwellMs(), slots * 4_000L));
    }

    /** Répartition gloutonne des commandes en attente sur les wagons libres. */
    public static Map<UUID, List<Integer>> autoAssign(ServerLevel level, NationData d,
                                                      Nation n, Machine quay, long now) {
        Map<UUID, List<Integer>> out = new java.util.LinkedHashMap<>();
        boolean ship = isShip(quay);
        List<Integer> caps = carrier(ship).wagonsAtQuay(level, BlockPos.of(quay.pos));
        if (caps.isEmpty()) return out;
        int[] free = new int[caps.size()];
        for (int i = 0; i < free.length; i++) free[i] = caps.get(i);
        UUID[] owner = new UUID[caps.size()];
        List<Machine> group = CommerceService.group(n, quay);
        // Quantités déjà réservées par produit pour les commandes précédentes
        // de ce passage : la vérification du stock les inclut.
        Map<String, Integer> reserved = new java.util.HashMap<>();
        for (FreightOrder o : pending(d, n)) {
            Nation client = d.byId(o.to);
            // Links and the station limit are not checked here. validate rejects the batch later
            // if they fail.
            if (client == null || destinationFor(client, quay) == null) continue;
            if (o.preset.isEmpty()) {
                int already = reserved.getOrDefault(o.item, 0);
                if (CommerceService.checkLoad(n, group, o.item, o.qty + already, now,
                        o.quotaFree) != null) continue;
            }
            int need = stacks(o);
            int room = 0;
            for (int w = 0; w < free.length; w++) {
                // Room counts free slots in wagons that are unowned or already owned by this
                // client. It is summed before reserving, so the loop below always places every
                // stack of an accepted order.
                if (owner[w] == null || owner[w].equals(o.to)) room += free[w];
            }
            // An order that does not fit is skipped entirely. A later, smaller order may still
            // take the room. Priority follows the order of pending().
            if (room < need) continue;
            List<Integer> ws = new ArrayList<>();
            for (int w = 0; w < free.length && need > 0; w++) {
                if ((owner[w] == null || owner[w].equals(o.to)) && free[w] > 0) {
                    int t = Math.min(need, free[w]);
                    free[w] -= t;
                    need -= t;
                    owner[w] = o.to;
                    ws.add(w);
                }
            }
            out.put(o.id, ws);
            // The reservation is recorded only after the order is accepted, so a skipped order
            // does not consume stock for the ones after it.
            if (o.preset.isEmpty()) reserved.merge(o.item, o.qty, Integer::sum);
        }
        return out;
    }

    // ------------------------------------------------------------------
    // Tournée
    // ------------------------------------------------------------------

    public static List<Note> tick(ServerLevel level, NationData d, long now) {
        List<Note> notes = new ArrayList<>();
        // Iterates over a copy because lost runs and runs back home are removed from d.runs()
        // during the loop.
        for (FreightRun r : new ArrayList<>(d.runs())) {
            // Tournée perdue : conservée un temps pour l'affichage, puis retirée.
            if (r.lostAt > 0) {
                // Lost runs are never advanced again. They are only removed once LOST_SHOW_MIN
                // minutes have passed.
                if (now - r.lostAt > Config.get(Config.LOST_SHOW_MIN) * 60_000L) {
                    d.runs().remove(r);
                }
                continue;
            }
            sync(level, r);
            // Quand le transporteur signale lui-même les arrivées (arrived), le
            // temps simulé ne fait pas avancer la tournée.
            boolean manual = carrier(r.ship).reportsArrivals();
            switch (r.phase) {
                case CHARGEMENT -> {
                    // stops.get(0) exists because assign is not empty, so every run has at least
                    // one destination. This phase moves on by time even when the carrier reports
                    // its arrivals.
                    if (now >= r.legEnd) {
                        loadHolds(level, r, notes);
                        r.phase = FreightRun.Phase.ROUTE;
                        r.legStart = now;
                        r.legEnd = now + travel(level, r.ship, r.home,
                                r.stops.get(0));
                        notes.add(new Note(r.nation, Tr.f("%s est chargé et part pour sa tournée.",
                                r.ship ? "Le cargo" : "Le train"), false));
                    }
                }
                case ROUTE -> {
                    if (!manual && now >= r.legEnd) arrive(d, r, now, notes);
                }
                case QUAI -> {
                    unload(level, d, r, now, notes);
                    // Le stationnement écoulé, la conduite automatique (ou sans
                    // arrivées signalées) repart seule ; sinon on attend leave.
                    if (now >= r.dwellStart + dwellMs() && (r.auto || !manual)) {
                        // A manual run on a carrier that reports arrivals leaves only through
                        // leave().
                        depart(level, d, r, now, notes);
                    }
                }
                case RETOUR -> {
                    // Pendant le retour, la marchandise reste dans les conteneurs
                    // jusqu'à la gare mère.
                    if (!manual && now >= r.legEnd) r.phase = FreightRun.Phase.DECHARGE_RETOUR;
                }
                case DECHARGE_RETOUR -> unloadHome(level, d, r, notes);
            }
        }
        d.setDirty();
        return notes;
    }

    private static Nation nation(NationData d, UUID id) {
        return d.byId(id);
    }

    private static String where(long pos) {
        BlockPos p = BlockPos.of(pos);
        return "(" + p.getX() + ", " + p.getZ() + ")";
    }

    static void arrive(NationData d, FreightRun r, long now, List<Note> notes) {
        r.phase = FreightRun.Phase.QUAI;
        r.dwellStart = now;
        long stop = r.currentStop();
        int total = 0;
        UUID client = null;
        for (FreightRun.Wagon w : r.wagons) {
            // Each station is a machine of one client, so the note goes to the client of the
            // wagons bound for this stop.
            if (w.destPos == stop) {
                // Counts objects, not stacks. This total drives the unload pace.
                total += w.count();
                client = w.dest;
            }
        }
        r.stopTotal = total;
        r.stopMoved = 0;
        Nation from = nation(d, r.nation);
        String vehicle = r.ship ? "Le cargo" : "Le train";
        if (client != null) {
            notes.add(new Note(client, Tr.f("%s de %s est à quai %s : déchargement de %s objets en %s.",
                    vehicle, from == null ? "?" : from.officialName(), where(stop),
                    total, Fmt.duration(dwellMs())), true));
        }
    }

    /** Conteneur du wagon (train ou cale), null s'il n'est pas physique ou indisponible. */
    static Container holdOf(ServerLevel level, FreightRun r, FreightRun.Wagon w) {
        if (!w.physical) return null;
        Container h;
        try {
            h = carrier(r.ship).hold(level, r, w.index);
        } catch (RuntimeException e) {
            PaxTerritoires.LOGGER.warn("Fret : inventaire du wagon {} indisponible", w.index, e);
            return null;
        }
        // The binding is repeated at every access, not only when loading.
        if (h != null) FreightAccess.bind(h, r.id);
        return h;
    }

    /**
     * Charge physiquement chaque wagon : la cargaison est déposée dans
     * l'inventaire du conteneur. Si un conteneur n'a pas assez de cases
     * libres, rien n'y est placé : le wagon reste virtuel et le joueur est
     * prévenu.
     */
    static void loadHolds(ServerLevel level, FreightRun r, List<Note> notes) {
        FreightCarrier carrier = carrier(r.ship);
        for (FreightRun.Wagon w : r.wagons) {
            // A wagon already physical or with no cargo is left alone, so this can run several
            // times without loading twice.
            if (w.physical || w.cargo.isEmpty()) continue;
            Container h;
            try {
                h = carrier.hold(level, r, w.index);
            } catch (RuntimeException e) { h = null; }
            if (h == null) continue; // virtuel : pas de conteneur accessible
            int empty = 0;
            for (int i = 0; i < h.getContainerSize(); i++) {
                if (h.getItem(i).isEmpty()) empty++;
            }
            // All or nothing per wagon: the cargo goes in only if every stack gets its own empty
            // slot.
            if (empty < w.cargo.size()) {
                PaxTerritoires.LOGGER.warn(
                        "Fret : wagon {} trop petit ({} cases libres pour {} piles), reste virtuel",
                        w.index, empty, w.cargo.size());
                notes.add(new Note(r.nation,
                        r.ship ? Tr.f("Cale %s encombrée (%s cases libres pour %s piles) : sa marchandise voyage hors de la cale. Videz-la avant la prochaine tournée.",
                                w.index + 1, empty, w.cargo.size())
                                : Tr.f("Wagon %s encombré (%s cases libres pour %s piles) : sa marchandise voyage hors du wagon. Videz-le avant la prochaine tournée.",
                                w.index + 1, empty, w.cargo.size()), false));
                continue;
            }
            int slot = 0;
            for (FreightRun.Cargo c : w.cargo) {
                while (!h.getItem(slot).isEmpty()) slot++;
                // Each stack is tagged with the run and the order, so sync and unload can tell it
                // apart from items players put in.
                h.setItem(slot, FreightCargo.tag(c.stack, r.id, c.order));
            }
            h.setChanged();
            w.physical = true;
            FreightAccess.bind(h, r.id);
        }
    }

    /**
     * Relit le contenu des conteneurs et recale les manifestes dessus : les
     * joueurs peuvent retirer ou ajouter de la marchandise en route. Les piles
     * gardent leur identité de commande.
     */
    public static void sync(ServerLevel level, FreightRun r) {
        for (FreightRun.Wagon w : r.wagons) {
            Container h = holdOf(level, r, w);
            if (h == null) continue;
            // The manifest is rebuilt from tagged stacks of this run only. Untagged items and
            // stacks of other runs are ignored. Virtual wagons, with no container, keep their
            // manifest unchanged.
            w.cargo.clear();
            for (int i = 0; i < h.getContainerSize(); i++) {
                ItemStack st = h.getItem(i);
                if (r.id.equals(FreightCargo.runOf(st))) {
                    UUID o = FreightCargo.orderOf(st);
                    // Copies are stored so the manifest does not share stacks with the container.
                    if (o != null) w.cargo.add(new FreightRun.Cargo(o, st.copy()));
                }
            }
        }
    }

    /**
     * Échelonne le déchargement sur 90 % de la durée de stationnement.
     *
     * <p>La marchandise passe par {@link CommerceService#insertGroup} ; ce qui
     * ne rentre pas reste dans le wagon et sera déchargé plus tard.
     */
    static void unload(ServerLevel level, NationData d, FreightRun r, long now,
                       List<Note> notes) {
        long stop = r.currentStop();
        // The share to unload grows linearly and reaches 1 at 90 % of the dwell time, so
        // everything is due before departure. With a 10-minute dwell and 100 objects, after 4.5
        // minutes f is 0.5 and the target is 50 objects. Math.max(1.0, …) keeps a zero dwell from
        // dividing by zero.
        double f = Math.min(1.0, (now - r.dwellStart) / Math.max(1.0, dwellMs() * 0.9));
        // The target counts objects, not stacks: arrive sets stopTotal to the objects bound for
        // this stop. Rounding up means the first tick after arrival already allows at least one
        // object when stopTotal is above zero.
        int target = (int) Math.ceil(r.stopTotal * f);
        if (r.stopMoved >= target) return;
        for (FreightRun.Wagon w : r.wagons) {
            if (w.destPos != stop) continue;
            Nation client = nation(d, w.dest);
            if (client == null) continue;
            Machine dst = client.machines.get(stop);
            if (dst == null || !dst.type.isWarehouse()) continue;
            List<Machine> group = CommerceService.group(client, dst);
            if (w.physical) {
                // Les objets restent dans le conteneur tant qu'ils ne sont pas
                // rangés : ce qui ne rentre pas attend le passage suivant.
                Container h = holdOf(level, r, w);
                if (h == null) continue;
                try {
                    for (int i = 0; i < h.getContainerSize(); i++) {
                        if (r.stopMoved >= target) return;
                        ItemStack st = h.getItem(i);
                        UUID oid = FreightCargo.orderOf(st);
                        // Only stacks of this run that belong to an order of this wagon are
                        // unloaded here.
                        if (!r.id.equals(FreightCargo.runOf(st))
                                || oid == null || !w.orders.contains(oid)) continue;
                        int want = Math.min(st.getCount(), target - r.stopMoved);
                        ItemStack piece = FreightCargo.untag(st.copyWithCount(want));
                        // The one-item probe is taken before insertion, so the origin check sees
                        // the item whatever insertGroup does to piece.
                        ItemStack probe = piece.copyWithCount(1);
                        int back = 0;
                        for (ItemStack l : CommerceService.insertGroup(group, List.of(piece))) {
                            back += l.getCount();
                        }
                        // moved is what the warehouses accepted. Only that amount leaves the
                        // container and counts as delivered.
                        int moved = want - back;
                        if (moved > 0) {
                            st.shrink(moved);
                            h.setItem(i, st.isEmpty() ? ItemStack.EMPTY : st);
                            r.stopMoved += moved;
                            if (!CommerceService.origin(probe).isEmpty()) {
                                ResearchGates.recordPurchase(client, probe);
                            }
                            FreightOrder o = find(d, oid);
                            if (o != null) o.delivered += moved;
                        }
                        // The warehouse is full, so the rest stays on board for a later tick or is
                        // settled at departure.
                        if (back > 0) return; // entrepôt plein
                    }
                } finally {
                    // Recale aussitôt les manifestes sur le conteneur.
                    h.setChanged();
                    // Runs even on early return, so the manifest never lags behind the container.
                    sync(level, r);
                }
                continue;
            }
            for (FreightRun.Cargo c : w.cargo) {
                if (r.stopMoved >= target) return;
                if (c.stack.isEmpty()) continue;
                int want = Math.min(c.stack.getCount(), target - r.stopMoved);
                // split takes want objects out of the manifest stack. The rejected part is put
                // back just after.
                ItemStack piece = c.stack.split(want);
                ItemStack probe = piece.copyWithCount(1);
                List<ItemStack> left = CommerceService.insertGroup(group, List.of(piece));
                int back = 0;
                for (ItemStack l : left) back += l.getCount();
                c.stack.grow(back); // ce qui ne rentre pas reste dans le wagon
                int moved = want - back;
                r.stopMoved += moved;
                if (moved > 0 && !CommerceService.origin(probe).isEmpty()) {
                    ResearchGates.recordPurchase(client, probe);
                }
                FreightOrder o = find(d, c.order);
                if (o != null) o.delivered += moved;
                if (back > 0) return; // entrepôt plein
            }
            w.cargo.removeIf(c -> c.stack.isEmpty());
        }
    }

    /** Solde d'une commande : statut, points de prestige, douane, paiement au prorata et avis. */
    public static void settle(NationData d, FreightOrder o, boolean ship, int left, String loss,
                              long now, List<Note> notes) {
        // Full only when delivered reaches total. Otherwise the order is marked partial, whether
        // the loss was theft, loss or lack of room.
        boolean full = o.delivered >= o.total();
        o.status = full ? FreightOrder.Status.LIVREE : FreightOrder.Status.PARTIELLE;
        Nation cl = nation(d, o.to);
        Nation sender = nation(d, o.from);
        String name = cl == null ? "?" : cl.officialName();
        // Points de prestige des deux parties ; pour le fret maritime, la douane
        // est pondérée par le multiplicateur de la flotte marchande.
        double raw = TradePp.raw(deliveredStacks(o));
        double gFrom = sender == null ? 0.0 : TradePp.award(sender, o.to, raw, now);
        double gTo = cl == null ? 0.0 : TradePp.award(cl, o.from, raw, now);
        double dFrom = sender == null ? 0.0 : Money.customs(sender,
                gFrom * (ship ? MerchantFleet.customsMult(sender, now) : 1.0), now);
        double dTo = cl == null ? 0.0 : Money.customs(cl,
                gTo * (ship ? MerchantFleet.customsMult(cl, now) : 1.0), now);
        String paid = "";
        if (o.price > 0 && cl != null && sender != null && o.delivered > 0) {
            // Payment is in proportion to delivery. A price of 1000 for 64 objects with 48
            // delivered pays 750. Math.max(1, …) guards against a zero total.
            long pay = Math.round((double) o.price * o.delivered / Math.max(1, o.total()));
            Money.transfer(cl, sender, pay, now);
            paid = " · " + Money.fmt(pay);
        }
        String why = loss != null ? " (" + loss + ")"
                : left > 0 ? " (Entrepôt plein, le reste revient)" : "";
        notes.add(new Note(o.from, Tr.f(full ? "Livré à %s : « %s » %s/%s" : "Livraison partielle à %s : « %s » %s/%s",
                name, o.label, o.delivered, o.total()) + why
                + (paid.isEmpty() ? "" : Tr.f("%s reçus", paid)) + ppText(gFrom) + duty(dFrom) + ".", full));
        notes.add(new Note(o.to, Tr.f(full ? "Reçu : « %s » %s/%s" : "Reçu en partie : « %s » %s/%s",
                o.label, o.delivered, o.total()) + (loss != null ? " (" + loss + ")" : "")
                + (paid.isEmpty() ? "" : Tr.f("%s payés", paid)) + ppText(gTo) + duty(dTo) + "."
                , full));
        // The order is removed once settled, so later lookups by id return null.
        d.orders().remove(o);
    }

    /**
     * Le train ou le navire est perdu. Point d'entrée serveur : la logique vit
     * dans {@link #lost(NationData, UUID, BlockPos, String, long)} ; ici on ne
     * fait qu'envoyer les avis produits.
     */
    public static void lost(MinecraftServer server, UUID runId, BlockPos where, String reason) {
        NationData d = NationData.get(server);
        send(server, d, lost(d, runId, where, reason, System.currentTimeMillis()));
    }

    /**
     * Perte d'une tournée : les commandes encore chargées sont soldées comme
     * perdues, la cargaison restante est effacée et la tournée passe en retour.
     * Renvoie les avis à émettre.
     */
    public static List<Note> lost(NationData d, UUID runId, BlockPos where, String reason,
                                  long now) {
        FreightRun r = run(d, runId);
        // A run already lost is left unchanged, so repeated loss signals produce no notes.
        if (r == null || r.lostAt > 0) return List.of();
        String why = reason == null || reason.isBlank() ? "perdu" : reason.trim();
        List<Note> notes = new ArrayList<>();
        java.util.LinkedHashSet<UUID> aboard = new java.util.LinkedHashSet<>();
        for (FreightRun.Wagon w : r.wagons) aboard.addAll(w.orders);
        for (UUID oid : aboard) {
            FreightOrder o = find(d, oid);
            // Only orders still loaded are settled. Orders already settled at an earlier stop are
            // left out.
            if (o == null || o.status != FreightOrder.Status.CHARGEE) continue;
            settle(d, o, r.ship, 0, Tr.f("cargaison perdue : %s%s",
                    r.ship ? "navire " : "train ", why), now, notes);
        }
        // Le sinistre égare d'un coup tout ce qui restait à bord.
        for (FreightRun.Wagon w : r.wagons) w.cargo.clear();
        r.lostAt = now;
        // Without a reported position, the loss is placed at the current stop.
        r.lostPos = where == null ? r.currentStop() : where.asLong();
        r.lostReason = why;
        // The run is marked lost, so tick only removes it later. The RETOUR phase is not carried
        // out.
        r.phase = FreightRun.Phase.RETOUR;
        BlockPos p = BlockPos.of(r.lostPos);
        notes.add(new Note(r.nation, Tr.f("⚠ %s de fret a été %s en (%s, %s) : cargaison perdue.",
                r.ship ? "Le cargo" : "Le train", why, p.getX(), p.getZ()), false));
        d.setDirty();
        return notes;
    }

    /** Suffixe douane, vide si nul. */
    private static String duty(double v) {
        return v > 0 ? Tr.f(" · douane +%s", Money.fmt(v)) : "";
    }

    static void depart(ServerLevel level, NationData d, FreightRun r, long now,
                       List<Note> notes) {
        long stop = r.currentStop();
        java.util.LinkedHashSet<UUID> here = new java.util.LinkedHashSet<>();
        // Commandes de cette gare et quantités restées à bord.
        Map<UUID, Integer> rest = new HashMap<>();
        for (FreightRun.Wagon w : r.wagons) {
            if (w.destPos != stop) continue; // autre gare : la pile reste dans le wagon
            here.addAll(w.orders);
            for (FreightRun.Cargo c : w.cargo) {
                rest.merge(c.order, c.stack.getCount(), Integer::sum);
            }
        }
        // Relit les conteneurs, puis recalcule les restes à bord.
        sync(level, r);
        rest.clear();
        // Remainders are taken from the containers as they are now, after the sync above.
        for (FreightRun.Wagon w : r.wagons) {
            if (w.destPos != stop) continue;
            for (FreightRun.Cargo c : w.cargo) {
                rest.merge(c.order, c.stack.getCount(), Integer::sum);
            }
        }
        for (UUID oid : here) {
            FreightOrder o = find(d, oid);
            if (o == null) continue;
            int left = rest.getOrDefault(oid, 0); // resté à bord
            // Objects neither delivered nor on board are counted as pillaged. With 64 ordered, 40
            // delivered and 20 still aboard, 4 are missing.
            int missing = Math.max(0, o.total() - o.delivered - left);
            // Every order of this stop is settled here, even if objects remain aboard. Those
            // objects stay in the wagon and go back to the home warehouse.
            settle(d, o, r.ship, left, missing > 0
                    ? Tr.f("cargaison pillée : %s objet%s manquant%s",
                    missing, missing > 1 ? "s" : "", missing > 1 ? "s" : "") : null, now, notes);
        }
        r.stopIdx++;
        r.legStart = now;
        // After the last stop the run heads home. Otherwise it leaves for the next stop.
        if (r.stopIdx < r.stops.size()) {
            r.phase = FreightRun.Phase.ROUTE;
            r.legEnd = now + travel(level, r.ship, stop, r.stops.get(r.stopIdx));
        } else {
            r.phase = FreightRun.Phase.RETOUR;
            r.legEnd = now + travel(level, r.ship, stop, r.home);
        }
    }

    /**
     * Arrivée à la gare mère : le train déverse son contenu, les lignes non
     * livrées redeviennent de la réserve.
     */
    static void unloadHome(ServerLevel level, NationData d, FreightRun r, List<Note> notes) {
        Nation n = nation(d, r.nation);
        // If the owning nation no longer exists, the run and its cargo are dropped.
        if (n == null) {
            d.runs().remove(r);
            return;
        }
        Machine home = n.machines.get(r.home);
        if (home == null) {
            // La gare mère a disparu : le fret rentre au premier entrepôt venu.
            home = CommerceService.warehouses(n).stream().findFirst().orElse(null);
        }
        int back = 0;
        int aboard = 0;
        if (home != null) {
            List<Machine> group = CommerceService.group(n, home);
            for (FreightRun.Wagon w : r.wagons) {
                if (w.physical) {
                    // Ce qui ne rentre pas reste dans le conteneur, sans être détruit.
                    Container h = holdOf(level, r, w);
                    if (h == null) continue;
                    for (int i = 0; i < h.getContainerSize(); i++) {
                        ItemStack st = h.getItem(i);
                        if (r.id.equals(FreightCargo.runOf(st))) {
                            int before = st.getCount();
                            int rest = 0;
                            for (ItemStack l : CommerceService.insertGroup(group,
                                    List.of(FreightCargo.untag(st)))) rest += l.getCount();
                            // back counts objects returned to stock. aboard counts those that did
                            // not fit.
                            back += before - rest;
                            aboard += rest;
                            st.setCount(rest);
                            h.setItem(i, rest == 0 ? ItemStack.EMPTY : st);
                        }
                    }
                    h.setChanged();
                } else {
                    for (FreightRun.Cargo c : w.cargo) {
                        int before = c.stack.getCount();
                        List<ItemStack> l = CommerceService.insertGroup(group, List.of(c.stack.copy()));
                        int rest = 0;
                        for (ItemStack s : l) rest += s.getCount();
                        back += before - rest;
                        c.stack.setCount(rest);
                    }
                    w.cargo.removeIf(c -> c.stack.isEmpty());
                    for (FreightRun.Cargo c : w.cargo) aboard += c.stack.getCount();
                }
            }
            sync(level, r);
        } else {
            // Without any warehouse nothing can be unloaded, so the whole load counts as still
            // aboard.
            aboard = r.count();
        }
        // The run is removed only once nothing is left aboard. Otherwise it stays in
        // DECHARGE_RETOUR and tries again at every tick.
        if (aboard == 0) {
            d.runs().remove(r);
            notes.add(new Note(r.nation,
                    Tr.f("%s est rentré à sa gare mère %s%s", r.ship ? "Le cargo" : "Le train", where(r.home),
                            back > 0 ? Tr.f(" avec %s objets non livrés, remis en stock.", back) : ". Tournée terminée."), true));
        }
    }
}
