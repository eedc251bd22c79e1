/*
 * Keeps four lists of ties between nations: guarantees of one nation by another, assistance calls
 * raised against guarantors, unions between two nations, and pending union proposals. The mutators
 * other than load run the dirty callback given at construction when they change something, so the
 * owner knows to persist. save writes the four lists into one NBT compound, and load replaces all
 * of them from it. Removing a guarantee also clears the calls made under it, and openCalls prunes
 * calls against a Diplomacy lookup before listing them. forget wipes every entry that names a
 * nation.
 */
package fr.beltavan.territoires.nation;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/** Guarantees, unions and assistance calls. */
public final class Guarantees {

    /**
     * One ordered pair in which guarantor protects protege; since and union are stored exactly as
     * the caller of add passed them.
     */
    public record Guarantee(UUID guarantor, UUID protege, long since, boolean union) {}
    /**
     * Records that guarantor was called to help victim against aggressor at time at; call renews
     * it, while remove and openCalls prune it.
     */
    public record Call(UUID guarantor, UUID victim, UUID aggressor, long at) {}
    /**
     * Two-nation union; proposer and acceptor keep their order, but involves and other treat the
     * pair symmetrically.
     */
    public record Union(UUID proposer, UUID acceptor, long since, boolean paidGuarantee) {
        public boolean involves(UUID nation) {
            return proposer.equals(nation) || acceptor.equals(nation);
        }
        public UUID other(UUID nation) {
            // Any nation that is not the proposer, including one outside the union, gets proposer
            // back; only the proposer gets acceptor.
            return proposer.equals(nation) ? acceptor : proposer;
        }
    }
    public record Proposal(UUID from, UUID to, long at) {}

    private final List<Guarantee> guarantees = new ArrayList<>();
    private final List<Call> calls = new ArrayList<>();
    private final List<Union> unions = new ArrayList<>();
    private final List<Proposal> proposals = new ArrayList<>();
    /**
     * Run after a change so the owner can mark its data for saving; load never runs it.
     */
    private final Runnable dirty;

    Guarantees(Runnable dirty) { this.dirty = dirty; }

    /**
     * These getters hand out the internal lists themselves, so edits made through them skip the
     * dirty callback.
     */
    public List<Guarantee> all() { return guarantees; }
    public List<Union> unions() { return unions; }
    public List<Proposal> proposals() { return proposals; }
    public List<Call> calls() { return calls; }

    /**
     * Returns the first guarantee for this exact ordered pair, or null; add keeps at most one per
     * pair.
     */
    public Guarantee find(UUID guarantor, UUID protege) {
        for (Guarantee g : guarantees)
            if (g.guarantor().equals(guarantor) && g.protege().equals(protege)) return g;
        return null;
    }

    /**
     * Gathers every guarantee whose protege matches, in insertion order; when there are none it
     * returns an empty list, not null.
     */
    public List<Guarantee> guarantorsOf(UUID protege) {
        List<Guarantee> out = new ArrayList<>();
        for (Guarantee g : guarantees) if (g.protege().equals(protege)) out.add(g);
        return out;
    }

    public void add(UUID guarantor, UUID protege, long now, boolean union) {
        // Replacing rather than appending keeps one guarantee per ordered pair; adding the pair
        // again refreshes since and union.
        guarantees.removeIf(g -> g.guarantor().equals(guarantor) && g.protege().equals(protege));
        guarantees.add(new Guarantee(guarantor, protege, now, union));
        dirty.run();
    }

    public void remove(UUID guarantor, UUID protege) {
        boolean r = guarantees.removeIf(g -> g.guarantor().equals(guarantor) && g.protege().equals(protege));
        // Calls raised under this guarantee go with it, whatever their aggressor; dirty runs only
        // if either list shrank.
        r |= calls.removeIf(c -> c.guarantor().equals(guarantor) && c.victim().equals(protege));
        if (r) dirty.run();
    }

    public Union unionOf(UUID nation) {
        // Returns the first union found; addUnion does not check whether either nation already
        // belongs to one.
        for (Union u : unions) if (u.involves(nation)) return u;
        return null;
    }

    public void addUnion(Union u) {
        unions.add(u);
        // any pending proposal involving either nation is dropped
        proposals.removeIf(p -> p.from().equals(u.proposer()) || p.to().equals(u.proposer())
                || p.from().equals(u.acceptor()) || p.to().equals(u.acceptor()));
        dirty.run();
    }

    public void removeUnion(Union u) {
        // Matches by record equality, so all four components must agree.
        if (unions.remove(u)) dirty.run();
    }

    public Proposal proposal(UUID from, UUID to) {
        // The lookup is directional: a proposal from B to A is not found when asking for one from
        // A to B.
        for (Proposal p : proposals) if (p.from().equals(from) && p.to().equals(to)) return p;
        return null;
    }

    public void propose(UUID from, UUID to, long now) {
        // Proposing again in the same direction replaces the old entry with a fresh time; a
        // proposal in the opposite direction is left alone.
        proposals.removeIf(p -> p.from().equals(from) && p.to().equals(to));
        proposals.add(new Proposal(from, to, now));
        dirty.run();
    }

    public void removeProposal(Proposal p) {
        if (proposals.remove(p)) dirty.run();
    }

    /** Guarantors who owe their services when {@code victim} is attacked by
     *  {@code aggressor}; a call is recorded (or renewed) for each. */
    public List<Guarantee> call(UUID aggressor, UUID victim, long now) {
        List<Guarantee> out = new ArrayList<>();
        for (Guarantee g : guarantees)
            if (g.protege().equals(victim) && !g.guarantor().equals(aggressor)) {
                // An earlier call for the same guarantor, victim and aggressor is dropped first,
                // so each triple holds one call stamped now; calling at 10 and again at 20 leaves
                // one call at 20.
                calls.removeIf(c -> c.guarantor().equals(g.guarantor())
                        && c.victim().equals(victim) && c.aggressor().equals(aggressor));
                calls.add(new Call(g.guarantor(), victim, aggressor, now));
                out.add(g);
            }
        // Calls changed only if at least one guarantor was called, so dirty runs only then.
        if (!out.isEmpty()) dirty.run();
        return out;
    }

    public Call findCall(UUID guarantor, UUID victim, UUID aggressor) {
        for (Call c : calls)
            if (c.guarantor().equals(guarantor) && c.victim().equals(victim)
                    && c.aggressor().equals(aggressor)) return c;
        return null;
    }

    public void removeCall(Call c) {
        if (calls.remove(c)) dirty.run();
    }

    /** Open calls binding {@code guarantor}, purged of those made pointless
     *  (the war has ended or the guarantee is gone). */
    public List<Call> openCalls(UUID guarantor, Diplomacy dip) {
        // First purge, across all guarantors: a call goes when dip.war for its aggressor and
        // victim returns null, or when find no longer sees its guarantee.
        if (calls.removeIf(c -> dip.war(c.aggressor(), c.victim()) == null
                || find(c.guarantor(), c.victim()) == null)) dirty.run();
        List<Call> out = new ArrayList<>();
        // Then list this guarantor's calls for which dip.war(guarantor, aggressor) is null; a call
        // with a non-null result stays stored but is not returned.
        for (Call c : calls)
            if (c.guarantor().equals(guarantor) && dip.war(guarantor, c.aggressor()) == null)
                out.add(c);
        return out;
    }

    void forget(UUID nation) {
        // Removes the nation in every role, so no guarantee, call, proposal or union keeps a
        // reference to it.
        boolean r = guarantees.removeIf(g -> g.guarantor().equals(nation) || g.protege().equals(nation));
        r |= calls.removeIf(c -> c.guarantor().equals(nation) || c.victim().equals(nation)
                || c.aggressor().equals(nation));
        r |= proposals.removeIf(p -> p.from().equals(nation) || p.to().equals(nation));
        r |= unions.removeIf(u -> u.involves(nation));
        if (r) dirty.run();
    }

    CompoundTag save() {
        // Writes four list tags under fixed keys with short field names for each entry; load reads
        // these same keys back.
        CompoundTag t = new CompoundTag();
        ListTag gl = new ListTag();
        for (Guarantee g : guarantees) {
            CompoundTag e = new CompoundTag();
            e.putUUID("g", g.guarantor()); e.putUUID("p", g.protege());
            e.putLong("since", g.since()); e.putBoolean("union", g.union());
            gl.add(e);
        }
        t.put("guarantees", gl);
        ListTag cl = new ListTag();
        for (Call c : calls) {
            CompoundTag e = new CompoundTag();
            e.putUUID("g", c.guarantor()); e.putUUID("v", c.victim());
            e.putUUID("a", c.aggressor()); e.putLong("at", c.at());
            cl.add(e);
        }
        t.put("calls", cl);
        ListTag ul = new ListTag();
        for (Union u : unions) {
            CompoundTag e = new CompoundTag();
            e.putUUID("p", u.proposer()); e.putUUID("a", u.acceptor());
            e.putLong("since", u.since()); e.putBoolean("paid", u.paidGuarantee());
            ul.add(e);
        }
        t.put("unions", ul);
        ListTag pl = new ListTag();
        for (Proposal p : proposals) {
            CompoundTag e = new CompoundTag();
            e.putUUID("f", p.from()); e.putUUID("t", p.to());
            e.putLong("at", p.at());
            pl.add(e);
        }
        t.put("proposals", pl);
        return t;
    }

    void load(CompoundTag t) {
        // Every list is cleared first, so loading replaces state instead of merging into it.
        guarantees.clear(); calls.clear(); unions.clear(); proposals.clear();
        // Type 10 asks for compound elements; a missing key yields an empty list, so an absent
        // section loads as empty.
        ListTag gl = t.getList("guarantees", 10);
        for (int i = 0; i < gl.size(); i++) {
            CompoundTag e = gl.getCompound(i);
            guarantees.add(new Guarantee(e.getUUID("g"), e.getUUID("p"), e.getLong("since"),
                    e.getBoolean("union")));
        }
        ListTag cl = t.getList("calls", 10);
        for (int i = 0; i < cl.size(); i++) {
            CompoundTag e = cl.getCompound(i);
            calls.add(new Call(e.getUUID("g"), e.getUUID("v"), e.getUUID("a"), e.getLong("at")));
        }
        ListTag ul = t.getList("unions", 10);
        for (int i = 0; i < ul.size(); i++) {
            CompoundTag e = ul.getCompound(i);
            unions.add(new Union(e.getUUID("p"), e.getUUID("a"), e.getLong("since"),
                    e.getBoolean("paid")));
        }
        ListTag pl = t.getList("proposals", 10);
        for (int i = 0; i < pl.size(); i++) {
            CompoundTag e = pl.getCompound(i);
            proposals.add(new Proposal(e.getUUID("f"), e.getUUID("t"), e.getLong("at")));
        }
    }
}
