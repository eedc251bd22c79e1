/*
 * Server bridge for the world market menu. handle carries out a "market_sell" request through
 * WorldMarket.sell, and every action, even an unrecognised one, then goes to send. send rebuilds
 * the whole table and pushes it as a MarketViewPayload. Before reading, send settles market state
 * and the player's nation treasury, so the prices, demand and balances shown are current.
 */
package fr.beltavan.territoires.commerce;

import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.network.MarketViewPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/** Pont serveur du marché mondial : envoi du tableau au client, après
 *  chaque action. La logique de cours vit dans WorldMarket. */
public final class MarketService {

    private MarketService() {}

    /** Vente demandée par le menu : "item|qty" ou "item|qty|stock" (vente
     *  depuis le stock de la nation). */
    public static void handle(ServerPlayer sp, String action, String arg) {
        NationData d = NationData.get(sp.getServer());
        long now = System.currentTimeMillis();
        String msg = "";
        boolean err = false;
        if (action.equals("market_sell")) {
            // The -1 limit keeps trailing empty fields: "x|5|stock" gives three parts and "x|5"
            // two. A missing or non-numeric quantity becomes 0, and WorldMarket.sell decides what
            // to do with it.
            String[] a = arg.split("\\|", -1);
            int qty;
            try {
                qty = Integer.parseInt(a.length > 1 ? a[1] : "0");
            } catch (NumberFormatException e) {
                qty = 0;
            }
            String r = WorldMarket.sell(d, sp.getUUID(), sp.getInventory(), a[0], qty,
                    a.length > 2 && a[2].equals("stock"), now);
            // A leading "!" marks a refusal: "!x" is shown as "x" with err set, and any other
            // result is shown unchanged as success.
            err = r.startsWith("!");
            msg = err ? r.substring(1) : r;
        }
        // Any other action just refreshes the table with an empty message.
        send(sp, msg, err);
    }

    public static void send(ServerPlayer sp, String msg, boolean err) {
        if (!sp.connection.hasChannel(MarketViewPayload.TYPE)) {
            return; // client sans le mod : rien à servir
        }
        NationData d = NationData.get(sp.getServer());
        long now = System.currentTimeMillis();
        WorldMarket.settle(d, now);
        Nation n = d.ofPlayer(sp.getUUID());
        // Without stock rights, both the stock column and the treasury are sent as 0.
        boolean stock = WorldMarket.canUseStock(n, sp.getUUID());
        List<MarketViewPayload.Row> rows = new ArrayList<>();
        for (WorldMarket.Good g : WorldMarket.GOODS) {
            // Unavailable goods get no row, so the table can be shorter than GOODS.
            if (!WorldMarket.available(g)) {
                continue;
            }
            double dem = WorldMarket.demand(d, g);
            rows.add(new MarketViewPayload.Row(g.id(), g.icon(), g.name(),
                    WorldMarket.unitPrice(g, dem), g.basePrice() * WorldMarket.mult(),
                    (int) Math.floor(dem), g.quota(), WorldMarket.refillIn(d, g),
                    WorldMarket.countIn(sp.getInventory(), g),
                    stock ? WorldMarket.stockOf(n, g) : 0,
                    (int) Math.round(d.marketHistory.getOrDefault(g.id(), 0d))));
        }
        if (n != null) {
            Money.settle(n, now); // le tableau montre le vrai trésor
        }
        PacketDistributor.sendToPlayer(sp, new MarketViewPayload(rows, stock,
                Wallet.balance(d, sp.getUUID()), stock ? n.treasury : 0,
                n == null ? 0 : n.incomeTax, msg, err));
    }
}
