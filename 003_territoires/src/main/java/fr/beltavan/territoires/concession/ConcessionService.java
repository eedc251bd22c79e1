package fr.beltavan.territoires.concession;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.commerce.Money;
import fr.beltavan.territoires.commerce.Wallet;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.nation.Rank;
import fr.beltavan.territoires.network.CarViewPayload;
import fr.beltavan.territoires.registry.ConcessionBlock;
import fr.beltavan.territoires.research.ResearchDef;
import fr.beltavan.territoires.research.ResearchRegistry;
import fr.beltavan.territoires.util.Msg;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/** Achat de véhicules à la Concession, sur le compte du joueur ou sur le trésor national.
 *
 *  <p>Le serveur vérifie à chaque action que le joueur se trouve près d'un bloc Concession. */
public final class ConcessionService {
    private ConcessionService() {}

    public static void open(ServerPlayer sp, BlockPos pos) {
        send(sp, pos.asLong(), true, "", false);
    }

    /** Chef ou ministre : peut payer avec le trésor. */
    static boolean leader(Nation n, UUID u) {
        if (n == null) return false;
        Rank r = n.rankOf(u);
        return r == Rank.CHEF || r == Rank.MINISTRE;
    }

    /** Raison pour laquelle ce joueur ne peut pas acheter ce modèle (null = il peut). */
    public static String lock(Nation n, UUID u, ConcessionCatalog.Model m) {
        if (!ConcessionCatalog.installed(m)) return "Immersive Vehicles ou le pack Belroft Motors n'est pas installé sur le serveur.";
        if (n == null) return "Rejoignez une nation pour acheter.";
        ResearchDef r = ResearchRegistry.treeFor("commun").get(m.tech());
        if (r != null && !n.researchDone.contains(r.id()))
            return "Recherche requise : « " + r.name() + " » (ligne Automobile).";
        if (m.state() && !leader(n, u))
            return "Véhicule de service public : acheté par le chef ou un ministre, avec le trésor.";
        return null;
    }

    /** Actions envoyées par le client (ignorées si la position est illisible). */
    public static void handle(ServerPlayer sp, String action, String arg) {
        // Expected format: "pos|model|sub|source". The -1 limit keeps trailing empty fields, so
        // the length check still counts them.
        String[] a = arg.split("\\|", -1);
        long pos;
        try { pos = Long.parseLong(a[0]); } catch (NumberFormatException e) { return; }
        BlockPos bp = BlockPos.of(pos);
        // A squared distance of 64 is 8 blocks between block positions. The block itself must also
        // still be a Concession.
        if (sp.blockPosition().distSqr(bp) > 64 ||
                !(sp.level().getBlockState(bp).getBlock() instanceof ConcessionBlock)) {
            sp.sendSystemMessage(Msg.error("Approchez-vous d'une Concession automobile."));
            return;
        }
        // Other actions, and purchases with missing fields, only refresh the view.
        if (action.equals("car_buy") && a.length >= 4) {
            String r = buy(sp, a[1], a[2], a[3].equals("tresor"));
            // A leading "!" marks an error. It is stripped before the message reaches the client.
            boolean err = r.startsWith("!");
            send(sp, pos, false, err ? r.substring(1) : r, err);
        } else send(sp, pos, false, "", false);
    }

    /** Achat sur le compte personnel ou, pour le chef et les ministres, sur le trésor (obligatoire pour
     *  les services publics). On livre le véhicule complet, plein fait, dans l'inventaire. */
    public static String buy(ServerPlayer sp, String modelId, String sub, boolean fromTreasury) {
        ConcessionCatalog.Model m = ConcessionCatalog.get(modelId);
        if (m == null) return "!Modèle inconnu.";
        // May be the first variant if the requested sub is unknown.
        ConcessionCatalog.Variant v = m.variant(sub);
        NationData d = NationData.get(sp.getServer());
        UUID me = sp.getUUID();
        Nation n = d.ofPlayer(me);
        /* Le même verrou que celui affiché au client. */
        String why = lock(n, me, m);
        if (why != null) return "!" + why;
        if (m.state() && !fromTreasury)
            return "!Les véhicules de service public se paient avec le trésor national.";
        // n is never null past lock(), which rejects players without a nation.
        if (fromTreasury && !leader(n, me)) return "!Seuls le chef et les ministres paient avec le trésor.";

        // Built before any payment, so nothing is charged when the item is missing.
        ItemStack car = ConcessionCatalog.build(m, v);
        if (car.isEmpty()) return "!Ce véhicule n'existe pas sur ce serveur.";

        long now = System.currentTimeMillis();
        int price = m.price();
        String paid;
        if (fromTreasury) {
            Money.settle(n, now);
            // The 1e-9 tolerance lets a floating-point sum equal to the price pass.
            if (n.treasury + 1e-9 < price)
                return "!Trésor insuffisant : " + Money.fmt(n.treasury) + " pour " + Money.fmt(price) + ".";
            n.treasury -= price;
            paid = "payé par le trésor de " + n.officialName();
        } else {
            // A false result returns before any VAT, save or delivery.
            if (!Wallet.debit(d, me, price))
                return "!Solde insuffisant : " + Money.fmt(Wallet.balance(d, me)) + " sur votre compte"
                        + " pour " + Money.fmt(price) + ".";
            /* TVA comprise dans le prix : sa part va au trésor de la nation de l'acheteur. */
            double vat = Math.floor(price * Config.get(Config.CAR_VAT_PCT) / 100.0);
            if (vat > 0) { Money.settle(n, now); n.treasury += vat; }
            paid = "payé avec votre compte" + (vat > 0 ? " (dont " + Money.fmt(vat) + " de TVA pour "
                    + n.shortName() + ")" : "");
        }
        d.setDirty();
        // With a full inventory, the vehicle is dropped at the player's position.
        if (!sp.getInventory().add(car)) sp.drop(car, false);
        return m.name() + " " + v.color() + " livrée, " + paid + ". Clic droit sur le sol pour la poser" +
                " : plein fait, prête à rouler.";
    }

    /* ================================================================================= ENVOI */

    static void send(ServerPlayer sp, long pos, boolean open, String msg, boolean err) {
        // A client without the payload channel gets a chat error instead of the screen.
        if (!sp.connection.hasChannel(CarViewPayload.TYPE)) {
            sp.sendSystemMessage(Msg.error("La Concession nécessite le mod Pax Imperia Territoires côté client."));
            return;
        }
        NationData d = NationData.get(sp.getServer());
        long now = System.currentTimeMillis();
        UUID me = sp.getUUID();
        Nation n = d.ofPlayer(me);
        // Settled before the treasury is read for display.
        if (n != null) Money.settle(n, now);
        List<String> locks = new ArrayList<>();
        String warning = "";
        // Same lock text as at purchase. An empty string means the model is buyable.
        for (ConcessionCatalog.Model m : ConcessionCatalog.models()) {
            String l = lock(n, me, m);   /* même règle qu'à l'achat */
            locks.add(m.id() + "|" + (l == null ? "" : l));
            /* Véhicule présent mais pièces inconnues du serveur : il sera livré incomplet. */
            if (warning.isEmpty() && ConcessionCatalog.installed(m)
                    && !ConcessionCatalog.missingParts(m).isEmpty())
                warning = "Pack officiel d'Immersive Vehicles absent : les véhicules seront livrés sans roues ni sièges.";
        }
        // Overrides the missing-parts warning when no model at all is installed.
        if (ConcessionCatalog.models().stream().noneMatch(ConcessionCatalog::installed))
            warning = "Immersive Vehicles et le pack Belroft Motors ne sont pas installés sur le serveur.";
        boolean lead = leader(n, me);
        // Only chiefs and ministers see the treasury balance. Others receive 0.
        PacketDistributor.sendToPlayer(sp, new CarViewPayload(pos, open, msg, err,
                Wallet.balance(d, me),
                n != null && lead ? n.treasury : 0,
                lead, n == null ? "" : n.officialName(), Config.get(Config.CAR_VAT_PCT), warning, locks));
    }
}
