/*
 * Keeps pending transfers of states between nations in one list, in two directions: a buyer's
 * purchase offer (propose, settled by accept) and a seller's cession offer (offerCession, settled
 * by acceptCession). Both kinds are keyed by the receiving nation's id and the state id, so find
 * and remove handle them alike. Accepting checks ownership, war locks and treasury again, then
 * unclaims the state from the seller, grants it to the receiver and moves the price between
 * treasuries. Adding and removing offers runs the dirty callback, and save and load carry the list
 * through NBT.
 */
package fr.beltavan.territoires.nation;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.api.WarHooks;
import fr.beltavan.territoires.commerce.Money;
import fr.beltavan.territoires.etats.Etat;
import fr.beltavan.territoires.etats.Etats;
import fr.beltavan.territoires.util.Tr;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Rachat d'États entre nations (« cession_etats », doit être débloqué
 * par un focus). L'acheteur propose un prix payé depuis son trésor ; le
 * vendeur accepte, sinon l'offre expire.
 */
public final class Cessions {

    /**
     * The buyer field always holds the nation that would receive the state and pay for it, and
     * fromSeller tells which side must accept. The at field is in milliseconds, because all()
     * compares it with now and expiry().
     */
    public record Offer(UUID buyer, UUID seller, int state, long price, long at, boolean fromSeller) {
        /** Offre émise par l'ACHETEUR (fromSeller = false). */
        public Offer(UUID buyer, UUID seller, int state, long price, long at) {
            // Buyer-side offers, as built by propose, default fromSeller to false.
            this(buyer, seller, state, price, at, false);
        }
    }

    /**
     * Holds at most one offer per (receiver, state) pair when it is built through propose and
     * offerCession, because both refuse a pair that find already matches.
     */
    private final List<Offer> offers = new ArrayList<>();
    private final Runnable dirty;
    public static final String UNLOCK = "cession_etats";

    public Cessions(Runnable dirty) {
        this.dirty = dirty;
    }

    /**
     * Turns the configured lifetime in hours into milliseconds: 48 hours gives 48 × 3,600,000 =
     * 172,800,000 ms.
     */
    public static long expiry() {
        return Config.get(Config.CESSION_EXPIRE_H) * 3_600_000L;
    }

    // ---- Requêtes ----

    public List<Offer> all(long now) {
        // Pruning happens here: an offer made at time t is dropped once now − t exceeds expiry().
        // The live list is returned rather than a copy.
        offers.removeIf(o -> now - o.at() > expiry());
        return offers;
    }

    /**
     * Matches on receiver and state only and ignores fromSeller, so a purchase offer and a cession
     * for the same pair block each other.
     */
    public Offer find(UUID buyer, int state) {
        for (Offer o : offers)
            if (o.buyer().equals(buyer) && o.state() == state)
                return o;

        return null;
    }

    // ---- Actions ----

    /** @return null si l'offre est enregistrée, sinon la raison du refus. */
    public String propose(NationData d, Nation buyer, int state, long price, long now) {
        // A null grid is treated like an unknown state.
        Etats g = NationData.grid();
        Etat e = g == null ? null : g.parId(state);

        if (e == null)
            return "État inconnu.";

        // The checks run in a fixed order, and only the first failure is returned as the message.
        Nation seller = d.ownerOfState(state);

        if (seller == null)
            return Tr.f("%s n'appartient à personne : revendiquez-le simplement.", e.nom());

        if (seller.id.equals(buyer.id))
            return Tr.f("%s vous appartient déjà.", e.nom());

        String lock = WarHooks.locked(state);
        if (lock != null)
            return e.nom() + " : " + lock;

        if (!buyer.unlocks.contains(UNLOCK))
            return "Il faut un focus qui autorise le rachat d'États.";

        if (!(NationData.isOrigin(buyer, e) || buyer.hasClaimRight(e.paysMod(), e.nom())))
            return Tr.f("Vous n'avez aucun droit de revendication sur %s.", e.nom());

        if (state == seller.capitalState)
            return "On ne peut pas racheter la capitale d'une nation.";

        if (price < Config.get(Config.CESSION_MIN_PRICE))
            return Tr.f("Prix minimum : %s.", Money.fmt(Config.get(Config.CESSION_MIN_PRICE)));

        if (find(buyer.id, state) != null)
            return Tr.f("Une offre pour %s est déjà en attente.", e.nom());

        // The buyer's treasury is brought up to now before it is read. The 1e-9 tolerance keeps a
        // treasury that equals the price, up to rounding, from being refused.
        Money.settle(buyer, now);

        if (buyer.treasury + 1e-9 < price)
            return "Trésor insuffisant pour cette offre.";

        // No money is held back here, so funds are checked again when the seller accepts.
        offers.add(new Offer(buyer.id, seller.id, state, price, now));
        dirty.run();
        return null;
    }

    /** Le VENDEUR propose de céder un de ses États
     *  à `receiver` contre `price`. */
    public String offerCession(NationData d, Nation seller, Nation receiver, int state, long price, long now) {
        Etats g = NationData.grid();
        Etat e = g == null ? null : g.parId(state);

        if (e == null)
            return "État inconnu.";

        // Compares references, so ownerOfState must return the same Nation instance that the
        // caller passes as seller.
        if (d.ownerOfState(state) != seller)
            return Tr.f("%s ne vous appartient pas.", e.nom());

        if (receiver.id.equals(seller.id))
            return "Choisissez une autre nation.";

        String lock = WarHooks.locked(state);
        if (lock != null)
            return e.nom() + " : " + lock;

        if (state == seller.capitalState)
            return "Votre capitale ne se cède pas.";

        // Unlike propose, no unlock or claim right is required, but nations at war, rivals and
        // hostile nations are refused.
        Diplomacy.Relation r = d.diplomacy().relation(seller.id, receiver.id);

        if (r == Diplomacy.Relation.GUERRE || r == Diplomacy.Relation.RIVAL || r == Diplomacy.Relation.HOSTILE)
            return "Pas de cession à une nation ennemie ou rivale (la paix se négocie par traité).";

        // A price of zero is allowed, and acceptCession then skips the payment.
        if (price < 0)
            return "Prix invalide.";

        if (find(receiver.id, state) != null)
            return Tr.f("Une proposition pour %s est déjà en attente avec cette nation.", e.nom());

        // The receiver goes in the buyer slot so that find(receiver.id, state) and remove reach
        // this cession.
        offers.add(new Offer(receiver.id, seller.id, state, price, now, true));
        dirty.run();
        return null;
    }

    /** Accepte une cession proposée par le vendeur. null = ok. */
    public String acceptCession(NationData d, Nation receiver, UUID sellerId, int state, long now) {
        Offer o = find(receiver.id, state);

        if (o == null || !o.fromSeller() || !o.seller().equals(sellerId))
            return "Cette proposition n'existe plus.";

        Nation seller = d.byId(sellerId);
        Etat e = NationData.grid() == null ? null : NationData.grid().parId(state);

        // Offers that can no longer apply are deleted. Failures from war locks, money or
        // unclaiming return early and leave the offer pending.
        if (seller == null || e == null || d.ownerOfState(state) != seller) {
            remove(receiver.id, state);
            return "Cette proposition n'est plus valable.";
        }

        String lock = WarHooks.locked(state);
        if (lock != null)
            return e.nom() + " : " + lock;

        Money.settle(receiver, now);

        if (o.price() > 0 && receiver.treasury + 1e-9 < o.price())
            return "Trésor insuffisant pour payer cette cession.";

        // The seller gives up the state before the receiver is granted it, and any result other
        // than UNCLAIMED stops the transfer before any land or money moves. CAPITAL gets its own
        // message, and every other result is reported as a territory split.
        ClaimResult r = d.unclaimState(seller, state);
        if (r != ClaimResult.UNCLAIMED)
            return Tr.f("%s ne peut plus être cédé : %s", e.nom(),
                    r == ClaimResult.CAPITAL ? "c'est sa capitale." : "cela couperait son territoire en deux.");

        d.grantState(receiver, state);

        // The seller is settled at now before it is credited, as the receiver was before the funds
        // check.
        if (o.price() > 0) {
            Money.settle(seller, now);
            receiver.treasury -= o.price();
            seller.treasury += o.price();
        }

        remove(receiver.id, state);
        d.setDirty();
        return null;
    }

    /** Retire une offre. */
    public boolean remove(UUID buyer, int state) {
        // Deletes an offer in either direction for the pair. The dirty callback runs only when
        // something was removed.
        boolean r = offers.removeIf(o -> o.buyer().equals(buyer) && o.state() == state);

        if (r)
            dirty.run();

        return r;
    }

    /** Le vendeur accepte : transfert + paiement. Retourne null si ok, sinon
     *  la raison. */
    public String accept(NationData d, Nation seller, UUID buyerId, int state, long now) {
        Offer o = find(buyerId, state);

        // Only a purchase offer (fromSeller false) addressed to this seller can be accepted here,
        // and cessions go through acceptCession.
        if (o == null || o.fromSeller() || !o.seller().equals(seller.id))
            return "Cette offre n'existe plus.";

        Nation buyer = d.byId(buyerId);
        Etat e = NationData.grid() == null ? null : NationData.grid().parId(state);

        if (buyer == null || e == null) {
            remove(buyerId, state);
            return "Cette offre n'est plus valable.";
        }

        // Compares ids so that an unowned state (a null owner) counts as no longer the seller's
        // rather than throwing.
        if (!seller.id.equals(d.ownerOfState(state) == null ? null : d.ownerOfState(state).id)) {
            remove(buyerId, state);
            return Tr.f("%s ne vous appartient plus.", e.nom());
        }

        String lock = WarHooks.locked(state);
        if (lock != null)
            return e.nom() + " : " + lock;

        Money.settle(buyer, now);

        // The buyer's funds can have dropped since the offer, so they are checked again after
        // settling.
        if (buyer.treasury + 1e-9 < o.price())
            return Tr.f("%s n'a plus assez d'argent au trésor.", buyer.officialName());

        ClaimResult r = d.unclaimState(seller, state);
        if (r != ClaimResult.UNCLAIMED)
            return Tr.f("Impossible de céder %s : %s", e.nom(),
                    r == ClaimResult.CAPITAL ? "c'est votre capitale." : "cela couperait votre territoire en deux.");

        d.grantState(buyer, state);

        // The seller is settled before it is credited, and the full price always moves, even when
        // it is zero.
        Money.settle(seller, now);
        buyer.treasury -= o.price();
        seller.treasury += o.price();

        remove(buyerId, state);
        d.setDirty();
        return null;
    }

    // ---- Persistance ----

    public ListTag save() {
        ListTag l = new ListTag();

        for (Offer o : offers) {
            CompoundTag t = new CompoundTag();

            t.putUUID("buyer", o.buyer());
            t.putUUID("seller", o.seller());
            t.putInt("state", o.state());
            t.putLong("price", o.price());
            t.putLong("at", o.at());
            // The flag is written only when true. On load, getBoolean on a missing key yields
            // false, so purchase offers keep their direction.
            if (o.fromSeller())
                t.putBoolean("fromSeller", true);
            l.add(t);
        }

        return l;
    }

    public void load(ListTag l) {
        // Replaces the current list. Old offers are not filtered here and are only pruned when
        // all() is next called.
        offers.clear();

        for (int i = 0; i < l.size(); i++) {
            CompoundTag t = l.getCompound(i);
            offers.add(new Offer(t.getUUID("buyer"), t.getUUID("seller"), t.getInt("state"),
                    t.getLong("price"), t.getLong("at"), t.getBoolean("fromSeller")));
        }
    }

    /**
     * Give an empty list and the compound tag type, which matches the entries that save writes.
     */
    static ListTag empty() { return new ListTag(); }
    static int tagType() { return Tag.TAG_COMPOUND; }
}
