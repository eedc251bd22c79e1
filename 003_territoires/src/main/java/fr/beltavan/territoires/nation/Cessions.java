package fr.beltavan.territoires.nation;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.etats.Etat;
import fr.beltavan.territoires.etats.Etats;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Rachat d'États entre nations. L'acheteur fait une offre (état adverse + prix) ; le vendeur l'accepte
 * depuis son panneau. L'argent change instantanément de poches ; l'État passe nation à nation si le
 * vendeur le détient encore. Les offres expirent. Rien ne se passe sans
 * acceptation explicite : pas de vente forcée, pas de vol déguisé.
 */
public final class Cessions {

    /** Offre reçue : {@code buyer} veut l'État {@code state} à {@code seller} pour {@code price}. */
    public record Offer(UUID buyer, UUID seller, int state, long price, long at) {}

    private final List<Offer> offers = new ArrayList<>();
    private final Runnable dirty;

    /** Focus requis de l'acheteur pour proposer un rachat. */
    public static final String UNLOCK = "cession_etats";

    public Cessions(Runnable dirty) {
        this.dirty = dirty;
    }

    public static long expiry() {
        // Config gives hours. For example, 48 h gives 48 × 3 600 000 = 172 800 000 ms.
        return Config.get(Config.CESSION_EXPIRE_H) * 3_600_000L;
    }

    /** Offres encore valables (les périmées sont purgées à la volée). */
    public List<Offer> all(long now) {
        // Expired offers are purged only when this method runs. An offer aged exactly expiry() is
        // kept because the comparison is strict.
        offers.removeIf(o -> now - o.at() > expiry());
        // Returns the live list, not a copy.
        return offers;
    }

    /** L'offre en cours de {@code buyer} sur {@code state}, si elle existe. */
    public Offer find(UUID buyer, int state) {
        for (Offer o : offers) {
            if (o.buyer().equals(buyer) && o.state() == state) return o;
        }
        return null;
    }

    /** Enregistre une offre ; null si elle est acceptée, sinon la raison du refus. Le trésor de
     *  l'acheteur doit couvrir le prix : pas de dette cachée sur une vente. */
    public String propose(NationData d, Nation buyer, int state, long price, long now) {
        Etats g = NationData.grid();
        Etat e = g == null ? null : g.parId(state);
        if (e == null) return "État inconnu.";
        Nation seller = d.ownerOfState(state);
        if (seller == null)
            return e.nom() + " n'appartient à personne : revendiquez-le simplement.";
        if (seller.id.equals(buyer.id)) return e.nom() + " vous appartient déjà.";
        if (!buyer.unlocks.contains(UNLOCK))
            return "Il faut un focus qui autorise le rachat d'États.";
        // Sans droit de revendication sur le pays, pas d'offre. Les États d'origine sont toujours ouverts.
        if (!NationData.isOrigin(buyer, e) && !buyer.hasClaimRight(e.paysMod(), e.nom()))
            return "Vous n'avez aucun droit de revendication sur " + e.nom() + ".";
        // L'État-capitale d'une nation n'est jamais à vendre.
        if (state == seller.capitalState)
            return "On ne peut pas racheter la capitale d'une nation.";
        if (price < Config.get(Config.CESSION_MIN_PRICE))
            return "Prix minimum : " + fr.beltavan.territoires.commerce.Money.fmt(Config.get(Config.CESSION_MIN_PRICE)) + ".";
        // A buyer has at most one pending offer per state. The old one must be removed before a
        // new price can be proposed.
        if (find(buyer.id, state) != null)
            return "Une offre pour " + e.nom() + " est déjà en attente.";
        // The buyer's treasury is brought up to date at now before it is compared with the price.
        fr.beltavan.territoires.commerce.Money.settle(buyer, now);
        // The small epsilon stops a floating treasury that equals the price from being refused for
        // rounding.
        if (buyer.treasury + 1e-9 < price) return "Trésor insuffisant pour cette offre.";
        // No money is set aside here. accept checks the treasury again at transfer time.
        offers.add(new Offer(buyer.id, seller.id, state, price, now));
        dirty.run();
        return null;
    }

    public boolean remove(UUID buyer, int state) {
        boolean r = offers.removeIf(o -> o.buyer().equals(buyer) && o.state() == state);
        if (r) dirty.run();
        return r;
    }

    /** Le vendeur accepte : propriété et trésor vérifiés au moment du transfert, pas de l'offre. */
    public String accept(NationData d, Nation seller, UUID buyerId, int state, long now) {
        Offer o = find(buyerId, state);
        if (o == null || !o.seller().equals(seller.id)) return "Cette offre n'existe plus.";
        Nation buyer = d.byId(buyerId);
        Etat e = NationData.grid() == null ? null : NationData.grid().parId(state);
        if (buyer == null || e == null) { remove(buyerId, state); return "Cette offre n'est plus valable."; }
        // An unowned state yields null, which never equals seller.id. The offer is then dropped.
        if (!seller.id.equals(d.ownerOfState(state) == null ? null : d.ownerOfState(state).id)) {
            remove(buyerId, state);
            return e.nom() + " ne vous appartient plus.";
        }
        fr.beltavan.territoires.commerce.Money.settle(buyer, now);
        // The offer is kept in this case, so the seller can accept later if the buyer's treasury
        // recovers.
        if (buyer.treasury + 1e-9 < o.price())
            return buyer.officialName() + " n'a plus assez d'argent au trésor.";
        // The unclaim runs before any money moves. If it is refused, nothing has changed. Any
        // result other than UNCLAIMED is reported as capital or split.
        ClaimResult r = d.unclaimState(seller, state);
        if (r != ClaimResult.UNCLAIMED)
            return "Impossible de céder " + e.nom() + " : " + (r == ClaimResult.CAPITAL
                    ? "c'est votre capitale." : "cela couperait votre territoire en deux.");
        // The state must be free before it can be granted, so the unclaim has to come first.
        d.grantState(buyer, state);
        // The seller is settled before the credit, so the price does not count in the earlier
        // balance.
        fr.beltavan.territoires.commerce.Money.settle(seller, now);
        buyer.treasury -= o.price();
        seller.treasury += o.price();
        remove(buyerId, state);
        d.setDirty();
        return null;
    }

    // --- persistance ---

    public net.minecraft.nbt.ListTag save() {
        net.minecraft.nbt.ListTag l = new net.minecraft.nbt.ListTag();
        for (var o : offers) {
            net.minecraft.nbt.CompoundTag t = new net.minecraft.nbt.CompoundTag();
            t.putUUID("buyer", o.buyer());
            t.putUUID("seller", o.seller());
            t.putInt("state", o.state());
            t.putLong("price", o.price());
            t.putLong("at", o.at());
            l.add(t);
        }
        return l;
    }

    public void load(net.minecraft.nbt.ListTag l) {
        offers.clear();
        for (int i = 0; i < l.size(); i++) {
            var t = l.getCompound(i);
            offers.add(new Offer(t.getUUID("buyer"), t.getUUID("seller"), t.getInt("state"),
                    t.getLong("price"), t.getLong("at")));
        }
    }

    /** Aides de type NBT. */
    static net.minecraft.nbt.ListTag empty() { return new net.minecraft.nbt.ListTag(); }
    /**
     * Element type to pass when reading a list of offers back from NBT.
     */
    static int tagType() { return net.minecraft.nbt.Tag.TAG_COMPOUND; }
}
