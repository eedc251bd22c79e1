package fr.beltavan.territoires.commerce;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;

import java.util.UUID;

/**
 * Bourse aux contrats. Offres visibles par toutes les nations, prises
 * sur-le-champ contre des pax. La prise crée un vrai Contract par le moteur
 * existant (CommerceService.propose + accept) ; une proposition privée en
 * attente entre les deux nations bloque la prise.
 */
public final class Bourse {

    private Bourse() {}

    /** Retire les offres périmées et celles des nations disparues. */
    public static void purge(NationData d, long now) {
        // Expired offers and offers of vanished nations go in one pass; the data is marked dirty
        // only when something was removed.
        if (d.offers.removeIf(o -> o.expires <= now || d.byId(o.nation) == null)) {
            d.setDirty();
        }
    }

    public static int count(NationData d, Nation n) {
        int c = 0;
        for (Offer o : d.offers) {
            if (o.nation.equals(n.id)) {
                c++;
            }
        }
        return c;
    }

    public static Offer find(NationData d, String id) {
        for (Offer o : d.offers) {
            // Ids are compared as strings, so callers pass the UUID text form.
            if (o.id.toString().equals(id)) {
                return o;
            }
        }
        return null;
    }

    /** Publie une offre. Renvoie null si OK, sinon le motif du refus. */
    public static String publish(NationData d, Nation n, boolean buy, String item,
            int qty, int price, int deliveries, long now) {
        // Purging first keeps expired offers out of the per-nation limit below.
        purge(d, now);
        if (Money.isEcus(item) || CommerceService.item(item) == null) {
            return "Objet inconnu : une offre publique échange une ressource contre des pax.";
        }
        int maxQty = Config.get(Config.CONTRACT_MAX_QTY);
        if (qty < 1 || qty > maxQty) {
            return "Quantités entre 1 et " + maxQty + ".";
        }
        if (price < 1 || price > Config.get(Config.MONEY_MAX_PRICE)) {
            return "Prix entre 1 et " + Config.get(Config.MONEY_MAX_PRICE) + " pax.";
        }
        if (deliveries < 1 || deliveries > 30) {
            return "Entre 1 et 30 livraisons.";
        }
        if (CommerceService.warehouses(n).isEmpty()) {
            return "Construisez d'abord un Entrepôt de gare ou portuaire.";
        }
        if (count(d, n) >= Config.get(Config.OFFERS_MAX)) {
            return "Votre nation a déjà " + Config.get(Config.OFFERS_MAX)
                    + " offres à la Bourse : retirez-en une.";
        }
        // Garantie matérielle : la marchandise (vente) ou le trésor (achat
        // en une livraison) doit être en main dès la publication.
        if (!buy && CommerceService.count(n, item, true) < qty) {
            return "Vos Entrepôts ne contiennent pas assez d'objets exportables.";
        }
        // Only single-delivery buy offers need the price in the treasury at publication;
        // multi-delivery buys are not checked here.
        if (buy && deliveries == 1 && !Money.canAfford(n, price, now)) {
            return "Votre trésor ne contient pas " + Money.fmt(price) + ".";
        }
        // The long literal keeps the product from overflowing int: 7 days gives 604,800,000 ms.
        long exp = now + Config.get(Config.OFFER_DAYS) * 86_400_000L;
        d.offers.add(new Offer(UUID.randomUUID(), n.id, buy, item, qty, price, deliveries, now, exp));
        d.setDirty();
        return null;
    }

    /**
     * Prend une offre : le contrat est proposé puis accepté par le moteur
     * commun de CommerceService. L'offre n'est retirée qu'en cas de succès.
     * Renvoie null si OK, sinon le motif.
     */
    public static String take(NationData d, Nation taker, Offer o, long now) {
        // Purging first means an expired offer can no longer be taken, even if the caller still
        // holds it.
        purge(d, now);
        if (o == null || !d.offers.contains(o)) {
            return "Cette offre n'existe plus.";
        }
        Nation owner = d.byId(o.nation);
        if (owner == null) {
            return "Cette offre n'existe plus.";
        }
        if (owner.id.equals(taker.id)) {
            return "C'est votre propre offre.";
        }
        // L'auteur vend ou achète : le preneur tient le côté opposé.
        Nation seller = o.buy ? taker : owner;
        Nation buyer = o.buy ? owner : taker;
        Contract.Kind kind = o.deliveries > 1 ? Contract.Kind.REGULIER : Contract.Kind.VENTE;
        int before = d.contracts().size();
        String err = CommerceService.propose(d, seller, buyer, kind, o.item, o.qty,
                "ecus", o.price, o.deliveries, "", now);
        if (err != null) {
            // This matches on propose's message text, so changing that wording in CommerceService
            // stops this message from appearing.
            if (err.contains("déjà en attente")) {
                return "Une proposition privée attend déjà entre " + owner.officialName()
                        + " et votre nation : qu'elle soit acceptée ou refusée d'abord.";
            }
            return err;
        }
        // This relies on propose appending the new contract at the end of the list; an unchanged
        // size means nothing was created.
        Contract c = d.contracts().size() > before ? d.contracts().get(d.contracts().size() - 1) : null;
        if (c == null) {
            return "Contrat impossible.";
        }
        err = CommerceService.accept(d, buyer, c, now);
        if (err != null) {
            // The contract is proposed but not accepted. Removing it keeps it from blocking later
            // takes between the same two nations as a pending proposal.
            d.contracts().remove(c);
            d.setDirty();
            // Trésor de l'auteur épuisé depuis la publication : message clair
            // au preneur.
            if (o.buy && err.startsWith("Votre trésor")) {
                return owner.officialName() + " n'a plus de quoi payer cette offre.";
            }
            return err;
        }
        // The offer is removed only after accept succeeds, so any refusal leaves it open to other
        // takers.
        d.offers.remove(o);
        d.setDirty();
        return null;
    }

    public static String withdraw(NationData d, Nation n, Offer o) {
        // Only the owning nation can withdraw an offer; other nations get the same reply as for a
        // missing one.
        if (o == null || !o.nation.equals(n.id)) {
            return "Offre introuvable.";
        }
        d.offers.remove(o);
        d.setDirty();
        return null;
    }
}
