/*
 * Serves the cash-machine block on the server: open shows the screen, and handle runs one action,
 * then sends the screen back with a result message. handle reads an argument of the form
 * "pos|amount|recipient". It checks that the player is within reach of a real Distributeur block,
 * then withdraws, deposits or transfers through Wallet on the shared NationData. It always marks
 * that data dirty before calling send. send rebuilds the whole view (balance, cash carried, nation
 * pay details, transfer suggestions) for clients that have the payload channel.
 */
package fr.beltavan.territoires.machine;

import fr.beltavan.territoires.commerce.Money;
import fr.beltavan.territoires.commerce.Wallet;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.network.AtmViewPayload;
import fr.beltavan.territoires.registry.DistributeurBlock;
import fr.beltavan.territoires.registry.PorteMonnaieItem;
import fr.beltavan.territoires.util.Msg;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Opérations du Distributeur : consultation, retrait (emporté dans le
 * porte-monnaie), dépôt (depuis l'inventaire) et virement. Proximité stricte ;
 * nécessite le client modé.
 */
public final class AtmService {
    private AtmService() {}

    public static void open(ServerPlayer sp, BlockPos pos) { send(sp, pos.asLong(), true, "", false); }

    public static void handle(ServerPlayer sp, String action, String arg) {
        // A limit of 3 keeps any further '|' inside the recipient, so "123|50|A|B" gives the
        // recipient "A|B".
        String[] a = arg.split("\\|", 3);
        long packed;
        try { packed = Long.parseLong(a[0]); } catch (NumberFormatException e) { return; }
        BlockPos pos = BlockPos.of(packed);
        // A squared distance of 64 allows 8 blocks from the player's block position.
        if (sp.blockPosition().distSqr(pos) > 64
                || !(sp.level().getBlockState(pos).getBlock() instanceof DistributeurBlock)) {
            sp.sendSystemMessage(Msg.error("Approchez-vous d'un Distributeur.")); return;
        }
        NationData data = NationData.get(sp.getServer());
        long now = System.currentTimeMillis();
        UUID id = sp.getUUID();
        Wallet.seen(data, id, sp.getGameProfile().getName(), now);
        // A missing amount stays 0 and unparsable text becomes -1, so the withdraw check below
        // rejects both.
        int amt = 0;
        if (a.length > 1) {
            try { amt = Integer.parseInt(a[1].trim()); } catch (NumberFormatException ignored) { amt = -1; }
        }
        String msg = ""; boolean err = false;
        switch (action) {
            case "atm_withdraw" -> {
                // break here leaves the switch, so data is still marked dirty and the view is
                // still resent with the error.
                if (amt <= 0) { msg = "Montant invalide."; err = true; break; }
                List<ItemStack> notes = Wallet.withdraw(data, id, amt);
                if (notes == null) { msg = "Solde insuffisant : "
                        + Money.fmt(Wallet.balance(data, id)) + "."; err = true; break; }
                ItemStack pk = PorteMonnaieItem.find(sp);
                if (!pk.isEmpty()) {
                    // migrate runs before add, so the purse is updated before notes go into it.
                    PorteMonnaieItem.migrate(pk);
                    List<ItemStack> reste = PorteMonnaieItem.add(pk, notes);
                    // Notes the purse cannot hold go to the inventory, and anything the inventory
                    // refuses is dropped, so no withdrawn note is lost.
                    for (ItemStack r : reste) if (!sp.getInventory().add(r)) sp.drop(r, false);
                    msg = Money.fmt(amt) + " retirés dans votre porte-monnaie"
                            + (reste.isEmpty() ? "." : " (le surplus est dans votre inventaire).");
                } else {
                    for (ItemStack n : notes) if (!sp.getInventory().add(n)) sp.drop(n, false);
                    msg = Money.fmt(amt) + " retirés en billets.";
                }
            }
            case "atm_deposit" -> {
                // r[0] is the amount deposited and r[1] the income tax taken, both used in the
                // message.
                double[] r = Wallet.depositNotes(data, id, sp.getInventory(), now);
                if (r[0] <= 0) { msg = "Vous n'avez aucun billet sur vous."; err = true; break; }
                msg = Money.fmt(r[0]) + " déposés"
                        + (r[1] > 0 ? " (impôt sur le revenu : " + Money.fmt(r[1]) + ")." : ".");
            }
            case "atm_transfer" -> {
                String dest = a.length > 2 ? a[2] : "";
                String out = Wallet.transfer(data, id, dest, amt, now);
                // A leading "!" marks a failure: err is set by the assignment and the marker is
                // stripped for display.
                if (err = out.startsWith("!")) msg = out.substring(1); else {
                    msg = out;
                    // The recipient is looked up again only to notify: an online player directly,
                    // or else every online member of the receiving nation.
                    Wallet.Recipient r = Wallet.find(data, dest);
                    if (r != null && r.player() != null) {
                        ServerPlayer dst = sp.getServer().getPlayerList().getPlayer(r.player());
                        if (dst != null) dst.sendSystemMessage(Msg.ok(sp.getGameProfile().getName()
                                + " vous a viré " + Money.fmt(amt) + "."));
                    } else if (r != null && r.nation() != null) {
                        for (var e : r.nation().members.entrySet()) {
                            ServerPlayer dst = sp.getServer().getPlayerList().getPlayer(e.getKey());
                            if (dst != null) dst.sendSystemMessage(Msg.info(sp.getGameProfile().getName()
                                    + " a versé " + Money.fmt(amt) + " au trésor."));
                        }
                    }
                }
            }
            // Unknown actions do nothing, but the code still falls through to saving and resending
            // the view.
            default -> { }
        }
        data.setDirty();
        send(sp, packed, false, msg, err);
    }

    static void send(ServerPlayer sp, long packed, boolean open, String msg, boolean err) {
        // Without the payload channel the client cannot draw the screen, so only a chat error is
        // sent.
        if (!sp.connection.hasChannel(AtmViewPayload.TYPE)) {
            sp.sendSystemMessage(Msg.error("Le Distributeur nécessite le mod Pax Imperia Territoires côté client.")); return;
        }
        NationData data = NationData.get(sp.getServer());
        long now = System.currentTimeMillis();
        UUID id = sp.getUUID();
        Wallet.seen(data, id, sp.getGameProfile().getName(), now);
        var nation = data.ofPlayer(id);
        int held = 0;
        // Sums the note value of every inventory slot; slots without notes presumably add 0.
        for (int i = 0; i < sp.getInventory().getContainerSize(); i++)
            held += Money.noteValue(sp.getInventory().getItem(i));
        // The insertion-ordered set removes duplicates and keeps nation members first, then online
        // players, then the nation's short name.
        Set<String> sugg = new LinkedHashSet<>();
        if (nation != null) for (var e : nation.members.entrySet())
            if (!e.getKey().equals(id)) sugg.add(e.getValue());
        for (ServerPlayer op : sp.getServer().getPlayerList().getPlayers())
            if (!op.getUUID().equals(id)) sugg.add(op.getGameProfile().getName());
        if (nation != null) sugg.add(nation.shortName());
        List<String> sg = new ArrayList<>(sugg);
        // At most 24 names are kept, so with many players the nation's short name can be cut off.
        if (sg.size() > 24) sg = sg.subList(0, 24);
        // Milliseconds until the next payday, clamped at 0; 0 also means no nation or no payday
        // yet. Example: lastPayday 1000, period 600000, now 300000 gives 301000.
        long next = nation == null || nation.lastPayday == 0 ? 0 :
                Math.max(0, nation.lastPayday + Wallet.period() - now);
        PacketDistributor.sendToPlayer(sp, new AtmViewPayload(packed, open, msg, err,
                Wallet.balance(data, id), held,
                nation == null ? "" : nation.officialName(),
                nation == null ? 0 : nation.incomeTax,
                nation == null ? 0 : Wallet.salaryOf(nation, id),
                nation == null ? "" : Wallet.roleLabel(nation, id),
                nation == null ? 0 : Wallet.citizenWage(nation),
                next, sg));
    }
}
