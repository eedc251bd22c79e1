package fr.beltavan.territoires.event;

import fr.beltavan.territoires.Config;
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
import fr.beltavan.territoires.nation.NationColors;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.nation.ParliamentService;
import fr.beltavan.territoires.registry.MachineBlockEntity;
import fr.beltavan.territoires.research.ResearchDef;
import fr.beltavan.territoires.research.ResearchRegistry;
import fr.beltavan.territoires.research.ResearchService;
import fr.beltavan.territoires.util.Msg;
import fr.beltavan.territoires.util.Tr;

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

/** Every half second: flush machine buffers; every 10 s: the nations' periodic work. */
public final class NationTicker {
    private NationTicker() {}

    private static int ticks;

    public static void register(IEventBus bus) {
        bus.addListener(NationTicker::onTick);
    }

    private static void onTick(ServerTickEvent.Post e) {
        ticks++;
        // Every 10 ticks (0.5 s) machine buffers are flushed, even between the 10 s cycles.
        if (ticks % 10 == 0) MachineBlockEntity.flush(e.getServer());
        // 200 ticks is 10 s; everything below runs only on those ticks.
        if (ticks % 200 != 0) return; // the rest, every 10 s
        MinecraftServer server = e.getServer();
        NationData d = NationData.get(server);
        // Timings use wall-clock milliseconds, so a slow server does not stretch them.
        long now = System.currentTimeMillis();
        // Mark every online player as seen.
        for (ServerPlayer p : server.getPlayerList().getPlayers())
            Wallet.seen(d, p.getUUID(), p.getGameProfile().getName(), now);
        // Map colours follow ownership.
        NationColors.recompute(d);
        // Iterates a snapshot, so the loop is unaffected if the nation set changes during the
        // cycle.
        for (Nation n : new ArrayList<>(d.all())) {
            // Focus completion, announcing a regime change if the official name changed.
            String before = n.officialName();
            FocusDef f = FocusService.checkCompletion(d, n, FocusRegistry.treeFor(n.countryId), now);
            if (f != null) {
                announceFocus(server, n, f);
                // A rename is announced only when a focus completed this cycle.
                if (!before.equals(n.officialName())) announceRegime(server, before, n);
            }
            // Tech tree: announce finished research.
            for (ResearchDef t : ResearchService.tick(d, n,
                    ResearchRegistry.treeFor(n.countryId), now))
                announceResearch(server, n, t);
            // Parliament.
            for (String msg : ParliamentService.tick(d, n, FocusRegistry.treeFor(n.countryId),
                    ResearchRegistry.treeFor(n.countryId), now))
                notify(server, n, Msg.info(msg));
            // Active citizens: members seen within the last 24 h.
            int active = 0;
            for (UUID u : n.members.keySet())
                if (now - d.lastSeen.getOrDefault(u, 0L) < 24L * 3600000L) active++;
            n.activeCitizens = active;
            // Books recount every cycle, then the national banks deposit into the treasury.
            Money.recompute(n);
            Money.settle(n, now);
            for (Machine bank : Money.banks(n)) {
                int dep = Money.deposit(n, bank, now);
                if (dep > 0)
                    notify(server, n, Msg.ok(Tr.f("Banque nationale : %s déposés au trésor.",
                            Money.fmt(dep))));
            }
            // Deliver due gifts.
            for (String msg : Gifts.deliver(d, n)) notify(server, n, Msg.ok(msg));
            // Paydays.
            Wallet.Payday pay = Wallet.payday(d, n, now);
            if (pay != null) paySalaries(server, n, pay);
            // Marked dirty for every nation each cycle, whether or not anything changed.
            d.setDirty();
            // Sync the nation's machines.
            for (Long pos : n.machines.keySet()) MachineBlockEntity.sync(server, pos);
        }
        // Cargo guard: a container whose run no longer exists reverts to plain content here.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            Inventory inv = p.getInventory();
            // Every top-level inventory slot is checked; stacks inside containers are not.
            for (int i = 0; i < inv.getContainerSize(); i++) {
                ItemStack st = inv.getItem(i);
                UUID rid = FreightCargo.runOf(st);
                if (rid != null && FreightService.run(d, rid) == null)
                    inv.setItem(i, FreightCargo.untag(st));
            }
        }

        // Freight: pass the runs' notes on to their nations.
        FreightService.send(server, d, FreightService.tick(server.overworld(), d, now));

        // Trade: announce arrived shipments to the buyer.
        for (CommerceService.Arrival a : CommerceService.tick(d, now)) {
            Nation to = d.byId(a.shipment().to);
            Nation from = d.byId(a.shipment().from);
            // Arrivals for a nation that no longer exists are dropped without notice; a missing
            // sender shows as "?".
            if (to == null) continue;
            BlockPos p = BlockPos.of(a.shipment().toPos);
            String where = " (" + p.getX() + ", " + p.getZ() + ")";
            notify(server, to, a.complete()
                    ? Msg.ok(Tr.f("Convoi arrivé de %s à l'Entrepôt%s : %s.",
                            from == null ? "?" : from.officialName(), where, a.shipment().label))
                    : Msg.error(Tr.f("Convoi à quai%s : Entrepôt plein, videz-le pour décharger.", where)));
        }
    }

    /** Tell each paid earner their salary, and the nation about unpaid salaries. */
    private static void paySalaries(MinecraftServer server, Nation n, Wallet.Payday pay) {
        // paid and amounts are parallel lists: amounts().get(i) belongs to paid().get(i).
        for (int i = 0; i < pay.paid().size(); i++) {
            // Offline earners get no message.
            ServerPlayer p = server.getPlayerList().getPlayer(pay.paid().get(i));
            if (p != null) p.sendSystemMessage(Msg.ok(Tr.f(
                    "Salaire : %s pax versés sur votre compte (Distributeur).", pay.amounts().get(i))));
        }
        if (!pay.unpaid().isEmpty()) notify(server, n, Msg.error(Tr.f(
                "Trésor insuffisant : le surplus de %s salaire(s) n'a pas été payé "
                + "(seule l'aide de l'État a été versée).", pay.unpaid().size())));
    }

    /** Completion announcement: online members get the effect summary. */
    public static void announceResearch(MinecraftServer server, Nation n, ResearchDef t) {
        MutableComponent m = Msg.ok(Tr.f("Recherche terminée : %s", t.name())).copy();
        for (FocusEffect ef : t.effects())
            m.append(Tr.c("\n  • " + ef.describe()).withStyle(ChatFormatting.GRAY));
        notify(server, n, m);
        // Pioneer: broadcast when this nation was first and finished within the last 10 minutes.
        NationData d = NationData.get(server);
        // Both must hold: this nation is the recorded pioneer, and it finished under 10 minutes
        // (600,000 ms) ago. No recorded finish time counts as 0 and fails.
        if (n.id.equals(d.pioneers.get(t.id()))
                && n.researchDoneAt.getOrDefault(t.id(), 0L) > System.currentTimeMillis() - 600_000L)
            server.getPlayerList().broadcastSystemMessage(Msg.ok(Tr.f(
                    "%s est la première nation à maîtriser « %s » : prime du pionnier de %s et %s PP.",
                    n.officialName(), t.name(), Money.fmt(ResearchService.pioneerPax(t.gen())),
                    Config.get(Config.PIONEER_PP) * t.gen())), false);
    }

    /** A notice to every online member of the nation. */
    public static void notify(MinecraftServer server, Nation n, Component m) {
        // Offline members do not receive the notice later.
        for (UUID id : n.members.keySet()) {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            if (p != null) p.sendSystemMessage(m);
        }
    }

    /** Completion announcement: online members get the effect summary. */
    public static void announceFocus(MinecraftServer server, Nation n, FocusDef f) {
        MutableComponent m = Msg.ok(Tr.f("Focus terminé : %s", f.name())).copy();
        for (FocusEffect ef : f.effects())
            m.append(Tr.c("\n  • " + ef.describe()).withStyle(ChatFormatting.GRAY));
        for (UUID id : n.members.keySet()) {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            if (p != null) p.sendSystemMessage(m);
        }
    }

    /** Server-wide notice of a state renaming, the new name tinted in the nation colour. */
    public static void announceRegime(MinecraftServer server, String before, Nation n) {
        // false sends the broadcast to chat, not the action bar.
        server.getPlayerList().broadcastSystemMessage(Msg.info(Tr.f("%s devient ", before)).copy()
                .append(Msg.colored(n.officialName(), n.color())).append(Tr.c(" !")), false);
    }
}
