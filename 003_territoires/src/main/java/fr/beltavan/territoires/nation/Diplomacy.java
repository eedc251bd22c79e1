package fr.beltavan.territoires.nation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Relations inter-nations + propositions en attente. Une entrée par paire de nations, gérée par
 * NationData. Les traces d'une nation dissoute sont effacées par {@link #forget}.
 */
public class Diplomacy {

    public enum Relation {
        NEUTRE("Neutre"),
        ALLIANCE("Alliance"),
        PACTE("Pacte de non-agression"),
        RIVAL("Rival"),
        HOSTILE("Hostile envers vous"),
        /** Guerre déclarée : voir {@link War}. */
        GUERRE("En guerre"),
        /** Proposition de paix en attente : jamais stockée comme relation. */
        PAIX("Traité de paix");

        public final String label;

        Relation(String label) {
            this.label = label;
        }
    }

    /** Proposition en attente : {@code from} fait la demande à {@code to}. */
    public record Proposal(UUID from, UUID to, Relation type, long time) {}

    /** Paires mutuelles : clé = ids triés. */
    private final Map<String, Relation> mutual = new HashMap<>();
    /** Rivalités unilatérales : from>to, indépendantes : A peut dire B rival sans que B ne le dise. */
    private final Set<String> rivals = new HashSet<>();
    private final List<Proposal> proposals = new ArrayList<>();
    /** Guerres : clé de paire triée, comme {@link #mutual} (une guerre lie les deux nations). */
    public record War(UUID declarer, long declaredAt, long startsAt) {}

    private final Map<String, War> wars = new HashMap<>();
    private final Runnable dirty;

    Diplomacy(Runnable dirty) {
        this.dirty = dirty;
    }

    private static String pair(UUID a, UUID b) {
        // The two ids are sorted, so (a, b) and (b, a) map to the same key. Wars and mutual
        // relations are symmetric.
        return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
    }

    private static String dir(UUID from, UUID to) {
        // Ordered key: "A>B" means A declared B rival. It does not imply B>A.
        return from + ">" + to;
    }

    public Relation relation(UUID a, UUID b) {
        // The order of checks sets precedence: war, then mutual relation, then own rivalry, then
        // the other side's. If both sides declared rivalry, each one sees RIVAL.
        if (wars.containsKey(pair(a, b))) return Relation.GUERRE; // la guerre prime sur tout
        Relation m = mutual.get(pair(a, b));
        if (m != null) return m;
        if (rivals.contains(dir(a, b))) return Relation.RIVAL;
        if (rivals.contains(dir(b, a))) return Relation.HOSTILE;
        return Relation.NEUTRE;
    }

    /** La guerre entre {@code a} et {@code b}, si elle existe (même non encore déclenchée). */
    public War war(UUID a, UUID b) {
        return wars.get(pair(a, b));
    }

    /** Vrai si {@code a} et {@code b} sont en guerre ET que les hostilités ont commencé (préavis
     *  écoulé). */
    public boolean atWar(UUID a, UUID b, long now) {
        War w = wars.get(pair(a, b));
        // Before startsAt the war exists and relation() already returns GUERRE, but hostilities
        // are not active.
        return w != null && now >= w.startsAt();
    }

    /** Vrai si {@code a} est en guerre déclenchée avec au moins une nation. */
    public boolean atWarAny(UUID a, long now) {
        String s = a.toString();
        for (var e : wars.entrySet())
            if (e.getKey().contains(s) && now >= e.getValue().startsAt()) return true;
        return false;
    }

    /** Nations avec qui {@code a} est en guerre (déclarée, qu'elles aient commencé ou non). */
    public java.util.List<UUID> enemies(UUID a) {
        java.util.List<UUID> out = new java.util.ArrayList<>();
        String s = a.toString();
        for (String k : wars.keySet())
            if (k.contains(s))
                for (String part : k.split("\\|"))
                    if (!part.equals(s)) out.add(UUID.fromString(part));
        return out;
    }

    /**
     * Null si {@code from} peut déclarer la guerre à {@code to}, sinon la raison d'interdiction.
     * Le casus belli est d'avoir soi-même déclaré l'autre nation rivale.
     */
    public String canDeclareWar(UUID from, UUID to) {
        if (from.equals(to)) return "Impossible avec votre propre nation.";
        Relation r = relation(from, to);
        if (r == Relation.GUERRE) return "Vous êtes déjà en guerre avec cette nation.";
        // On ne passe pas directement d'une alliance ou d'un pacte à la guerre : d'abord rompre,
        // puis déclarer le rival, puis la guerre.
        if (r != Relation.RIVAL)
            return "Déclarez d'abord cette nation rivale (rompez avant toute alliance ou pacte).";
        return null;
    }

    /** Ouvre la guerre : la relation mutuelle (alliance ou pacte) est rompue, les propositions en
     *  attente entre les deux sont soldées, les hostilités sont différées de {@code noticeMs}
     *  (préavis). {@code noticeMs} = 0 → immédiat. */
    public void declareWar(UUID from, UUID to, long now, long noticeMs) {
        // The alliance or pact and pending proposals are cleared before the war is recorded.
        // relation() would report GUERRE anyway, but they would survive peace otherwise.
        mutual.remove(pair(from, to));
        removeProposals(from, to);
        // For example, now = 1 000 and noticeMs = 60 000 give startsAt = 61 000.
        wars.put(pair(from, to), new War(from, now, now + noticeMs));
        dirty.run();
    }

    /** Paix : peut intervenir à TOUT moment (même avant le déclenchement) ; neutralité remise. */
    public void makePeace(UUID a, UUID b) {
        wars.remove(pair(a, b));
        // Rivalries are cleared in both directions. After peace the relation is NEUTRE, and
        // another war needs a new rivalry first.
        rivals.remove(dir(a, b));
        rivals.remove(dir(b, a));
        removeProposals(a, b);
        dirty.run();
    }

    public Proposal proposal(UUID from, UUID to) {
        for (var p : proposals) if (p.from().equals(from) && p.to().equals(to)) return p;
        return null;
    }

    public List<Proposal> incoming(UUID to) {
        List<Proposal> out = new ArrayList<>();
        for (var p : proposals) if (p.to().equals(to)) out.add(p);
        return out;
    }

    /** Null si la proposition est autorisée, sinon la raison d'interdiction. */
    public String canPropose(UUID from, UUID to, Relation type) {
        if (from.equals(to)) return "Impossible avec votre propre nation.";
        Relation r = relation(from, to);
        // Paix : seulement pendant une guerre. Pas de proposition ordinaire pendant une guerre.
        if (type == Relation.PAIX) {
            // Peace is proposed only during a war. Only the same direction is checked for
            // duplicates, so each side may have its own peace proposal pending.
            if (r != Relation.GUERRE) return "Vous n'êtes pas en guerre avec cette nation.";
            if (proposal(from, to) != null) return "Une proposition de paix est déjà en attente.";
            return null;
        }
        if (r == Relation.GUERRE) return "Vous êtes en guerre : proposez d'abord la paix.";
        if (r == Relation.RIVAL) return "Vous avez déclaré cette nation rivale. Revenez d'abord à la neutralité.";
        if (r == Relation.HOSTILE) return "Cette nation vous considère comme rivale.";
        // Compares with the stored relation. Proposing the relation already in force is refused.
        if (r == type) return "Cette relation existe déjà.";
        // Le pacte ne se propose jamais par-dessus une alliance.
        if (r == Relation.ALLIANCE && type == Relation.PACTE) return "Vous êtes déjà alliés.";
        if (proposal(from, to) != null) return "Une proposition est déjà en attente.";
        // A pending proposal in the other direction blocks a new one. The player must answer it
        // instead.
        if (proposal(to, from) != null) return "Cette nation vous a déjà fait une proposition : répondez-y.";
        return null;
    }

    /**
     * No checks are made here. Callers are expected to have called canPropose first.
     */
    public void propose(UUID from, UUID to, Relation type, long now) {
        proposals.add(new Proposal(from, to, type, now));
        dirty.run();
    }

    /** Accepte la proposition de {@code from} vers {@code to}. @return la relation établie, ou null. */
    public Relation accept(UUID to, UUID from) {
        Proposal p = proposal(from, to);
        if (p == null) return null;
        // PAIX is never stored in mutual. Accepting it ends the war and resets to neutral through
        // makePeace.
        if (p.type() == Relation.PAIX) { // le traité met fin à la guerre et remet la neutralité
            makePeace(from, to);
            return Relation.PAIX;
        }
        // Overwrites any existing mutual relation, for example upgrading a pact to an alliance.
        mutual.put(pair(from, to), p.type());
        // Clears pending proposals in both directions, including any counter-proposal.
        removeProposals(from, to);
        dirty.run();
        return p.type();
    }

    /** Refuse/annule la proposition de {@code from} vers {@code to}. */
    public boolean decline(UUID to, UUID from) {
        Proposal p = proposal(from, to);
        if (p == null) return false;
        proposals.remove(p);
        dirty.run();
        return true;
    }

    /** Rompt une relation mutuelle (retour à la neutralité). */
    public boolean breakRelation(UUID a, UUID b) {
        // Affects only mutual relations. Rivalries and wars are left unchanged.
        boolean r = mutual.remove(pair(a, b)) != null;
        if (r) dirty.run();
        return r;
    }

    /** Déclare {@code to} rivale : l'alliance ou le pacte existant est rompu, les propositions
     *  entre les deux sont soldées. */
    public void declareRival(UUID from, UUID to) {
        mutual.remove(pair(from, to));
        removeProposals(from, to);
        // Only this direction is added. Any rivalry the other side declared stays as it is.
        rivals.add(dir(from, to));
        dirty.run();
    }

    public boolean neutral(UUID from, UUID to) {
        // Removes only this side's rivalry. The other side may still see this nation as HOSTILE.
        boolean r = rivals.remove(dir(from, to));
        if (r) dirty.run();
        return r;
    }

    /** Efface toutes les traces d'une nation (relations, propositions, guerres) — appelé à la dissolution. */
    void forget(UUID nation) {
        // No dirty callback is run here. The caller is responsible for marking the data changed.
        String s = nation.toString();
        mutual.keySet().removeIf(k -> k.contains(s));
        rivals.removeIf(k -> k.contains(s));
        proposals.removeIf(p -> p.from().equals(nation) || p.to().equals(nation));
        wars.keySet().removeIf(k -> k.contains(s));
    }

    private void removeProposals(UUID a, UUID b) {
        proposals.removeIf(p -> (p.from().equals(a) && p.to().equals(b))
                || (p.from().equals(b) && p.to().equals(a)));
    }

    // --- persistance ---

    net.minecraft.nbt.CompoundTag save() {
        net.minecraft.nbt.CompoundTag t = new net.minecraft.nbt.CompoundTag();
        net.minecraft.nbt.ListTag m = new net.minecraft.nbt.ListTag();
        mutual.forEach((k, v) -> {
            net.minecraft.nbt.CompoundTag e = new net.minecraft.nbt.CompoundTag();
            e.putString("pair", k);
            e.putString("type", v.name());
            m.add(e);
        });
        t.put("mutual", m);
        net.minecraft.nbt.ListTag r = new net.minecraft.nbt.ListTag();
        for (String k : rivals) {
            net.minecraft.nbt.CompoundTag e = new net.minecraft.nbt.CompoundTag();
            e.putString("dir", k);
            r.add(e);
        }
        t.put("rivals", r);
        net.minecraft.nbt.ListTag p = new net.minecraft.nbt.ListTag();
        for (var pr : proposals) {
            net.minecraft.nbt.CompoundTag e = new net.minecraft.nbt.CompoundTag();
            e.putUUID("from", pr.from());
            e.putUUID("to", pr.to());
            e.putString("type", pr.type().name());
            e.putLong("time", pr.time());
            p.add(e);
        }
        t.put("proposals", p);
        net.minecraft.nbt.ListTag w = new net.minecraft.nbt.ListTag();
        wars.forEach((k, v) -> {
            net.minecraft.nbt.CompoundTag e = new net.minecraft.nbt.CompoundTag();
            e.putString("pair", k);
            e.putUUID("declarer", v.declarer());
            e.putLong("declaredAt", v.declaredAt());
            e.putLong("startsAt", v.startsAt());
            w.add(e);
        });
        t.put("wars", w);
        return t;
    }

    /**
     * The collections are not cleared first, so loaded entries are added to whatever is already
     * present.
     */
    void load(net.minecraft.nbt.CompoundTag t) {
        net.minecraft.nbt.ListTag m = t.getList("mutual", net.minecraft.nbt.Tag.TAG_COMPOUND);
        for (int i = 0; i < m.size(); i++)
            mutual.put(m.getCompound(i).getString("pair"), Relation.valueOf(m.getCompound(i).getString("type")));
        net.minecraft.nbt.ListTag r = t.getList("rivals", net.minecraft.nbt.Tag.TAG_COMPOUND);
        for (int i = 0; i < r.size(); i++) rivals.add(r.getCompound(i).getString("dir"));
        net.minecraft.nbt.ListTag p = t.getList("proposals", net.minecraft.nbt.Tag.TAG_COMPOUND);
        for (int i = 0; i < p.size(); i++) {
            net.minecraft.nbt.CompoundTag e = p.getCompound(i);
            proposals.add(new Proposal(e.getUUID("from"), e.getUUID("to"),
                    Relation.valueOf(e.getString("type")), e.getLong("time")));
        }
        net.minecraft.nbt.ListTag w = t.getList("wars", net.minecraft.nbt.Tag.TAG_COMPOUND);
        for (int i = 0; i < w.size(); i++) {
            net.minecraft.nbt.CompoundTag e = w.getCompound(i);
            wars.put(e.getString("pair"), new War(e.getUUID("declarer"),
                    e.getLong("declaredAt"), e.getLong("startsAt")));
        }
    }
}
