/*
 * Manages the public trade offers kept in NationData. publish validates an offer and adds it. take
 * turns an offer into a contract: it proposes the contract through CommerceService and then
 * accepts it at once on the buyer's behalf. withdraw and purge remove offers. publish and take
 * both call purge first, so expired offers and offers whose nation no longer resolves are never
 * counted or taken. Each change to the offer list is followed by setDirty.
 */
package fr.beltavan.territoires.commerce;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.util.Tr;

import java.util.UUID;

/**
 * La Bourse : offres publiques ouvertes à toutes les nations.
 * Prendre une offre ouvre un contrat automatique, que le vendeur doit
 * alimenter par livraisons comme n'importe quel contrat.
 */
public final class Bourse {

    private Bourse() {}

    // ---------------------------------------------------------- mécanique

    /** Supprime les offres expirées / orphelines. */
    public static void purge(NationData d, long now) {
        // An offer is dropped once now reaches its expiry (equal counts as expired) or when its
        // nation is gone. setDirty runs only if something was actually removed.
        if (d.offers.removeIf(o -> o.expires <= now || d.byId(o.nation) == null)) d.setDirty();
    }

    public static Offer find(NationData d, String id) {
        // Compares against the UUID's full string form and returns null when no offer matches.
        for (Offer o : d.offers) if (o.id.toString().equals(id)) return o;
        return null;
    }

    /**
     * Publie une offre. {@code buy} = on achète (aucun stock exigé à la
     * création). {@code item} = identifiant de ressource (pas d'écus).
     */
    public static String publish(NationData d, Nation n, boolean buy, String item,
                                 int qty, int price, int deliveries, long now) {
        purge(d, now);
        if (Money.isEcus(item) || CommerceService.item(item) == null)
            return "Objet inconnu : une offre publique échange une ressource contre des pax.";
        int maxQty = Config.get(Config.CONTRACT_MAX_QTY);
        if (qty < 1 || qty > maxQty) return Tr.f("Quantités entre 1 et %s.", maxQty);
        if (price < 1 || price > Config.get(Config.MONEY_MAX_PRICE)) return Tr.f("Prix entre 1 et %s pax.", Config.get(Config.MONEY_MAX_PRICE));
        if (deliveries < 1 || deliveries > 30) return "Entre 1 et 30 livraisons.";
        if (CommerceService.warehouses(n).isEmpty())
            return "Il faut un Entrepôt de gare ou portuaire pour publier une offre (l'Entrepôt national ne suffit pas).";
        if (count(d, n) >= Config.get(Config.OFFERS_MAX))
            return Tr.f("Votre nation a déjà %s offres à la Bourse : retirez-en une.", Config.get(Config.OFFERS_MAX));
        // Sell offers must be backed by exportable stock right away. Only single-delivery buy
        // offers check the treasury up front; multi-delivery buy offers skip this check.
        if (!buy && CommerceService.count(n, item, true) < qty)
            return "Vos Entrepôts ne contiennent pas assez d'objets exportables.";
        if (buy && deliveries == 1 && !Money.canAfford(n, price, now))
            return Tr.f("Votre trésor ne contient pas %s.", Money.fmt(price));
        // The long literal makes the product long, so large day counts cannot overflow int.
        // Example: 3 days gives now + 259,200,000 ms.
        long exp = now + Config.get(Config.OFFER_DAYS) * 86_400_000L;
        d.offers.add(new Offer(UUID.randomUUID(), n.id, buy, item, qty, price, deliveries, now, exp));
        d.setDirty();
        return null;
    }

    public static int count(NationData d, Nation n) {
        int c = 0;
        for (Offer o : d.offers) if (o.nation.equals(n.id)) c++;
        return c;
    }

    /**
     * Prend une offre : ouvre immédiatement un contrat automatique entre les
     * deux nations (l'acheteur y accepte d'office), à charge du vendeur
     * d'alimenter les livraisons comme pour n'importe quel contrat.
     */
    public static String take(NationData d, Nation taker, Offer o, long now) {
        purge(d, now);
        if (o == null || !d.offers.contains(o)) return "Cette offre n'existe plus.";
        Nation owner = d.byId(o.nation);
        if (owner == null) return "Cette offre n'existe plus.";
        if (owner.id.equals(taker.id)) return "C'est votre propre offre.";
        // Livraison à terre : il faut un Entrepôt chez soi et chez le proposeur.
        if (CommerceService.warehouses(taker).isEmpty())
            return "Il vous faut un Entrepôt de gare ou portuaire pour recevoir ou expédier le convoi (l'Entrepôt national ne suffit pas).";
        if (CommerceService.warehouses(owner).isEmpty()) {
            // The owner's missing warehouse removes every one of its offers, not just this one,
            // and the taker is told why.
            d.offers.removeIf(x -> x.nation.equals(owner.id));
            d.setDirty();
            return Tr.f("%s n'a plus d'Entrepôt de gare ou portuaire : ses offres sont retirées de la Bourse.", owner.officialName());
        }
        // On a buy offer the owner pays, so the taker becomes the seller. On a sell offer the
        // roles are reversed.
        Nation seller = o.buy ? taker : owner;
        Nation buyer  = o.buy ? owner : taker;
        if (!o.buy && CommerceService.count(owner, o.item, true) < o.qty)
            return Tr.f("%s n'a plus assez d'objets exportables dans ses Entrepôts pour cette offre (%s demandés). Réessayez plus tard.",
                    owner.officialName(), o.qty);
        // More than one delivery gives a recurring contract; exactly one gives a single sale.
        Contract.Kind kind = o.deliveries > 1 ? Contract.Kind.REGULIER : Contract.Kind.VENTE;
        // The size taken before propose is used to tell whether a new contract was appended. Only
        // then is the last element treated as that contract.
        int before = d.contracts().size();
        String err = CommerceService.propose(d, seller, buyer, kind, o.item, o.qty, "ecus", o.price, o.deliveries, "", now);
        if (err != null) {
            // Conflit fréquent à expliquer clairement.
            if (Tr.plain(err).contains("déjà en attente"))
                return Tr.f("Une proposition privée attend déjà entre %s et votre nation : qu'elle soit acceptée ou refusée d'abord.", owner.officialName());
            return err;
        }
        Contract c = d.contracts().size() > before ? d.contracts().get(d.contracts().size() - 1) : null;
        if (c == null) return "Contrat impossible.";
        err = CommerceService.accept(d, buyer, c, now);
        if (err != null) {                       // filet de sécurité : on annule
            d.contracts().remove(c);
            d.setDirty();
            // For a buy offer the payer is the owner, so a treasury failure is reworded to name
            // the owner instead of addressing the taker.
            if (o.buy && Tr.plain(err).startsWith("Votre trésor"))
                return Tr.f("%s n'a plus de quoi payer cette offre.", owner.officialName());
            return err;
        }
        // The offer leaves the Bourse only after acceptance succeeds, so any failed take leaves it
        // available.
        d.offers.remove(o);
        d.setDirty();
        return null;
    }

    public static String withdraw(NationData d, Nation n, Offer o) {
        // Only the owning nation may withdraw. A null offer and another nation's offer get the
        // same error. No purge is done here.
        if (o == null || !o.nation.equals(n.id)) return "Offre introuvable.";
        d.offers.remove(o);
        d.setDirty();
        return null;
    }
}
