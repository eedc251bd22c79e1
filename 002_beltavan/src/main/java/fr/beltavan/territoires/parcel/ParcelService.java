/*
 * Runs parcel actions on the nation data and keeps clients' parcel lists current. handle receives
 * an action name and a pipe-separated argument, and run carries out that action. For parcel_create
 * the argument holds four coordinates; otherwise its first field is a parcel id. run checks rank,
 * citizenship, ownership and limits, changes the parcel, marks the parcels changed and returns an
 * Outcome. After a success every online player is resent the list, and the actor gets the result
 * as a payload field or, without the channel, as chat. Every 600 server ticks, cleanup drops or
 * reverts parcels that no longer fit their nation, and a broadcast follows if the parcels' hash
 * differs from the last one sent.
 */
package fr.beltavan.territoires.parcel;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.commerce.Money;
import fr.beltavan.territoires.commerce.Wallet;
import fr.beltavan.territoires.diplo.Outcome;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.nation.Parcels;
import fr.beltavan.territoires.nation.Rank;
import fr.beltavan.territoires.network.ParcelsPayload;
import fr.beltavan.territoires.util.Msg;
import fr.beltavan.territoires.util.Tr;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Parcelles découpées dans le territoire d'une nation : création, vente, don, reprise
 * et amis autorisés à y construire.
 */
public final class ParcelService {

    /**
     * Counts server ticks for the periodic pass; lastHash is the parcels hash at the last
     * broadcast, shared by the tick listener and broadcast.
     */
    private static int ticks;
    private static int lastHash;

    private ParcelService() {}

    public static void register(IEventBus bus) {
        bus.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer sp) send(sp, "", "", false);
        });
        bus.addListener((ServerTickEvent.Post e) -> {
            // 600 ticks is one pass every 30 seconds at the usual 20 ticks per second.
            if (++ticks % 600 != 0) return;
            NationData d = NationData.get(e.getServer());
            cleanup(d);
            int h = d.parcels().hash();
            // Changes not followed by a broadcast reach clients within one period, while an
            // unchanged state sends nothing.
            if (h != lastHash) broadcast(e.getServer());
        });
    }

    /** Une parcelle disparaît si sa nation n'existe plus ou ne tient plus tous ses chunks. */
    static void cleanup(NationData d) {
        Parcels ps = d.parcels();
        // Walks a copy so that ps.remove inside the loop does not alter the collection being
        // iterated.
        for (Parcels.Parcel p : new ArrayList<>(ps.all())) {
            Nation n = d.byId(p.nation);
            if (n == null || !allOwned(d, n, p.x1, p.z1, p.x2, p.z2)) {
                ps.remove(p);
                continue;
            }
            // Un propriétaire qui n'est plus citoyen perd la parcelle, qui revient à la nation
            if (p.owner != null && !n.isMember(p.owner)) {
                // The parcel returns to the nation with no refund from the treasury, unlike
                // parcel_reclaim.
                p.owner = null;
                p.ownerName = "";
                p.friends.clear();
                ps.changed();
            }
        }
    }

    static boolean allOwned(NationData d, Nation n, int ax, int az, int bx, int bz) {
        // Shifting by 4 turns block coordinates into chunk coordinates, rounding down for
        // negatives: blocks -1 to 17 cover chunks -1 to 1, so three columns are checked. Any chunk
        // whose owner is not this same Nation object fails the whole area.
        for (int cx = Math.min(ax, bx) >> 4; cx <= Math.max(ax, bx) >> 4; cx++)
            for (int cz = Math.min(az, bz) >> 4; cz <= Math.max(az, bz) >> 4; cz++)
                if (d.ownerAt(ChunkPos.asLong(cx, cz)) != n) return false;
        return true;
    }

    /** Pousse les parcelles à tous les joueurs connectés. */
    public static void broadcast(MinecraftServer server) {
        // Recorded before sending so the tick check does not push the same state again.
        lastHash = NationData.get(server).parcels().hash();
        for (ServerPlayer sp : server.getPlayerList().getPlayers()) send(sp, "", "", false);
    }

    public static void send(ServerPlayer sp, String focus, String message, boolean error) {
        // Such clients only get the message as chat, and nothing at all on login or broadcast,
        // where the message is empty.
        if (!sp.connection.hasChannel(ParcelsPayload.TYPE)) {
            if (!message.isEmpty()) sp.sendSystemMessage(error ? Msg.error(message) : Msg.ok(message));
            return;
        }
        NationData d = NationData.get(sp.getServer());
        Nation n = d.ofPlayer(sp.getUUID());
        List<ParcelsPayload.Entry> out = new ArrayList<>();
        for (Parcels.Parcel p : d.parcels().all()) {
            Nation pn = d.byId(p.nation);
            List<String> friends = new ArrayList<>();
            // Each friend travels as "uuid|name".
            p.friends.forEach((u, name) -> friends.add(u + "|" + name));
            // A parcel whose nation is gone is sent with an empty name and gray 0x808080.
            out.add(new ParcelsPayload.Entry(p.id.toString(), p.nation.toString(),
                    pn == null ? "" : pn.officialName(), pn == null ? 0x808080 : pn.color(),
                    p.name, p.x1, p.z1, p.x2, p.z2, p.owner == null ? "" : p.owner.toString(),
                    p.ownerName, p.price, p.forSale, friends));
        }
        // Besides the list, the payload carries the viewer's nation id, whether they rank at least
        // MINISTRE, how many parcels they own, both config limits, their balance, and the
        // focus/message/error trio.
        PacketDistributor.sendToPlayer(sp, new ParcelsPayload(out, n == null ? "" : n.id.toString(),
                n != null && n.atLeast(sp.getUUID(), Rank.MINISTRE),
                d.parcels().ownedBy(sp.getUUID()),
                Config.get(Config.PARCEL_MAX_PER_PLAYER), Config.get(Config.PARCEL_MAX_SIDE),
                Wallet.balance(d, sp.getUUID()), focus, message, error));
    }

    public static void handle(ServerPlayer sp, String action, String arg) {
        // A one-element array lets run report which parcel the client should focus, including on
        // errors raised after the lookup.
        String[] focus = {""};
        Outcome o;
        // Bad numbers, missing fields or a malformed UUID throw inside run and all end up as this
        // one generic error.
        try { o = run(sp, action, arg, focus); }
        catch (RuntimeException ex) { o = Outcome.err("Valeurs invalides."); }
        // Only successes rebroadcast; the actor then gets a second send carrying the message.
        if (!o.error()) broadcast(sp.getServer());
        send(sp, focus[0], o.message(), o.error());
    }

    static Outcome run(ServerPlayer sp, String action, String arg, String[] focus) {
        MinecraftServer server = sp.getServer();
        NationData d = NationData.get(server);
        Nation n = d.ofPlayer(sp.getUUID());
        UUID me = sp.getUUID();
        // Rank alone; canManage below also requires the parcel to belong to the player's own
        // nation.
        boolean manager = n != null && n.atLeast(me, Rank.MINISTRE);
        // A limit of -1 keeps trailing empty fields, so "id|" gives two parts, the second empty.
        String[] parts = arg.split("\\|", -1);

        if (action.equals("parcel_create")) {
            if (!manager) return Outcome.err("Seuls le chef et les ministres découpent des parcelles.");
            int x1 = Integer.parseInt(parts[0].trim()), z1 = Integer.parseInt(parts[1].trim());
            int x2 = Integer.parseInt(parts[2].trim()), z2 = Integer.parseInt(parts[3].trim());
            String err = canCreate(d, n, x1, z1, x2, z2);
            if (err != null) return Outcome.err(err);
            Parcels.Parcel p = new Parcels.Parcel(UUID.randomUUID(), n.id,
                    "Parcelle " + (d.parcels().ofNation(n.id).size() + 1), x1, z1, x2, z2);
            p.created = System.currentTimeMillis();
            d.parcels().add(p);
            focus[0] = p.id.toString();
            return Outcome.ok(Tr.f("Parcelle créée (%s × %s blocs). Donnez-lui un nom, un prix, ou donnez-la à un citoyen.", p.width(), p.depth()));
        }

        // UUID.fromString throws on a malformed id, which handle turns into "Valeurs invalides.".
        Parcels.Parcel p = d.parcels().byId(UUID.fromString(parts[0]));
        if (p == null) return Outcome.err("Cette parcelle n'existe plus.");
        // Set before the remaining checks so error replies still point the client at this parcel.
        focus[0] = p.id.toString();

        Nation pn = d.byId(p.nation);
        if (pn == null) return Outcome.err("Cette parcelle n'existe plus.");
        boolean mine = n != null && n.id.equals(p.nation);
        boolean canManage = mine && manager;
        boolean owner = me.equals(p.owner);
        // Everything after the first pipe, pipes included: "id|A|B" gives "A|B"; with no pipe,
        // rest is empty.
        String rest = parts.length > 1 ? arg.substring(arg.indexOf('|') + 1) : "";

        switch (action) {
            case "parcel_rename" -> {
                if (!canManage) return Outcome.err("Seuls le chef et les ministres de la nation gèrent ses parcelles.");
                String name = Outcome.clean(rest, 32, false);
                if (name.isEmpty()) return Outcome.err("Nom vide.");
                p.name = name;
                d.parcels().changed();
                return Outcome.ok("Parcelle renommée.");
            }
            case "parcel_sell" -> {
                if (!canManage) return Outcome.err("Seuls le chef et les ministres de la nation gèrent ses parcelles.");
                // Only unowned parcels can be put on sale. The price 0 is allowed, and buying then
                // skips the debit.
                if (p.owner != null) return Outcome.err("Cette parcelle a un propriétaire : reprenez-la d'abord.");
                long price = Long.parseLong(rest.trim());
                if (price < 0 || price > Config.get(Config.MONEY_MAX_PRICE))
                    return Outcome.err(Tr.f("Prix entre 0 et %s pax.", Config.get(Config.MONEY_MAX_PRICE)));
                p.price = price;
                p.forSale = true;
                d.parcels().changed();
                return Outcome.ok(Tr.f("En vente pour %s : un citoyen l'achète depuis la carte ou avec /parcelle sur place.", Money.fmt(price)));
            }
            case "parcel_unsell" -> {
                if (!canManage) return Outcome.err("Seuls le chef et les ministres de la nation gèrent ses parcelles.");
                // The price is left as it was.
                p.forSale = false;
                d.parcels().changed();
                return Outcome.ok("Parcelle retirée de la vente.");
            }
            case "parcel_give" -> {
                if (!canManage) return Outcome.err("Seuls le chef et les ministres de la nation gèrent ses parcelles.");
                if (p.owner != null) return Outcome.err("Cette parcelle a un propriétaire : reprenez-la d'abord.");
                // Matches the trimmed name against member names ignoring case and returns the
                // first match.
                UUID target = memberByName(pn, rest);
                if (target == null) return Outcome.err(Tr.f("%s n'est pas citoyen de %s.", rest.trim(), pn.officialName()));
                String limit = limit(d, target);
                if (limit != null) return Outcome.err(limit);
                // setOwner leaves paid at 0, so reclaiming a gifted parcel refunds nothing.
                setOwner(p, target, pn.members.get(target));
                d.parcels().changed();
                tell(server, target, Msg.ok(Tr.f("%s vous donne la parcelle « %s ».", pn.officialName(), p.name)));
                return Outcome.ok(Tr.f("Parcelle donnée à %s.", pn.members.get(target)));
            }
            case "parcel_buy" -> {
                if (!mine) return Outcome.err(Tr.f("Seuls les citoyens de %s achètent ses parcelles.", pn.officialName()));
                if (!p.forSale || p.owner != null) return Outcome.err("Cette parcelle n'est pas à vendre.");
                // An optional expected price guards against a price changed since the client
                // showed it: sending "id|100" while the price is 150 is refused. An empty field
                // skips the check.
                if (parts.length > 1 && !rest.trim().isEmpty() && Long.parseLong(rest.trim()) != p.price)
                    return Outcome.err(Tr.f("Le prix a changé : %s. Vérifiez avant d'acheter.", Money.fmt(p.price)));
                String limit = limit(d, me);
                if (limit != null) return Outcome.err(limit);
                // No debit for a free parcel; a failed debit returns before anything else changes.
                if (p.price > 0 && !Wallet.debit(d, me, p.price))
                    return Outcome.err(Tr.f("Compte insuffisant : %s nécessaires.", Money.fmt(p.price)));
                long now = System.currentTimeMillis();
                // Money.settle runs on the nation with the current time before its treasury
                // changes, the same order as in refund.
                Money.settle(pn, now);
                pn.treasury += p.price;
                setOwner(p, me, sp.getGameProfile().getName());
                // Must follow setOwner, which zeroes paid; the other order would lose the amount a
                // later refund returns.
                p.paid = p.price;
                d.parcels().changed();
                // The treasury and wallet changed too, so the whole nation data is marked dirty,
                // not just the parcels.
                d.setDirty();
                return Outcome.ok(Tr.f("Vous achetez « %s » pour %s : vous seul (et vos amis autorisés) y construisez.", p.name, Money.fmt(p.price)));
            }
            case "parcel_reclaim" -> {
                if (!canManage) return Outcome.err("Seuls le chef et les ministres de la nation gèrent ses parcelles.");
                if (p.owner == null) return Outcome.err("Cette parcelle n'a pas de propriétaire.");
                UUID old = p.owner;
                String oldName = p.ownerName;
                // Computed before setOwner, because refund reads owner and paid, which setOwner
                // clears.
                long refund = refund(d, pn, p);
                setOwner(p, null, "");
                d.parcels().changed();
                // tell only reaches the old owner if they are online.
                tell(server, old, Msg.error(refund > 0
                        ? Tr.f("%s reprend la parcelle « %s » et vous rembourse %s.", pn.officialName(), p.name, Money.fmt(refund))
                        : Tr.f("%s reprend la parcelle « %s ».", pn.officialName(), p.name)));
                return Outcome.ok(refund > 0
                        ? Tr.f("Parcelle reprise à %s, remboursé %s par le trésor.", oldName, Money.fmt(refund))
                        : Tr.f("Parcelle reprise à %s : elle revient à la nation.", oldName));
            }
            case "parcel_delete" -> {
                if (!canManage) return Outcome.err("Seuls le chef et les ministres de la nation gèrent ses parcelles.");
                if (p.owner != null) {
                    long refund = refund(d, pn, p);
                    tell(server, p.owner, Msg.error(refund > 0
                            ? Tr.f("%s supprime la parcelle « %s » et vous rembourse %s.", pn.officialName(), p.name, Money.fmt(refund))
                            : Tr.f("%s supprime la parcelle « %s ».", pn.officialName(), p.name)));
                }
                // The parcel goes whether or not it had an owner; an owner is refunded and told
                // first.
                d.parcels().remove(p);
                focus[0] = "";
                return Outcome.ok("Parcelle supprimée.");
            }
            case "parcel_abandon" -> {
                // Giving it up returns nothing, since setOwner zeroes paid.
                if (!owner) return Outcome.err("Cette parcelle ne vous appartient pas.");
                setOwner(p, null, "");
                d.parcels().changed();
                return Outcome.ok("Vous rendez la parcelle à la nation (sans remboursement).");
            }
            case "parcel_friend_add" -> {
                if (!owner) return Outcome.err("Seul le propriétaire autorise des amis.");
                // The friend must resolve to a player other than the owner. With 16 friends, even
                // re-adding an existing one is refused, because the size check comes before the
                // put.
                Wallet.Recipient r = Wallet.find(d, rest);
                if (r == null || r.player() == null) return Outcome.err("Joueur inconnu : tapez son pseudo exact.");
                if (r.player().equals(me)) return Outcome.err("Vous construisez déjà chez vous.");
                if (p.friends.size() >= 16) return Outcome.err("16 amis au plus par parcelle.");
                p.friends.put(r.player(), r.label());
                d.parcels().changed();
                return Outcome.ok(Tr.f("%s peut construire dans « %s ».", r.label(), p.name));
            }
            case "parcel_friend_del" -> {
                // Owners and the nation's managers may remove friends. The argument is a UUID, not
                // a name; removing an absent friend still marks a change and answers "Déjà
                // retiré.".
                if (!owner && !canManage) return Outcome.err("Seul le propriétaire gère ses amis.");
                String name = p.friends.remove(UUID.fromString(rest.trim()));
                d.parcels().changed();
                return Outcome.ok(name == null ? "Déjà retiré." : Tr.f("%s ne construit plus dans « %s ».", name, p.name));
            }
        }
        // Reached only after the parcel lookup, so an unknown action with a bad id reports the id
        // problem first.
        return Outcome.err("Action inconnue.");
    }

    /** Dans les limites, dans le territoire, et pas par-dessus une autre. Null si c'est bon. */
    public static String canCreate(NationData d, Nation n, int x1, int z1, int x2, int z2) {
        // Both corners count: X from 10 to 25 gives width 16. Checks run in order: size,
        // territory, overlap, then the cap of 500 per nation; only the first overlapping parcel is
        // named.
        int w = Math.abs(x2 - x1) + 1, h = Math.abs(z2 - z1) + 1;
        int max = Config.get(Config.PARCEL_MAX_SIDE);
        if (w < 2 || h < 2) return "Une parcelle fait au moins 2 × 2 blocs.";
        if (w > max || h > max) return Tr.f("Une parcelle fait au plus %s × %s blocs.", max, max);
        if (!allOwned(d, n, x1, z1, x2, z2)) return "La parcelle doit être entièrement dans le territoire de votre nation.";
        List<Parcels.Parcel> over = d.parcels().overlapping(x1, z1, x2, z2);
        if (!over.isEmpty()) return Tr.f("Elle chevauche la parcelle « %s ».", over.get(0).name);
        if (d.parcels().ofNation(n.id).size() >= 500) return "500 parcelles au plus par nation.";
        return null;
    }

    private static String limit(NationData d, UUID player) {
        int max = Config.get(Config.PARCEL_MAX_PER_PLAYER);
        // A max of 0 or less turns the per-player cap off; with max 3, a player already owning 3
        // is refused.
        return max > 0 && d.parcels().ownedBy(player) >= max ? Tr.f("%s parcelles au plus par joueur.", max) : null;
    }

    /** Rend au propriétaire ce qu'il avait payé, pris sur le trésor de la nation. Renvoie le montant rendu. */
    private static long refund(NationData d, Nation n, Parcels.Parcel p) {
        // The amount the owner paid comes back; nothing when they paid nothing or there is no
        // owner.
        long r = p.paid;
        if (r <= 0 || p.owner == null) return 0;
        Money.settle(n, System.currentTimeMillis());
        n.treasury -= r;
        Wallet.credit(d, p.owner, r);
        d.setDirty();
        return r;
    }

    private static void setOwner(Parcels.Parcel p, UUID owner, String name) {
        // Every transfer, including back to the nation, clears the sale state, friends and amount
        // paid.
        p.paid = 0;
        p.owner = owner;
        p.ownerName = name == null ? "" : name;
        p.forSale = false;
        p.friends.clear();
    }

    private static UUID memberByName(Nation n, String name) {
        String q = name.trim();
        for (var e : n.members.entrySet())
            if (e.getValue().equalsIgnoreCase(q)) return e.getKey();
        return null;
    }

    private static void tell(MinecraftServer server, UUID player, Component msg) {
        // Offline players are skipped and the message is not kept.
        ServerPlayer p = server.getPlayerList().getPlayer(player);
        if (p != null) p.sendSystemMessage(msg);
    }
}
