/*
 * Builds the freight-quay screen for a nation's quay and handles the actions the client sends back
 * from it. send collects the wagons at the quay, each pending order with any problem that blocks
 * it, and each run the nation owns or receives, then sends them all in one payload. Players whose
 * connection lacks that payload channel get the warehouse chest instead. row and rowFor turn a
 * run's phase and timestamps into status text. handle checks ownership and distance before acting
 * on the action string, and after a successful validation it syncs the quay's block entity before
 * sending the screen again.
 */
package fr.beltavan.territoires.fret;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.commerce.CommerceService;
import fr.beltavan.territoires.nation.Machine;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.network.FreightViewPayload;
import fr.beltavan.territoires.network.FreightViewPayload.OrderRow;
import fr.beltavan.territoires.network.FreightViewPayload.RunRow;
import fr.beltavan.territoires.registry.MachineBlockEntity;
import fr.beltavan.territoires.util.Fmt;
import fr.beltavan.territoires.util.Msg;
import fr.beltavan.territoires.util.Tr;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.ChestMenu;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Écran du quai de fret d'une nation : wagons à quai, commandes en attente et tournées en cours.
 * Le départ a lieu seul quand le chargement finit.
 */
public final class FreightView {

    private FreightView() {}

    public static void open(ServerPlayer sp, Machine quay) { send(sp, quay, "", false); }

    public static void send(ServerPlayer sp, Machine quay, String message, boolean error) {
        // A client without the freight payload channel cannot draw this screen, so it falls back
        // to the plain stock chest.
        if (!sp.connection.hasChannel(FreightViewPayload.TYPE)) { openStock(sp, quay); return; }
        NationData d = NationData.get(sp.getServer());
        Nation n = d.machineOwner(quay.pos);
        // A quay with no owning nation sends nothing at all.
        if (n == null) return;
        long now = System.currentTimeMillis();
        final boolean ship = FreightService.isShip(quay);
        FreightCarrier carrier = FreightService.carrier(ship);
        List<Machine> group = CommerceService.group(n, quay);
        final int[] fill = CommerceService.groupFill(group);
        boolean busy = false;
        // The quay counts as busy when one of its own runs uses a carrier that does not report
        // arrivals; the wagon list is then left empty rather than scanned.
        for (FreightRun r : d.runs()) if (r.home == quay.pos && !carrier.reportsArrivals()) busy = true;
        List<Integer> wagons = busy ? List.of() : carrier.wagonsAtQuay(sp.serverLevel(), BlockPos.of(quay.pos));
        List<OrderRow> orders = new ArrayList<>();
        // Orders whose client nation no longer resolves are dropped. Only orders with an empty
        // preset go through the stock and quota check; a missing destination takes priority over
        // that check.
        for (FreightOrder o : FreightService.pending(d, n)) {
            Nation client = d.byId(o.to);
            if (client == null) continue;
            Machine dst = FreightService.destinationFor(client, quay);
            String problem = "";
            if (dst == null) problem = Tr.f("%s n'a pas %s", client.shortName(), ship ? "de port" : "de gare de fret");
            else if (o.preset.isEmpty()) {
                String e = CommerceService.checkLoad(n, group, o.item, o.qty, now, o.quotaFree);
                if (e != null) problem = e;
            }
            // With no destination the row carries coordinates 0, 0 from BlockPos.ZERO, and its
            // ready flag is false because problem is not empty.
            BlockPos dp = dst == null ? BlockPos.ZERO : BlockPos.of(dst.pos);
            orders.add(new OrderRow(o.id.toString(), o.label, client.id.toString(), client.officialName(),
                    client.color(), client.flagKey(), o.item, o.total(), FreightService.stacks(o),
                    problem.isEmpty(), problem, dp.getX(), dp.getZ()));
        }
        List<RunRow> runs = new ArrayList<>();
        for (FreightRun r : d.runs()) {
            // Runs of other nations appear only when at least one of their wagons is bound for the
            // viewing nation.
            boolean mine = r.nation.equals(n.id);
            boolean incoming = !mine && r.wagons.stream().anyMatch(w -> w.dest.equals(n.id));
            if (!mine && !incoming) continue;
            runs.add(row(d, r, mine, n, now));
        }
        BlockPos hp = BlockPos.of(quay.pos);
        String title = (ship ? "Quai portuaire" : "Quai de fret") + " (" + hp.getX() + ", " + hp.getZ() + ")";
        // The group count sent is the group size minus one, and fill holds the two values from
        // groupFill.
        PacketDistributor.sendToPlayer(sp, new FreightViewPayload(quay.pos, ship, title, carrier.name(),
                carrier.canDrive(), fill[0], fill[1], group.size() - 1, wagons, orders, runs,
                hp.getX(), hp.getZ(), Config.get(Config.STOPS_MAX), Config.get(Config.DWELL_MINUTES),
                busy, message, error));
    }

    /**
     * Formats a stop as its owner's short name, or "?" when it has no owner, followed by X and Z.
     */
    private static String nameAt(NationData d, long pos) {
        Nation o = d.machineOwner(pos);
        BlockPos p = BlockPos.of(pos);
        return (o == null ? "?" : o.shortName()) + " (" + p.getX() + ", " + p.getZ() + ")";
    }

    /**
     * The title lists the stop owners for the viewer's own runs and names the sending nation for
     * incoming ones.
     */
    static RunRow row(NationData d, FreightRun r, boolean mine, Nation viewer, long now) {
        Nation from = d.byId(r.nation);
        List<String> dests = new ArrayList<>();
        for (long s : r.stops) { Nation o = d.machineOwner(s); dests.add(o == null ? "?" : o.shortName()); }
        String vehicle = r.ship ? "Cargo" : "Train";
        String title = mine ? vehicle + " → " + String.join(", ", dests)
                : Tr.f("%s de %s", vehicle, from == null ? "?" : from.shortName());
        // A lost run skips the phase display, with progress fixed at 1, no quay flag and no stop
        // counter.
        if (r.lostAt > 0L) {
            BlockPos lp = BlockPos.of(r.lostPos);
            return new RunRow(title, Tr.f("⚠ %s (%s, %s) · cargaison perdue", r.lostReason, lp.getX(), lp.getZ()), 1, false);
        }
        double prog;
        String detail;
        switch (r.phase) {
            case CHARGEMENT -> {
                // Elapsed fraction of the leg, for example legStart 1000, legEnd 11000 and now
                // 6000 give 0.5, shown as 50 %. Math.max(1, …) avoids dividing by zero when both
                // ends are equal.
                prog = (double) (now - r.legStart) / Math.max(1, r.legEnd - r.legStart);
                detail = Tr.f("Chargement au quai · %s %% · départ dans %s",
                        (int) Math.round(Math.min(1, prog) * 100), Fmt.duration(Math.max(0, r.legEnd - now)));
            }
            case ROUTE -> {
                detail = Tr.f("En route vers %s · arrivée dans %s",
                        nameAt(d, r.currentStop()), Fmt.duration(Math.max(0, r.legEnd - now)));
                prog = (double) (now - r.legStart) / Math.max(1, r.legEnd - r.legStart);
            }
            case QUAI -> {
                // Integer percentage, so 3 moved out of 8 gives 37. A stop with nothing to move
                // counts as 100.
                int pct = r.stopTotal == 0 ? 100 : 100 * r.stopMoved / r.stopTotal;
                detail = Tr.f("À quai à %s · déchargé %s %% · départ dans %s",
                        nameAt(d, r.currentStop()), pct, Fmt.duration(Math.max(0, r.dwellStart + FreightService.dwellMs() - now)));
                prog = pct / 100.0;
            }
            case RETOUR -> {
                detail = Tr.f("Retour à la gare mère · %s", Fmt.duration(Math.max(0, r.legEnd - now)));
                prog = (double) (now - r.legStart) / Math.max(1, r.legEnd - r.legStart);
            }
            // Any other phase means the run is home and still unloading, so progress is full.
            default -> { detail = "Rentré : déchargement à la gare mère"; prog = 1; }
        }
        // The stop index is capped at the stop count, so with index 3 and 3 stops the label reads
        // 3/3. Progress is clamped to 0..1 so overdue legs stay at 1. The last flag is true only
        // in the QUAI phase.
        return new RunRow(Tr.f("%s · arrêt %s/%s", title, Math.min(r.stopIdx + 1, r.stops.size()), r.stops.size()),
                detail, Math.max(0, Math.min(1, prog)), r.phase == FreightRun.Phase.QUAI);
    }

    /** Ligne de statut courte d'une tournée (chargement, en route, quai, retour). */
    public static String rowFor(NationData d, FreightRun r, long now) {
        // Shorter one-line status for other screens. It uses the same lost check and formulas as
        // row, but without the stop counter.
        if (r.lostAt > 0L) { BlockPos lp = BlockPos.of(r.lostPos);
            return Tr.f("⚠ %s (%s, %s) · cargaison perdue", r.lostReason, lp.getX(), lp.getZ()); }
        return switch (r.phase) {
            case CHARGEMENT -> Tr.f("chargement · %s %%", (int) Math.round(100
                    * Math.min(1, (double) (now - r.legStart) / Math.max(1, r.legEnd - r.legStart))));
            // On the road only the time left on the leg is shown.
            case ROUTE -> Fmt.duration(Math.max(0, r.legEnd - now));
            case QUAI -> Tr.f("à quai · %s %%", r.stopTotal == 0 ? 100 : 100 * r.stopMoved / r.stopTotal);
            case RETOUR -> Tr.f("retour · %s", Fmt.duration(Math.max(0, r.legEnd - now)));
            default -> "rentré";
        };
    }

    /** Ouvre le stock de l'entrepôt dans un coffre de six rangées. */
    public static void openStock(ServerPlayer sp, Machine m) {
        String s;
        // The chest title depends on the machine type, and the warehouse title is the fallback.
        switch (m.type) {
            case PORT -> s = "Entrepôt portuaire";
            case CONTENEUR -> s = "Conteneur";
            case DEPOT -> s = "Entrepôt national · stock pour le Marché mondial";
            default -> s = "Entrepôt de gare";
        }
        String title = s;
        // The chest reads and writes the machine's own inventory, so any change made in it goes
        // straight to that stock.
        sp.openMenu(new SimpleMenuProvider((id, inv, p) -> ChestMenu.sixRows(id, inv, m.inventory), Tr.c(title)));
    }

    public static void handle(ServerPlayer sp, String action, String arg) {
        // arg is "pos|auto|stops|assignments". The -1 limit keeps trailing empty fields. A bad
        // position is ignored without a message.
        String[] parts = arg.split("\\|", -1);
        long pos;
        try { pos = Long.parseLong(parts[0]); } catch (NumberFormatException e) { return; }
        NationData d = NationData.get(sp.getServer());
        Nation n = d.ofPlayer(sp.getUUID());
        // The quay is looked up only among the player's own nation machines, so another nation's
        // quay, or a machine that is not a warehouse, is refused.
        Machine quay = n == null ? null : n.machines.get(pos);
        if (quay == null || !quay.type.isWarehouse()) {
            sp.sendSystemMessage(Msg.error("Ce quai n'appartient pas à votre nation.")); return;
        }
        // A squared distance over 100 means more than 10 blocks from the quay.
        if (sp.blockPosition().distSqr(BlockPos.of(pos)) > 100) {
            sp.sendSystemMessage(Msg.error("Vous êtes trop loin du quai.")); return;
        }
        switch (action) {
            case "fret_stock" -> openStock(sp, quay);
            case "fret_refresh" -> send(sp, quay, "", false);
            case "fret_auto" -> {
                // Auto departure stays on unless the second field is exactly "0", and a missing
                // field also means on.
                boolean auto = parts.length < 2 || !"0".equals(parts[1]);
                long now = System.currentTimeMillis();
                // An empty assignment means no order could be matched to stock, a client station
                // and a wagon at the quay.
                Map<UUID, List<Integer>> assign = FreightService.autoAssign(sp.serverLevel(), d, n, quay, now);
                if (assign.isEmpty()) {
                    send(sp, quay, "Aucune commande prête à charger (stock manquant, pas de gare chez le client ou pas de train à quai).", true);
                    return;
                }
                // Automatic mode passes no explicit stop list.
                String err = FreightService.validateTr(sp.serverLevel(), d, n, quay, assign, List.of(), auto, now);
                if (err == null) {
                    MachineBlockEntity.sync(sp.serverLevel(), BlockPos.of(pos));
                    send(sp, quay, Tr.f("%s commande(s) en cours de chargement : le %s partira tout seul une fois chargé.", assign.size(), FreightService.isShip(quay) ? "cargo" : "train"), false);
                } else send(sp, quay, err, true);
            }
            case "fret_valider" -> {
                boolean auto = parts.length < 2 || !"0".equals(parts[1]);
                List<UUID> stops = new ArrayList<>();
                if (parts.length > 2 && !parts[2].isEmpty())
                    for (String s : parts[2].split(",")) stops.add(UUID.fromString(s));
                Map<UUID, List<Integer>> assign = new LinkedHashMap<>();
                if (parts.length > 3 && !parts[3].isEmpty())
                    for (String e : parts[3].split(";")) {
                        String[] kv = e.split(":");
                        if (kv.length != 2) continue;
                        List<Integer> ws = new ArrayList<>();
                        for (String w : kv[1].split("\\.")) if (!w.isEmpty()) ws.add(Integer.parseInt(w));
                        assign.put(UUID.fromString(kv[0]), ws);
                    }
                String err = FreightService.validateTr(sp.serverLevel(), d, n, quay, assign, stops, auto, System.currentTimeMillis());
                if (err == null) {
                    MachineBlockEntity.sync(sp.serverLevel(), BlockPos.of(pos));
                    send(sp, quay, Tr.f("Chargement en cours : le %s partira tout seul une fois chargé. Suivez la tournée ici ou dans l'onglet Commerce.", FreightService.isShip(quay) ? "cargo" : "train"), false);
                } else send(sp, quay, err, true);
            }
            // Unknown actions are ignored without sending a reply.
            default -> {}
        }
    }
}
