package fr.beltavan.territoires.nation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Liens de vassalité entre nations.
 *
 * - PUPPET : marionnette, un seul suzerain, révocable.
 * - FUSION : offre de fusion entre deux nations.
 *
 * Le registre des marionnettes (PUPPET) et les offres en attente vivent ici.
 */
public final class Vassals {

    public enum Kind { FUSION, PUPPET }

    /** Offre en attente entre deux nations. */
    public record Offer(UUID from, UUID to, Kind kind, UUID big, long at) {
        /**
         * Assumes big is either from or to. If big matches neither, this returns from.
         */
        public UUID small() { return big.equals(from) ? to : from; }
        public boolean involves(UUID n) { return from.equals(n) || to.equals(n); }
    }

    /** Une marionnette : son suzerain et quand c'est tombé. */
    public record Puppet(UUID overlord, long since) {}

    /** Marionnettes : nation → suzerain. Une nation a AU PLUS un suzerain. */
    private final Map<UUID, Puppet> puppets = new LinkedHashMap<>();
    /** Offres en attente. */
    private final List<Offer> offers = new ArrayList<>();

    private final Runnable dirty;

    /**
     * The owner passes dirty to hear about changes. Every method that changes state runs it,
     * except load.
     */
    Vassals(Runnable dirty) {
        this.dirty = dirty;
    }

    /** Le suzerain d'une marionnette, ou null si la nation est souveraine. */
    public UUID overlord(UUID nation) {
        Puppet p = puppets.get(nation);
        return p == null ? null : p.overlord();
    }

    /** La marionnette et son suzerain direct, ou null si la nation est souveraine. */
    public Puppet puppet(UUID nation) {
        return puppets.get(nation);
    }

    /** Les marionnettes DIRECTES d'une nation (pas les marionnettes de ses marionnettes). */
    public List<UUID> puppetsOf(UUID overlord) {
        List<UUID> out = new ArrayList<>();
        for (Map.Entry<UUID, Puppet> e : puppets.entrySet())
            if (e.getValue().overlord().equals(overlord)) out.add(e.getKey());
        return out;
    }

    /** La table des marionnettes. */
    public Map<UUID, Puppet> all() {
        // This returns the live map, not a copy. Edits made through it do not run dirty.
        return puppets;
    }

    /** Le SOUVERAIN d'une nation : elle-même, ou son suzerain direct si elle est une marionnette. */
    public UUID sovereign(UUID nation) {
        // This follows one level only: a puppet of a puppet gets its direct overlord, not the top
        // of the chain.
        UUID o = overlord(nation);
        return o == null ? nation : o;
    }

    /** Les nations d'un même bloc qu'une nation (le souverain et toutes ses marionnettes, directes). */
    public List<UUID> bloc(UUID nation) {
        UUID s = sovereign(nation);
        List<UUID> out = new ArrayList<>();
        out.add(s);
        out.addAll(puppetsOf(s));
        return out;
    }

    /** Vrai si l'une des deux nations est le suzerain direct de l'autre. */
    public boolean linked(UUID a, UUID b) {
        // equals is called on a and b because overlord returns null for sovereign nations. Both
        // arguments must be non-null.
        return b.equals(overlord(a)) || a.equals(overlord(b));
    }

    /**
     * put replaces any earlier overlord, which keeps at most one per nation. Pending PUPPET offers
     * involving the puppet are dropped; FUSION offers stay.
     */
    public void setPuppet(UUID puppet, UUID overlord, long now) {
        puppets.put(puppet, new Puppet(overlord, now));
        offers.removeIf(o -> o.involves(puppet) && o.kind() == Kind.PUPPET);
        dirty.run();
    }

    /**
     * When the nation was not a puppet, this returns false and does not run dirty.
     */
    public boolean release(UUID puppet) {
        boolean r = puppets.remove(puppet) != null;
        if (r) dirty.run();
        return r;
    }

    /** Toutes les offres en attente. */
    public List<Offer> offers() { return offers; }

    /** L'offre en cours entre deux nations, ou null. */
    public Offer offerBetween(UUID a, UUID b) {
        // Direction is ignored and the first match in insertion order wins. With a equal to b, any
        // offer involving a matches.
        for (Offer o : offers)
            if (o.involves(a) && o.involves(b)) return o;
        return null;
    }

    public void addOffer(Offer o) {
        offers.add(o);
        dirty.run();
    }

    public void removeOffer(Offer o) {
        if (offers.remove(o)) dirty.run();
    }

    /** Oublie une nation supprimée : ses liens de marionnette et ses offres. */
    void forget(UUID nation) {
        boolean r = puppets.remove(nation) != null;
        // This also frees every puppet of the removed nation, so no entry keeps a missing
        // overlord. |= rather than || makes all three removals run.
        r |= puppets.values().removeIf(p -> p.overlord().equals(nation));
        r |= offers.removeIf(o -> o.involves(nation));
        if (r) dirty.run();
    }

    CompoundTag save() {
        CompoundTag t = new CompoundTag();
        ListTag pl = new ListTag();
        puppets.forEach((k, v) -> {
            CompoundTag e = new CompoundTag();
            e.putUUID("p", k); e.putUUID("o", v.overlord()); e.putLong("since", v.since());
            pl.add(e);
        });
        t.put("puppets", pl);
        ListTag ol = new ListTag();
        for (Offer o : offers) {
            CompoundTag e = new CompoundTag();
            e.putUUID("from", o.from()); e.putUUID("to", o.to());
            e.putString("kind", o.kind().name()); e.putUUID("big", o.big()); e.putLong("at", o.at());
            ol.add(e);
        }
        t.put("offers", ol);
        return t;
    }

    void load(CompoundTag t) {
        // Clearing first makes load replace the state rather than merge into it. dirty is not run
        // here. 10 is the NBT compound tag type; a missing list reads as empty.
        puppets.clear(); offers.clear();
        ListTag pl = t.getList("puppets", 10);
        for (int i = 0; i < pl.size(); i++) {
            CompoundTag e = pl.getCompound(i);
            puppets.put(e.getUUID("p"), new Puppet(e.getUUID("o"), e.getLong("since")));
        }
        ListTag ol = t.getList("offers", 10);
        for (int i = 0; i < ol.size(); i++) {
            CompoundTag e = ol.getCompound(i);
            // valueOf throws on a kind name that is not a current constant. save writes name(), so
            // renaming a constant breaks older saves.
            offers.add(new Offer(e.getUUID("from"), e.getUUID("to"),
                    Kind.valueOf(e.getString("kind")), e.getUUID("big"), e.getLong("at")));
        }
    }
}
