/*
 * Builds the freight quay panel for a player and carries out the actions sent back from it. send
 * collects the quay's owning nation, the fill of its commerce group, the wagons standing at the
 * quay, the nation's pending orders with any blocking problem, and the runs that belong to or are
 * bound for that nation, then sends them all in one FreightViewPayload. If the client lacks that
 * payload channel, the quay's inventory opens as a chest instead. handle decodes a pipe-separated
 * argument, checks ownership and distance, and dispatches to stock, refresh, automatic assignment
 * or manual validation; each path except stock ends in a fresh send with a status message. row and
 * rowFor turn a FreightRun's phase and timestamps into long and short status text.
 */
package fr.beltavan.territoires.fret;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.commerce.CommerceService;
import fr.beltavan.territoires.nation.Machine;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.network.FreightViewPayload;
import fr.beltavan.territoires.registry.MachineBlockEntity;
import fr.beltavan.territoires.util.Fmt;
import fr.beltavan.territoires.util.Msg;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.ChestMenu;
import net.neoforged.neoforge.network.PacketDistributor;

/** Écran du quai de fret : composer la rame depuis les commandes. */
public final class FreightView {

    /**
     * Static-only holder with no instance state.
     */
    private FreightView() {}

    /**
     * First opening of the panel: no status message and no error flag.
     */
    public static void open(ServerPlayer sp, Machine quay) {
        send(sp, quay, "", false);
    }

    /** Envoie le panneau du quai ; sans le canal côté client, ouvre le stock du quai à la place. */
    public static void send(ServerPlayer sp, Machine quay, String message, boolean error) {
        // A client without the payload channel cannot draw the panel, so it gets the plain
        // inventory and the rest is skipped.
        if (!sp.connection.hasChannel(FreightViewPayload.TYPE)) {
            openStock(sp, quay);
            return;
        }
        NationData d = NationData.get(sp.getServer());
        Nation n = d.machineOwner(quay.pos);
        // A quay with no owning nation gets no reply at all, not even the inventory fallback.
        if (n == null) return;
        // One timestamp serves both the load checks and the run rows, so every row in a packet is
        // computed against the same instant.
        long now = System.currentTimeMillis();
        boolean ship = FreightService.isShip(quay);
        fr.beltavan.territoires.fret.FreightCarrier carrier = FreightService.carrier(ship);
        List<Machine> group = CommerceService.group(n, quay);
        // The two values are sent as fill[0] and fill[1]; the group's size minus one is sent next
        // to them.
        int[] fill = CommerceService.groupFill(group);

        // Rame déjà partie de ce quai : aucun wagon à quai si le transporteur ne signale pas les arrivées.
        boolean busy = false;
        // With a carrier that does not report arrivals, any run whose home is this quay marks the
        // quay busy, and the wagon list is then sent empty.
        for (FreightRun r : d.runs()) if (r.home == quay.pos && !carrier.reportsArrivals()) busy = true;
        List<Integer> wagons = busy ? List.of()
                : carrier.wagonsAtQuay(sp.serverLevel(), BlockPos.of(quay.pos));

        List<FreightViewPayload.OrderRow> orders = new ArrayList<>();
        // Orders whose client nation no longer resolves are dropped from the list.
        for (FreightOrder o : FreightService.pending(d, n)) {
            Nation client = d.byId(o.to);
            if (client == null) continue;
            Machine dst = FreightService.destinationFor(client, quay);
            String problem = "";
            // A missing destination takes priority; the stock and quota check runs only when there
            // is a destination and the order has an empty preset.
            if (dst == null) problem = client.shortName() + " n'a pas "
                    + (ship ? "de port" : "de gare de fret");
            else if (o.preset.isEmpty()) {
                String e = CommerceService.checkLoad(n, group, o.item, o.qty, now, o.quotaFree);
                if (e != null) problem = e;
            }
            // Without a destination, the row carries the coordinates of BlockPos.ZERO; the ready
            // flag is simply whether problem stayed empty.
            BlockPos dp = dst == null ? BlockPos.ZERO : BlockPos.of(dst.pos);
            orders.add(new FreightViewPayload.OrderRow(o.id.toString(), o.label, client.id.toString(),
                    client.officialName(), client.color(), client.flagKey(), o.item, o.total(),
                    FreightService.stacks(o), problem.isEmpty(), problem, dp.getX(), dp.getZ()));
        }

        List<FreightViewPayload.RunRow> runs = new ArrayList<>();
        for (FreightRun r : d.runs()) {
            boolean mine = r.nation.equals(n.id);
            // A foreign run is shown only when at least one of its wagons is destined for the
            // viewing nation.
            boolean incoming = !mine && r.wagons.stream().anyMatch(w -> w.dest.equals(n.id));
            if (!(mine || incoming)) continue;
            runs.add(row(d, r, mine, n, now));
        }

        BlockPos hp = BlockPos.of(quay.pos);
        String title = (ship ? "Quai portuaire" : "Quai de fret") + " (" + hp.getX() + ", " + hp.getZ() + ")";
        // A single packet carries everything; the stop limit and dwell minutes are read from
        // Config on every send.
        PacketDistributor.sendToPlayer(sp, new FreightViewPayload(quay.pos, ship, title, carrier.name(),
                carrier.canDrive(), fill[0], fill[1], group.size() - 1, wagons, orders, runs, hp.getX(), hp.getZ(),
                Config.get(Config.STOPS_MAX), Config.get(Config.DWELL_MINUTES), busy,
                message, error), new CustomPacketPayload[0]);
    }

    /** Nation propriétaire et coordonnées d'une position. */
    private static String nameAt(fr.beltavan.territoires.nation.NationData d, long pos) {
        // Only X and Z are shown; an unowned position prints "?".
        Nation o = d.machineOwner(pos);
        BlockPos p = BlockPos.of(pos);
        return (o == null ? "?" : o.shortName()) + " (" + p.getX() + ", " + p.getZ() + ")";
    }

    /** Ligne d'une rame pour le panneau. */
    static FreightViewPayload.RunRow row(fr.beltavan.territoires.nation.NationData d,
                                         fr.beltavan.territoires.fret.FreightRun r, boolean mine,
                                         fr.beltavan.territoires.nation.Nation viewer, long now) {
        Nation from = d.byId(r.nation);
        // One short name per stop, in stop order, with "?" for unowned stops; only the sender's
        // own title lists them.
        List<String> dests = new ArrayList<>();
        for (long s : r.stops) {
            Nation o = d.machineOwner(s);
            dests.add(o == null ? "?" : o.shortName());
        }
        String vehicle = r.ship ? "Cargo" : "Train";
        String title = mine ? vehicle + " → " + String.join(", ", dests)
                : vehicle + " de " + (from == null ? "?" : from.shortName());
        // A lost run skips the phase logic entirely: full bar, not at quay, with the loss reason
        // and position.
        if (r.lostAt > 0) {
            BlockPos lp = BlockPos.of(r.lostPos);
            return new FreightViewPayload.RunRow(title,
                    "⚠ " + r.lostReason + " (" + lp.getX() + ", " + lp.getZ() + ") · cargaison perdue",
                    1.0, false);
        }
        double prog;
        String detail;
        switch (r.phase) {
            case CHARGEMENT -> {
                // Elapsed fraction of the leg; Math.max(1, …) avoids division by zero when the leg
                // has no length. For example, legStart 0, legEnd 60000 and now 15000 give 0.25,
                // shown as 25 %; the raw value is clamped only at the return.
                prog = (double) (now - r.legStart) / Math.max(1, r.legEnd - r.legStart);
                detail = "Chargement au quai · " + (int) Math.round(Math.min(1, prog) * 100) + " %"
                        + " · départ dans " + Fmt.duration(Math.max(0, r.legEnd - now));
            }
            case ROUTE -> {
                detail = "En route vers " + nameAt(d, r.currentStop())
                        + " · arrivée dans " + Fmt.duration(Math.max(0, r.legEnd - now));
                prog = (double) (now - r.legStart) / Math.max(1, r.legEnd - r.legStart);
            }
            case QUAI -> {
                // Integer percent: 3 of 8 moved gives 300 / 8 = 37 %, and a stop with nothing to
                // move counts as 100 %.
                int pct = r.stopTotal == 0 ? 100 : 100 * r.stopMoved / r.stopTotal;
                detail = "À quai à " + nameAt(d, r.currentStop()) + " · déchargé " + pct + " %"
                        + " · départ dans " + Fmt.duration(
                        Math.max(0, r.dwellStart + fr.beltavan.territoires.fret.FreightService.dwellMs() - now));
                prog = pct / 100.0;
            }
            case RETOUR -> {
                detail = "Retour à la gare mère · "
                        + Fmt.duration(Math.max(0, r.legEnd - now));
                prog = (double) (now - r.legStart) / Math.max(1, r.legEnd - r.legStart);
            }
            // Any other phase is treated as home and finished, with a full bar.
            default -> {
                detail = "Rentré : déchargement à la gare mère";
                prog = 1;
            }
        }
        // The stop number is capped at the stop count, so a stopIdx past the last stop still
        // reads, for example, "2/2".
        title += " · arrêt " + Math.min(r.stopIdx + 1, r.stops.size()) + "/" + r.stops.size();
        // Progress is clamped to [0, 1]; the final flag is true only in the QUAI phase.
        return new FreightViewPayload.RunRow(title, detail, Math.max(0, Math.min(1, prog)),
                r.phase == fr.beltavan.territoires.fret.FreightRun.Phase.QUAI);
    }

    /** Version texte courte de l'état d'une rame. */
    public static String rowFor(fr.beltavan.territoires.nation.NationData d,
                                fr.beltavan.territoires.fret.FreightRun r, long now) {
        // Same loss text as row, minus the title.
        if (r.lostAt > 0) {
            BlockPos lp = BlockPos.of(r.lostPos);
            return "⚠ " + r.lostReason + " (" + lp.getX() + ", " + lp.getZ() + ") · cargaison perdue";
        }
        String s;
        switch (r.phase) {
            case CHARGEMENT -> s = "chargement · " + (int) Math.round(100
                    * Math.min(1, (double) (now - r.legStart) / Math.max(1, r.legEnd - r.legStart))) + " %";
            // While travelling, only the remaining time is returned, with no label.
            case ROUTE -> s = Fmt.duration(Math.max(0, r.legEnd - now));
            case QUAI -> s = "à quai · " + (r.stopTotal == 0 ? 100 : 100 * r.stopMoved / r.stopTotal) + " %";
            case RETOUR -> s = "retour · " + Fmt.duration(Math.max(0, r.legEnd - now));
            default -> s = "rentré";
        }
        return s;
    }

    /** Ouvre le stock du quai dans un coffre de six rangées. */
    public static void openStock(ServerPlayer sp, Machine m) {
        // Port, container and depot get their own titles; every other machine type is labelled as
        // a station warehouse.
        String title = switch (m.type) {
            case PORT -> "Entrepôt portuaire";
            case CONTENEUR -> "Conteneur";
            case DEPOT -> "Entrepôt national · stock pour le Marché mondial";
            default -> "Entrepôt de gare";
        };
        // The menu works directly on the machine's own inventory, shown as six rows of nine slots.
        sp.openMenu(new SimpleMenuProvider((id, inv, p) -> ChestMenu.sixRows(id, inv, m.inventory),
                Component.literal(title)));
    }

    public static void handle(ServerPlayer sp, String action, String arg) {
        // The limit of -1 keeps trailing empty fields, so "123|1||" yields four parts; parts[0] is
        // always present.
        String[] parts = arg.split("\\|", -1);
        long pos;
        // A non-numeric position ends the request silently.
        try { pos = Long.parseLong(parts[0]); } catch (NumberFormatException e) { return; }
        var d = fr.beltavan.territoires.nation.NationData.get(sp.getServer());
        fr.beltavan.territoires.nation.Nation n = d.ofPlayer(sp.getUUID());
        // The quay is looked up only among the player's own nation's machines, so another nation's
        // quay and a non-warehouse machine get the same refusal.
        fr.beltavan.territoires.nation.Machine quay = n == null ? null : n.machines.get(pos);
        if (quay == null || !quay.type.isWarehouse()) {
            sp.sendSystemMessage(Msg.error("Ce quai n'appartient pas à votre nation."));
            return;
        }
        // A squared distance over 100 means more than 10 blocks from the quay.
        if (sp.blockPosition().distSqr(BlockPos.of(pos)) > 100) {
            sp.sendSystemMessage(Msg.error("Vous êtes trop loin du quai."));
            return;
        }
        // An unrecognised action does nothing after the checks.
        switch (action) {
            case "fret_stock" -> openStock(sp, quay);
            case "fret_refresh" -> send(sp, quay, "", false);
            case "fret_auto" -> {
                // Auto is on unless the second field is exactly "0"; a missing field also counts
                // as on.
                boolean auto = parts.length < 2 || !"0".equals(parts[1]);
                long now = System.currentTimeMillis();
                // The map links each order id to its wagon indices; an empty map means nothing
                // could be matched.
                Map<UUID, List<Integer>> assign = fr.beltavan.territoires.fret.FreightService
                        .autoAssign(sp.serverLevel(), d, n, quay, now);
                if (assign.isEmpty()) {
                    send(sp, quay, "Aucune commande prête à charger (stock manquant, pas de gare chez le client"
                            + " ou pas de train à quai).", true);
                    return;
                }
                // Automatic mode passes no explicit stops; a null result means the loading was
                // accepted.
                String err = fr.beltavan.territoires.fret.FreightService.validate(sp.serverLevel(), d, n, quay,
                        assign, List.of(), auto, now);
                if (err == null) {
                    // The block entity is synced only after a successful validation.
                    MachineBlockEntity
                            .sync(sp.serverLevel(), BlockPos.of(pos));
                    send(sp, quay, assign.size() + " commande(s) en cours de chargement : le "
                            + (fr.beltavan.territoires.fret.FreightService.isShip(quay) ? "cargo" : "train")
                            + " partira tout seul une fois chargé.", false);
                } else send(sp, quay, err, true);
            }
            case "fret_valider" -> {
                boolean auto = parts.length < 2 || !"0".equals(parts[1]);
                List<UUID> stops = new ArrayList<>();
                // Stops arrive as comma-separated nation UUIDs in the client's chosen order.
                if (parts.length > 2 && !parts[2].isEmpty())
                    for (String s : parts[2].split(",")) stops.add(UUID.fromString(s));
                Map<UUID, List<Integer>> assign = new LinkedHashMap<>();
                // The fourth field reads as "orderId:1.2;orderId2:4". An entry without exactly one
                // colon is skipped, empty wagon numbers are ignored, and the LinkedHashMap keeps
                // orders in the order received.
                if (parts.length > 3 && !parts[3].isEmpty())
                    for (String e : parts[3].split(";")) {
                        String[] kv = e.split(":");
                        if (kv.length != 2) continue;
                        List<Integer> ws = new ArrayList<>();
                        for (String w : kv[1].split("\\.")) if (!w.isEmpty()) ws.add(Integer.parseInt(w));
                        assign.put(UUID.fromString(kv[0]), ws);
                    }
                String err = fr.beltavan.territoires.fret.FreightService.validate(sp.serverLevel(), d, n, quay,
                        assign, stops, auto, System.currentTimeMillis());
                if (err == null) {
                    MachineBlockEntity
                            .sync(sp.serverLevel(), BlockPos.of(pos));
                    send(sp, quay, "Chargement en cours : le "
                            + (fr.beltavan.territoires.fret.FreightService.isShip(quay) ? "cargo" : "train")
                            + " partira tout seul une fois chargé. Suivez la tournée ici ou dans l'onglet Commerce.",
                            false);
                }
                else send(sp, quay, err, true);
            }
        }
    }
}
