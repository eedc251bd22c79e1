/*
 * Runs the nations' periodic work from the server's post-tick event, counting ticks in the shared
 * static counter. Every 10 ticks it flushes machine block entities. Every 200 ticks it records
 * when online players were last seen, then for each nation handles finished focuses, research and
 * Parliament votes, counts active members, settles money, bank deposits, gifts and salaries, marks
 * the data dirty and syncs machines. After that it strips freight tags from items whose run no
 * longer exists, advances freight and unloads commercial convoys. Players are told through notify,
 * which reaches only the online members of a nation.
 */
package fr.beltavan.territoires.event;

import fr.beltavan.territoires.commerce.CommerceService;
import fr.beltavan.territoires.commerce.Gifts;
import fr.beltavan.territoires.commerce.Money;
import fr.beltavan.territoires.commerce.Wallet;
import fr.beltavan.territoires.focus.FocusDef;
import fr.beltavan.territoires.focus.FocusEffect;
import fr.beltavan.territoires.focus.FocusRegistry;
import fr.beltavan.territoires.focus.FocusService;
import fr.beltavan.territoires.fret.FreightCargo;
import fr.beltavan.territoires.fret.FreightService;
import fr.beltavan.territoires.nation.Machine;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.nation.ParliamentService;
import fr.beltavan.territoires.registry.MachineBlockEntity;
import fr.beltavan.territoires.research.ResearchDef;
import fr.beltavan.territoires.research.ResearchRegistry;
import fr.beltavan.territoires.research.ResearchService;
import fr.beltavan.territoires.util.Msg;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Tick des nations toutes les 10 s : focus, recherches, Parlement, économie, salaires, fret et convois. */
public final class NationTicker {
    private NationTicker() {}

    /**
     * Counts post-ticks since the class was loaded and is never reset; both intervals are read
     * from it.
     */
    private static int ticks;

    public static void register(IEventBus bus) {
        bus.addListener(NationTicker::onTick);
    }

    private static void onTick(ServerTickEvent.Post e) {
        ticks++;
        // flush des machines, ~2x/s
        if (ticks % 10 == 0)
            MachineBlockEntity.flush(e.getServer());
        // 200 is a multiple of 10, so the machine flush also runs on the ticks that do the full
        // pass.
        if (ticks % 200 != 0) return;       // 10 s à 20 tps
        MinecraftServer server = e.getServer();
        NationData d = NationData.get(server);
        // Every service in this pass gets the same wall-clock time in milliseconds.
        long now = System.currentTimeMillis();

        // dernière présence des joueurs en ligne (pour les membres actifs)
        for (ServerPlayer p : server.getPlayerList().getPlayers())
            Wallet.seen(d, p.getUUID(), p.getGameProfile().getName(), now);

        // The loop runs over a copy, so changes the services make to the nation collection do not
        // affect this iteration.
        for (Nation n : new ArrayList<>(d.all())) {
            // focus terminé ?
            String before = n.officialName();
            FocusDef f = FocusService.checkCompletion(d, n, FocusRegistry.treeFor(n.countryId), now);
            if (f != null) {
                announceFocus(server, n, f);
                if (!before.equals(n.officialName())) announceRegime(server, before, n);
            }
            // recherches terminées
            for (ResearchDef t : ResearchService.tick(d, n,
                    ResearchRegistry.treeFor(n.countryId), now))
                announceResearch(server, n, t);
            // votes du Parlement arrivés à échéance
            for (String msg : ParliamentService.tick(d, n,
                    FocusRegistry.treeFor(n.countryId),
                    ResearchRegistry.treeFor(n.countryId), now))
                notify(server, n, Msg.info(msg));
            // membres actifs (connectés dans les 24 dernières heures)
            int active = 0;
            // 86400000 ms is 24 hours; a member never seen defaults to 0, so now - 0 is far above
            // the limit and they do not count as active.
            for (UUID u : n.members.keySet())
                if (now - d.lastSeen.getOrDefault(u, 0L) < 86400000L) active++;
            n.activeCitizens = active;
            // économie : recalcul puis règlement
            Money.recompute(n);
            // Settlement runs after recompute so that it uses the freshly recomputed figures.
            Money.settle(n, now);
            for (Machine bank
                    : Money.banks(n)) {
                // Only a positive deposit is announced, so empty banks send nothing.
                int dep = Money.deposit(n, bank, now);
                if (dep > 0) notify(server, n, Msg.ok("Banque nationale : "
                        + Money.fmt(dep)
                        + " déposés au trésor."));
            }
            // cadeaux entre nations à livrer
            for (String msg : Gifts.deliver(d, n))
                notify(server, n, Msg.ok(msg));
            // payday returns null when no salaries are paid on this pass.
            Wallet.Payday pay = Wallet.payday(d, n, now);
            if (pay != null) paySalaries(server, n, pay);
            // The saved data is marked dirty once for each nation after all of its changes.
            d.setDirty();
            for (Long pos : n.machines.keySet())
                MachineBlockEntity.sync(server, pos);
        }
        // purge les marchandises du fret dont le convoi n'existe plus
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Every slot of every online player's inventory is scanned, and an item from a
            // vanished run is replaced by its untagged copy.
            Inventory inv = p.getInventory();
            for (int i = 0; i < inv.getContainerSize(); i++) {
                ItemStack st = inv.getItem(i);
                UUID rid = FreightCargo.runOf(st);
                if (rid != null && FreightService.run(d, rid) == null)
                    inv.setItem(i, FreightCargo.untag(st));
            }
        }
        // fret : avancement et notifications des nations concernées
        for (FreightService.Note note : FreightService.tick(
                server.overworld(), d, now)) {
            // Notes for nations that no longer exist are dropped.
            Nation target = d.byId(note.nation());
            if (target != null) notify(server, target,
                    note.good() ? Msg.ok(note.text()) : Msg.error(note.text()));
        }
        // convois commerciaux arrivés à quai : décharge dans l'Entrepôt du destinataire
        for (CommerceService.Arrival a
                : CommerceService.tick(d, now)) {
            Nation to = d.byId(a.shipment().to);
            Nation from = d.byId(a.shipment().from);
            // An arrival with no receiving nation is ignored; a missing sender is shown as "?".
            if (to == null) continue;
            BlockPos where = BlockPos.of(a.shipment().toPos);
            // The location shows only the X and Z of the stored destination position.
            String loc = " (" + where.getX() + ", " + where.getZ() + ")";
            notify(server, to, a.complete()
                    ? Msg.ok("Convoi arrivé de " + (from == null ? "?" : from.officialName())
                            + " à l'Entrepôt" + loc + " : " + a.shipment().label + ".")
                    : Msg.error("Convoi à quai" + loc
                            + " : Entrepôt plein, videz-le pour décharger."));
        }
    }

    private static void paySalaries(MinecraftServer server, Nation n, Wallet.Payday pay) {
        // paid and amounts are read by the same index, so amounts.get(i) is the salary of
        // paid.get(i).
        for (int i = 0; i < pay.paid().size(); i++) {
            ServerPlayer p = server.getPlayerList().getPlayer(pay.paid().get(i));
            if (p != null) p.sendSystemMessage(Msg.ok("Salaire : " + pay.amounts().get(i)
                    + " pax versés sur votre compte (Distributeur)."));
        }
        // A single nation-wide warning gives the number of unpaid salaries.
        if (!pay.unpaid().isEmpty())
            notify(server, n, Msg.error("Trésor insuffisant : le surplus de "
                    + pay.unpaid().size() + " salaire(s) n'a pas été payé (seule l'aide de l'État a été versée)."));
    }

    public static void announceResearch(MinecraftServer server, Nation n, ResearchDef t) {
        MutableComponent m = Msg.ok("Recherche terminée : " + t.name()).copy();
        // Each effect goes on its own gray, indented bullet line.
        for (FocusEffect ef : t.effects())
            m.append(Component.literal("\n  • " + ef.describe()).withStyle(ChatFormatting.GRAY));
        notify(server, n, m);
    }

    /** Envoie un message à tous les membres en ligne de la nation. */
    public static void notify(MinecraftServer server, Nation n, Component m) {
        for (UUID id : n.members.keySet()) {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            if (p != null) p.sendSystemMessage(m);
        }
    }

    public static void announceFocus(MinecraftServer server, Nation n, FocusDef f) {
        // The message is built the same way as in announceResearch and goes to the online members,
        // as notify does.
        MutableComponent m = Msg.ok("Focus terminé : " + f.name()).copy();
        for (FocusEffect ef : f.effects())
            m.append(Component.literal("\n  • " + ef.describe()).withStyle(ChatFormatting.GRAY));
        for (UUID id : n.members.keySet()) {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            if (p != null) p.sendSystemMessage(m);
        }
    }

    public static void announceRegime(MinecraftServer server, String before, Nation n) {
        // The regime change goes to every player on the server, with the new name in the nation's
        // colour.
        server.getPlayerList().broadcastSystemMessage(
                Msg.info(before + " devient ").copy()
                        .append(Msg.colored(n.officialName(), n.color()))
                        .append(Component.literal(" !")),
                false);
    }
}
