/*
 * Runs the server side of the cash machine block. open pushes the first view; handle parses a
 * client action, checks the player stands near a DistributeurBlock, then applies a withdrawal,
 * deposit or transfer against Wallet state held in NationData. Once that check passes, handle
 * marks the data dirty and calls send with the outcome message, so the screen refreshes after
 * every action, failed ones included. send rebuilds the whole AtmViewPayload from current data
 * each time.
 */
package fr.beltavan.territoires.machine;

import fr.beltavan.territoires.commerce.Money;
import fr.beltavan.territoires.commerce.Wallet;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.network.AtmViewPayload;
import fr.beltavan.territoires.registry.DistributeurBlock;
import fr.beltavan.territoires.registry.PorteMonnaieItem;
import fr.beltavan.territoires.util.Msg;
import fr.beltavan.territoires.util.Tr;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/** Distributeur : retraits, dépôts et virements depuis le bloc. Le client ne
 *  fait qu'afficher l'écran et renvoyer les choix ; tout est traité ici, via {@link Wallet}. */
public final class AtmService {
    private AtmService() {}

    /** Ouvre le distributeur pour {@code sp} à {@code pos}. */
    public static void open(ServerPlayer sp, net.minecraft.core.BlockPos pos) {
        // The block position travels packed into a long; open is true, with an empty message and
        // no error flag.
        send(sp, pos.asLong(), true, "", false);
    }

    /** Traite un clic client : {@code arg} est {@code pos|montant} ou {@code pos|montant|destinataire}. */
    public static void handle(ServerPlayer sp, String action, String arg) {
        // A limit of 3 keeps a recipient containing '|' whole: "123|50|a|b" gives parts[2] =
        // "a|b".
        String[] parts = arg.split("\\|", 3);
        long pos;
        // An unparsable position is dropped with no reply to the client.
        try { pos = Long.parseLong(parts[0]); }
        catch (NumberFormatException e) { return; }
        BlockPos bp = BlockPos.of(pos);
        // distSqr compares squared distance, so 64 means more than 8 blocks away; the block at
        // that position must also still be a DistributeurBlock.
        if (sp.blockPosition().distSqr(bp) > 64
                || !(sp.level().getBlockState(bp).getBlock() instanceof DistributeurBlock)) {
            sp.sendSystemMessage(Msg.error("Approchez-vous d'un Distributeur."));
            return;
        }
        NationData d = NationData.get(sp.getServer());
        long now = System.currentTimeMillis();
        UUID me = sp.getUUID();
        Wallet.seen(d, me, sp.getGameProfile().getName(), now);

        int amount = 0;
        // amount stays 0 when no amount field is present and becomes -1 when it is not an integer,
        // e.g. "12|abc" gives -1; withdrawal rejects both, while a transfer passes the value on to
        // Wallet.transfer unchanged.
        if (parts.length > 1) { try { amount = Integer.parseInt(parts[1].trim()); } catch (NumberFormatException ignored) { amount = -1; } }

        String msg = "";
        boolean err = false;
        switch (action) {
            case "atm_withdraw" -> {
                if (amount <= 0) { msg = "Montant invalide."; err = true; break; }
                var notes = Wallet.withdraw(d, me, amount);
                // A null result is reported as an insufficient balance, showing the current
                // balance.
                if (notes == null) { msg = Tr.f("Solde insuffisant : %s.", Money.fmt(Wallet.balance(d, me))); err = true; break; }
                // Place la somme dans le porte-monnaie s'il y en a un, sinon en billets.
                ItemStack wallet = PorteMonnaieItem.find(sp);
                if (!wallet.isEmpty()) {
                    PorteMonnaieItem.migrate(wallet);
                    // rest holds the stacks the purse could not take; each goes to the inventory
                    // or, if that is full, is dropped at the player's feet.
                    var rest = PorteMonnaieItem.add(wallet, notes);
                    for (var st : rest) if (!sp.getInventory().add(st)) sp.drop(st, false);
                    msg = Tr.f("%s retirés dans votre porte-monnaie%s", Money.fmt(amount),
                            rest.isEmpty() ? "." : " (le surplus est dans votre inventaire).");
                } else {
                    for (var st : notes) if (!sp.getInventory().add(st)) sp.drop(st, false);
                    msg = Tr.f("%s retirés en billets.", Money.fmt(amount));
                }
            }
            case "atm_deposit" -> {
                double[] r = Wallet.depositNotes(d, me, sp.getInventory(), now);
                // r[0] is the deposited amount and r[1] the income tax shown in the message;
                // nothing deposited counts as carrying no notes.
                if (r[0] <= 0) { msg = "Vous n'avez aucun billet sur vous."; err = true; break; }
                msg = Tr.f("%s déposés%s", Money.fmt(r[0]),
                        r[1] > 0 ? Tr.f(" (impôt sur le revenu : %s).", Money.fmt(r[1])) : ".");
            }
            case "atm_transfer" -> {
                String to = parts.length > 2 ? parts[2] : "";
                String r = Wallet.transfer(d, me, to, amount, now);
                // Wallet.transfer marks a failure with a leading '!', which is stripped before
                // display.
                err = r.startsWith("!");
                msg = err ? r.substring(1) : r;
                if (!err) {
                    // After success a player recipient is notified only if online; a nation
                    // recipient notifies each of its online members.
                    Wallet.Recipient rc = Wallet.find(d, to);
                    if (rc != null && rc.player() != null) {
                        ServerPlayer p = sp.getServer().getPlayerList().getPlayer(rc.player());
                        if (p != null) p.sendSystemMessage(Msg.ok(Tr.f("%s vous a viré %s.", sp.getGameProfile().getName(), Money.fmt(amount))));
                    } else if (rc != null && rc.nation() != null) {
                        for (UUID u : rc.nation().members.keySet()) {
                            ServerPlayer p = sp.getServer().getPlayerList().getPlayer(u);
                            if (p != null) p.sendSystemMessage(Msg.info(Tr.f("%s a versé %s au trésor.", sp.getGameProfile().getName(), Money.fmt(amount))));
                        }
                    }
                }
            }
            default -> { }
        }
        // Marked dirty even when the action failed or was unknown.
        d.setDirty();
        send(sp, pos, false, msg, err);
    }

    static void send(ServerPlayer sp, long pos, boolean open, String msg, boolean err) {
        // Without the client channel the player only gets a chat error and no screen.
        if (!sp.connection.hasChannel(AtmViewPayload.TYPE)) {
            sp.sendSystemMessage(Msg.error("Le Distributeur nécessite le mod Pax Imperia Territoires côté client."));
            return;
        }
        NationData d = NationData.get(sp.getServer());
        long now = System.currentTimeMillis();
        UUID me = sp.getUUID();
        Wallet.seen(d, me, sp.getGameProfile().getName(), now);
        Nation n = d.ofPlayer(me);

        int held = 0;
        // held sums the note value of every inventory slot.
        for (int i = 0; i < sp.getInventory().getContainerSize(); i++)
            held += Money.noteValue(sp.getInventory().getItem(i));

        // LinkedHashSet keeps first-seen order and drops duplicates: nation members other than the
        // player, then online players, then the nation's short name. With 30 names only the first
        // 24 are kept, so the short name can be cut.
        Set<String> sugg = new LinkedHashSet<>();
        if (n != null) for (Map.Entry<UUID, String> e : n.members.entrySet())
            if (!e.getKey().equals(me)) sugg.add(e.getValue());
        for (ServerPlayer p : sp.getServer().getPlayerList().getPlayers())
            if (!p.getUUID().equals(me)) sugg.add(p.getGameProfile().getName());
        if (n != null) sugg.add(n.shortName());
        List<String> list = new ArrayList<>(sugg);
        if (list.size() > 24) list = list.subList(0, 24);

        // Zero when there is no nation or no payday yet; otherwise milliseconds left, clamped at
        // 0. Example: lastPayday 1000, period 5000, now 4000 gives 2000.
        long nextPay = (n == null || n.lastPayday == 0) ? 0 : Math.max(0, n.lastPayday + Wallet.period() - now);

        // Fields that depend on a nation fall back to "" or 0 when the player has none.
        PacketDistributor.sendToPlayer(sp, new AtmViewPayload(pos, open, msg, err,
                Wallet.balance(d, me), held,
                n == null ? "" : n.officialName(), n == null ? 0 : n.incomeTax,
                n == null ? 0 : Wallet.salaryOf(n, me),
                n == null ? "" : Wallet.roleLabel(n, me),
                n == null ? 0 : Wallet.citizenWage(n),
                nextPay, list));
    }
}
