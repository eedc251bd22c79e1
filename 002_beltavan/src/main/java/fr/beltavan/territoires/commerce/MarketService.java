package fr.beltavan.territoires.commerce;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.network.MarketViewPayload;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Service joueur du Marché du monde.  Action = {@code market_sell} ou
 * {@code market_buy}.
 *
 * <ul>
 *   <li>{@code market_sell} : l'argument encode {@code id|qty|src}
 *       (src = {@code stock} pour vendre depuis le stock national).</li>
 *   <li>{@code market_buy} : l'argument encode {@code id|qty}, quantité
 *       plafonnée à 2304.</li>
 * </ul>
 */
public final class MarketService {
    /**
     * Holds only static helpers; never instantiated.
     */
    private MarketService() {}

    public static void handle(ServerPlayer sp, String action, String arg) {
        NationData d = NationData.get(sp.getServer());
        long now = System.currentTimeMillis();
        String msg = ""; boolean err = false;
        if (action.equals("market_sell")) {
            // The limit of -1 keeps trailing empty fields, so "id||" still yields three parts.
            String[] parts = arg.split("\\|", -1);
            // A missing or malformed quantity becomes 0; checking it is left to WorldMarket.
            int qty; try { qty = Integer.parseInt(parts.length > 1 ? parts[1] : "0"); }
                     catch (NumberFormatException e) { qty = 0; }
            String r = WorldMarket.sell(d, sp.getUUID(), sp.getInventory(), parts[0],
                qty, parts.length > 2 && parts[2].equals("stock"), now);
            // A leading "!" marks an error; it is stripped before display.
            err = r.startsWith("!"); msg = err ? r.substring(1) : r;
        } else if (action.equals("market_buy")) {
            String[] parts = arg.split("\\|", -1);
            int qty; try { qty = Integer.parseInt(parts.length > 1 ? parts[1] : "0"); }
                     catch (NumberFormatException e) { qty = 0; }
            // These static results are reset before buying, so a failed or earlier purchase cannot
            // show up in this view.
            WorldMarket.lastQty = 0; WorldMarket.lastCost = 0;
            // The cap applies to the requested quantity only; a negative quantity passes through
            // unchanged.
            String r = WorldMarket.buy(d, sp, parts[0], Math.min(qty, 2304), now);
            err = r.startsWith("!"); msg = err ? r.substring(1) : r;
            // Achat réussi : la vue renvoyée porte la quantité et le coût de l'achat.
            if (!err) {
                send(sp, msg, false, WorldMarket.lastQty, WorldMarket.lastCost);
                return;
            }
        }
        // Any other action sends a plain view with an empty message.
        send(sp, msg, err);
    }

    /** (Re)construit la vue du marché pour un joueur et la lui envoie. */
    public static void send(ServerPlayer sp, String msg, boolean err) {
        send(sp, msg, err, 0, 0);
    }

    /** … avec le résultat d'un achat : {@code boughtQty} 0 = pas d'achat. */
    public static void send(ServerPlayer sp, String msg, boolean err,
                            int boughtQty, double boughtCost) {
        // Client sans le canal du mod : rien à envoyer.
        if (!sp.connection.hasChannel(MarketViewPayload.TYPE)) return;
        NationData d = NationData.get(sp.getServer());
        long now = System.currentTimeMillis();
        // Settled first so that demand and refill times reflect the current time.
        WorldMarket.settle(d, now);
        Nation n = d.ofPlayer(sp.getUUID());
        boolean stock = WorldMarket.canUseStock(n, sp.getUUID());
        java.util.List<MarketViewPayload.Row> rows = new java.util.ArrayList<>();
        for (WorldMarket.Good g : WorldMarket.GOODS) {
            if (!WorldMarket.available(g)) continue;                 // marchandise indisponible
            double dem = WorldMarket.demand(d, g);
            rows.add(new MarketViewPayload.Row(g.id(), g.icon(), g.name(),
                WorldMarket.unitPrice(g, dem), g.basePrice() * WorldMarket.mult(),
                (int) Math.floor(dem), g.quota(), WorldMarket.refillIn(d, g),
                WorldMarket.countIn(sp.getInventory(), g),
                stock ? WorldMarket.stockOf(n, g) : 0,
                (int) Math.round(d.marketHistory.getOrDefault(g.id(), 0d))));
        }
        // Offres d'achat : la quantité détenue se compte à l'item près.
        java.util.List<MarketViewPayload.BuyRow> buys = new java.util.ArrayList<>();
        if (WorldMarket.buyEnabled()) for (WorldMarket.Offer o : WorldMarket.OFFERS) {
            var item = WorldMarket.itemOf(o);
            if (item == null) continue;                             // item inconnu
            double sup = WorldMarket.supply(d, o);
            int held = 0;
            for (int i = 0; i < sp.getInventory().getContainerSize(); i++) {
                ItemStack st = sp.getInventory().getItem(i);
                // Counts every stack of the item, whatever its data components, unlike
                // ItemKeys.matches().
                if (st.is(item)) held += st.getCount();
            }
            buys.add(new MarketViewPayload.BuyRow(o.id(), o.item(), o.name(),
                WorldMarket.buyUnit(o, sup), o.basePrice() * Config.get(Config.MARKET_BUY_MULT),
                (int) Math.floor(sup), o.quota(), WorldMarket.buyRefillIn(d, o), held));
        }
        // The treasury is settled before its balance is sent.
        if (n != null) fr.beltavan.territoires.commerce.Money.settle(n, now);
        PacketDistributor.sendToPlayer(sp, new MarketViewPayload(rows, stock,
            Wallet.balance(d, sp.getUUID()), stock ? n.treasury : 0, n == null ? 0 : n.incomeTax,
            msg, err, buys, boughtQty, boughtCost));
    }
}
