package fr.beltavan.territoires.nation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Relations diplomatiques entre nations : relations mutuelles, rivalités,
 * propositions, guerres et signatures de traités.
 *
 * État mutuel stocké par paire (alliance, pacte de non-agression), état orienté
 * rival (une nation déclare l'autre rivale, unilatéralement). Pour passer à une
 * alliance ou un pacte avec une rivale, il faut d'abord revenir à la neutralité.
 */
public class Diplomacy {

    /**
     * Constants are saved by name() and read back with valueOf(), so renaming one breaks loading
     * of saved data. HOSTILE is never stored: relation() derives it when only the other side
     * declared a rivalry.
     */
    public enum Relation {
        NEUTRE("Neutre"), ALLIANCE("Alliance"), PACTE("Pacte de non-agression"),
        RIVAL("Rival"), HOSTILE("Hostile envers vous"),
        GUERRE("En guerre"), PAIX("Traité de paix");

        public final String label;

        Relation(String label) {
            this.label = label;
        }
    }

    public record Proposal(UUID from, UUID to, Relation type, long time) {
    }

    /**
     * Keyed by pair(), so the order of the two nations does not matter. Only accept() writes here.
     */
    private final Map<String, Relation> mutual = new HashMap<>();
    /**
     * Directed, unlike mutual: "a>b" and "b>a" are separate entries, and either can exist without
     * the other.
     */
    private final Set<String> rivals = new HashSet<>(); // "déclarant>cible"
    private final List<Proposal> proposals = new ArrayList<>();

    /** Guerre : déclarée, opérations gelées jusqu'à startsAt (temps de réaction). */
    public record War(UUID declarer, long declaredAt, long startsAt) {
    }

    /**
     * Several pairs may share one War instance when declareWar() spreads a conflict over two
     * blocs.
     */
    private final Map<String, War> wars = new HashMap<>(); // paire triée
    // Signatures des traités en cours : clé "from|to" -> [signature du from, du to].
    private final Map<String, String[]> treatySigns = new HashMap<>();

    /** Appelé à chaque changement à persister. */
    private final Runnable dirty;
    /** Sous-système coalitions. */
    private final Coalitions coalitions;
    /** Sous-système garanties. */
    private final Guarantees guarantees;
    /** Sous-système vassalisation (fantoches et suzerains). */
    private final Vassals vassals;
    Diplomacy(Runnable dirty) {
        this.dirty = dirty;
        this.coalitions = new Coalitions(dirty);
        this.guarantees = new Guarantees(dirty);
        this.vassals = new Vassals(dirty);
    }

    // ------------------------------------------------------------------
    // Sous-systèmes
    // ------------------------------------------------------------------

    /** Vassalisation : fantoches et suzerains. */
    public Vassals vassals() { return vassals; }

    /** Coalitions de nations. */
    public Coalitions coalitions() { return coalitions; }

    /** Garanties entre nations. */
    public Guarantees guarantees() { return guarantees; }

    // ------------------------------------------------------------------
    // Requêtes
    // ------------------------------------------------------------------

    private static String pair(UUID a, UUID b) {
        // Sorting by UUID order makes pair(a, b) equal pair(b, a), so each pair of nations has
        // exactly one key.
        return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
    }

    private static String dir(UUID from, UUID to) {
        return from + ">" + to;
    }

    public Relation relation(UUID a, UUID b) {
        if (wars.containsKey(pair(a, b))) return Relation.GUERRE; // guerre prime tout
        // Suzerain et fantoche sont alliés.
        if (vassals.linked(a, b)) return Relation.ALLIANCE;
        // Les deux sont membres d'une même coalition : alliance implicite
        // (priorité sur l'éventuel rival, qui reste déclaré en unilatéral).
        if (coalitions.together(a, b)) return Relation.ALLIANCE;
        // declareRival() removes the mutual entry, so a stored alliance or pact hides a rivalry
        // only if one was made after the other.
        Relation m = mutual.get(pair(a, b));
        if (m != null) return m;
        if (rivals.contains(dir(a, b))) return Relation.RIVAL;   // a a déclaré b rivale
        if (rivals.contains(dir(b, a))) return Relation.HOSTILE; // b a déclaré a rivale
        return Relation.NEUTRE;
    }

    /** Relation telle qu'enregistrée, sans l'effet des liens de vassalité ni des
     *  coalitions. La guerre y prime toujours tout. */
    public Relation storedRelation(UUID a, UUID b) {
        if (wars.containsKey(pair(a, b))) return Relation.GUERRE;
        Relation m = mutual.get(pair(a, b));
        if (m != null) return m;
        if (rivals.contains(dir(a, b))) return Relation.RIVAL;
        if (rivals.contains(dir(b, a))) return Relation.HOSTILE;
        return Relation.NEUTRE;
    }

    public War war(UUID a, UUID b) {
        return wars.get(pair(a, b));
    }

    /**
     * Between declaration and startsAt this returns false, while relation() already reports
     * GUERRE.
     */
    public boolean atWar(UUID a, UUID b, long now) {
        War w = wars.get(pair(a, b));
        return w != null && now >= w.startsAt();
    }

    /**
     * Keys are two fixed-length UUID strings joined by "|", so a substring match finds exactly the
     * wars involving a. Only wars past their notice period count.
     */
    public boolean atWarAny(UUID a, long now) {
        String s = a.toString();
        for (Map.Entry<String, War> e : wars.entrySet())
            if (e.getKey().contains(s) && now >= e.getValue().startsAt()) return true;
        return false;
    }

    /** Nations avec qui {@code a} est en guerre, qu'elle ait commencé ou non. */
    public List<UUID> enemies(UUID a) {
        List<UUID> out = new ArrayList<>();
        String s = a.toString();
        // Each pair has one key, so no enemy is listed twice.
        for (String k : wars.keySet()) {
            if (!k.contains(s)) continue;
            for (String part : k.split("\\|"))
                if (!part.equals(s)) out.add(UUID.fromString(part));
        }
        return out;
    }

    /** null si la guerre peut être déclarée, sinon le motif de refus. */
    public String canDeclareWar(UUID from, UUID to) {
        if (from.equals(to)) return "Impossible avec votre propre nation.";
        // Un fantoche ne déclare pas seul : il entre dans les guerres de son suzerain.
        if (vassals.overlord(from) != null)
            return "Un fantoche ne déclare pas la guerre : il entre dans celles de son suzerain.";
        // Pas de guerre entre suzerain et fantoche.
        if (vassals.linked(from, to)) return "C'est votre fantoche ou votre suzerain.";
        // Refus si une alliance ou un pacte lie déjà les deux blocs.
        String bloc = blocTreaty(from, to);
        if (bloc != null) return bloc;
        // relation() turns coalition partners into ALLIANCE, so a rivalry between them never
        // allows war. HOSTILE is refused too: only the nation that declared the rivalry can
        // declare war.
        Relation r = relation(from, to);
        if (r == Relation.GUERRE) return "Vous êtes déjà en guerre avec cette nation.";
        if (r != Relation.RIVAL)
            return "Déclarez d'abord cette nation rivale (rompez avant toute alliance ou pacte).";
        return null;
    }

    /** Ouvre le conflit : opérations gelées pendant noticeMs. La guerre s'étend à
     *  chaque paire formée d'un membre du bloc de {@code from} et d'un membre du
     *  bloc de {@code to}. */
    public void declareWar(UUID from, UUID to, long now, long noticeMs) {
        // Every pair created here gets this War, with from as declarer, even pairs that do not
        // include from.
        War w = new War(from, now, now + noticeMs);
        for (UUID a : vassals.bloc(from))
            for (UUID b : vassals.bloc(to))
                if (!a.equals(b) && !wars.containsKey(pair(a, b))) {
                    mutual.remove(pair(a, b));
                    removeProposals(a, b);
                    wars.put(pair(a, b), w);
                }
        dirty.run();
    }

    /** Fait entrer {@code nation} dans une guerre contre {@code enemy} avec la
     *  guerre {@code w} déjà existante. Remplace toute relation mutuelle existante,
     *  comme {@link #declareWar}. Sans effet s'il y a déjà une guerre entre les deux. */
    public void joinWar(UUID nation, UUID enemy, War w) {
        // The given War is shared, so the new pair inherits its declarer and start time rather
        // than getting its own notice period.
        if (nation.equals(enemy) || wars.containsKey(pair(nation, enemy))) return;
        mutual.remove(pair(nation, enemy));
        removeProposals(nation, enemy);
        wars.put(pair(nation, enemy), w);
        dirty.run();
    }

    /** La paix lève guerres, rivalités et propositions entre tous les membres des
     *  deux blocs, pas seulement entre les signataires. */
    public void makePeace(UUID first, UUID second) {
        // Rivalries are also cleared, so after peace the relation is NEUTRE and a new war first
        // needs a new rivalry.
        for (UUID a : vassals.bloc(first))
            for (UUID b : vassals.bloc(second)) {
                if (a.equals(b)) continue;
                wars.remove(pair(a, b));
                rivals.remove(dir(a, b));
                rivals.remove(dir(b, a));
                removeProposals(a, b);
            }
        // The direct pair is cleared separately, so peace between the signatories holds whatever
        // bloc() returns.
        wars.remove(pair(first, second));
        rivals.remove(dir(first, second));
        rivals.remove(dir(second, first));
        removeProposals(first, second);
        dirty.run();
    }

    /** Retire les alliances de {@code puppet} qui n'impliquent pas {@code overlord},
     *  la relation mutuelle entre les deux, les rivalités déclarées par
     *  {@code puppet}, celle d'{@code overlord} envers lui, et ses propositions
     *  d'alliance. */
    public void clearForPuppet(UUID puppet, UUID overlord) {
        String s = puppet.toString();
        // Removes only ALLIANCE entries involving the puppet. Pacts are kept unless they are with
        // the overlord.
        mutual.entrySet().removeIf(e -> e.getKey().contains(s) && e.getValue() == Relation.ALLIANCE
                && !e.getKey().contains(overlord.toString()));
        mutual.remove(pair(puppet, overlord));
        // Only rivalries the puppet declared. Rivalries declared against it by others stay, except
        // the overlord's.
        rivals.removeIf(k -> k.startsWith(s + ">"));
        rivals.remove(dir(overlord, puppet));
        proposals.removeIf(p -> (p.from().equals(puppet) || p.to().equals(puppet))
                && p.type() == Relation.ALLIANCE);
        dirty.run();
    }

    // ------------------------------------------------------------------
    // Propositions
    // ------------------------------------------------------------------

    public Proposal proposal(UUID from, UUID to) {
        for (Proposal p : proposals) if (p.from().equals(from) && p.to().equals(to)) return p;
        return null;
    }

    public List<Proposal> incoming(UUID to) {
        List<Proposal> out = new ArrayList<>();
        for (Proposal p : proposals) if (p.to().equals(to)) out.add(p);
        return out;
    }

    /**
     * Motif de refus si une nation du bloc de {@code from} et une nation du bloc de
     * {@code to}, toutes deux sans suzerain et autres que la paire directe, sont
     * liées par une alliance ou un pacte ; null sinon.
     */
    public String blocTreaty(UUID from, UUID to) {
        for (UUID a : vassals.bloc(from))
            for (UUID b : vassals.bloc(to)) {
                if (a.equals(b)) continue;
                // Ni la paire directe, ni les fantoches.
                if ((a.equals(from) && b.equals(to)) || vassals.overlord(a) != null || vassals.overlord(b) != null)
                    continue;
                Relation r = relation(a, b);
                if (r == Relation.ALLIANCE || r == Relation.PACTE)
                    return "Cette nation appartient au bloc d'une nation avec laquelle votre bloc a une alliance ou un pacte : rompez-le d'abord.";
            }
        return null;
    }

    /** null si la proposition peut être faite, sinon le motif de refus. */
    public String canPropose(UUID from, UUID to, Relation type) {
        if (from.equals(to)) return "Impossible avec votre propre nation.";
        if (type == Relation.ALLIANCE && (vassals.overlord(from) != null || vassals.overlord(to) != null))
            return "Un fantoche ne s'allie pas seul : c'est son suzerain qui mène sa diplomatie.";
        if (type == Relation.PAIX && vassals.overlord(from) != null)
            return "La paix se signe par votre suzerain.";
        if (type == Relation.PAIX && vassals.overlord(to) != null)
            return "Cette nation est un fantoche : proposez la paix à son suzerain.";
        // For peace the effective relation is used. For other proposals the stored one is used, so
        // an implicit coalition or vassal alliance does not count as "already exists".
        Relation r = type == Relation.PAIX ? relation(from, to) : storedRelation(from, to);
        if (type == Relation.PAIX) {
            if (r != Relation.GUERRE) return "Vous n'êtes pas en guerre avec cette nation.";
            // Only the same direction is checked: both sides may each have a pending peace
            // proposal.
            if (proposal(from, to) != null) return "Une proposition de paix est déjà en attente.";
            return null;
        }
        if (r == Relation.GUERRE) return "Vous êtes en guerre : proposez d'abord la paix.";
        if (r == Relation.RIVAL) return "Vous avez déclaré cette nation rivale. Revenez d'abord à la neutralité.";
        if (r == Relation.HOSTILE) return "Cette nation vous considère comme rivale.";
        if (r == type) return "Cette relation existe déjà.";
        // PACTE to ALLIANCE falls through, so an existing pact can be upgraded; accept()
        // overwrites it.
        if (r == Relation.ALLIANCE && type == Relation.PACTE) return "Vous êtes déjà alliés.";
        if (proposal(from, to) != null) return "Une proposition est déjà en attente.";
        // Prevents two crossed proposals for the same pair.
        if (proposal(to, from) != null) return "Cette nation vous a déjà fait une proposition : répondez-y.";
        return null;
    }

    /**
     * Performs no checks; canPropose() must be called first.
     */
    public void propose(UUID from, UUID to, Relation type, long now) {
        proposals.add(new Proposal(from, to, type, now));
        dirty.run();
    }

    /** Accepte la proposition {@code from > to}. Retourne l'état accepté, ou null. */
    public Relation accept(UUID to, UUID from) {
        Proposal p = proposal(from, to);
        if (p == null) return null;
        if (p.type() == Relation.PAIX) {
            makePeace(from, to);
            return Relation.PAIX;
        }
        // put overwrites any earlier mutual state for the pair, for example a pact replaced by an
        // alliance.
        mutual.put(pair(from, to), p.type());
        removeProposals(from, to);
        dirty.run();
        return p.type();
    }

    /** Refuse la proposition de {@code from} à {@code to}. */
    public boolean decline(UUID to, UUID from) {
        Proposal p = proposal(from, to);
        if (p == null) return false;
        proposals.remove(p);
        // Treaty signature keys are directional "from|to", not pair(), so the proposer's side must
        // come first.
        treatySigns.remove(from + "|" + to);
        dirty.run();
        return true;
    }

    /** Efface toute relation mutuelle (alliance ou pacte) entre les deux nations. */
    public boolean breakRelation(UUID a, UUID b) {
        // Only the mutual entry is removed. Rivalries and wars are untouched.
        boolean r = mutual.remove(pair(a, b)) != null;
        if (r) dirty.run();
        return r;
    }

    /** Déclare {@code to} rivale de {@code from}. Écrase toute alliance ou pacte
     *  entre les deux, et retire les propositions en attente. */
    public void declareRival(UUID from, UUID to) {
        // An existing war is not removed. Declaring the same rivalry again is a no-op on the set
        // but still marks the data dirty.
        mutual.remove(pair(from, to));
        removeProposals(from, to);
        rivals.add(dir(from, to));
        dirty.run();
    }

    /** Efface la rivalité que {@code from} a déclarée vis-à-vis de {@code to}.
     *  Ne couvre que la partie sortante : si {@code to} avait aussi déclaré
     *  {@code from} rivale, cette rivalité demeure. */
    public boolean neutral(UUID from, UUID to) {
        boolean r = rivals.remove(dir(from, to));
        if (r) dirty.run();
        return r;
    }

    /** Efface toutes les relations d'une nation dissoute. */
    void forget(UUID nation) {
        // The substring match covers both positions of the UUID in pair and directional keys.
        String s = nation.toString();
        mutual.keySet().removeIf(k -> k.contains(s));
        rivals.removeIf(k -> k.contains(s));
        proposals.removeIf(p -> p.from().equals(nation) || p.to().equals(nation));
        wars.keySet().removeIf(k -> k.contains(s));
        treatySigns.keySet().removeIf(k -> k.contains(s));
        coalitions.forget(nation);
        guarantees.forget(nation);
        vassals.forget(nation);
    }

    /** Signatures d'un traité en cours ({@code from} propose, {@code to} répond ;
     *  index 0 = signature du proposeur, 1 = signature du répondeur), ou ["",""]. */
    public String[] treatySigns(UUID from, UUID to) {
        String[] v = treatySigns.get(from + "|" + to);
        // A copy is returned so callers cannot change the stored signatures. Missing signatures
        // read as empty strings.
        return v == null ? new String[]{"", ""} : v.clone();
    }

    /** Enregistre la signature d'un diplomate sur le traité en cours. */
    public void setTreatySign(UUID from, UUID to, boolean fromSide, String signer) {
        // The array is created on the first signature, with the other slot empty.
        String[] v = treatySigns.computeIfAbsent(from + "|" + to, k -> new String[]{"", ""});
        v[fromSide ? 0 : 1] = signer;
        dirty.run();
    }

    /**
     * Covers both directions and drops signatures too, so no signature stays behind once the
     * proposal is gone.
     */
    private void removeProposals(UUID a, UUID b) {
        treatySigns.remove(a + "|" + b);
        treatySigns.remove(b + "|" + a);
        proposals.removeIf(p -> p.from().equals(a) && p.to().equals(b)
                || p.from().equals(b) && p.to().equals(a));
    }

    // ------------------------------------------------------------------
    // Persistance
    // ------------------------------------------------------------------

    CompoundTag save() {
        // Subsystem tags must match what load() reads: coalitions as a list, guarantees and
        // vassals as compounds.
        CompoundTag t = new CompoundTag();
        ListTag m = new ListTag();
        mutual.forEach((key, value) -> {
            CompoundTag entry = new CompoundTag();
            entry.putString("pair", key);
            entry.putString("type", value.name());
            m.add(entry);
        });
        t.put("mutual", m);
        ListTag r = new ListTag();
        for (String k : rivals) { CompoundTag e = new CompoundTag(); e.putString("dir", k); r.add(e); }
        t.put("rivals", r);
        ListTag p = new ListTag();
        for (Proposal pr : proposals) {
            CompoundTag e = new CompoundTag();
            e.putUUID("from", pr.from());
            e.putUUID("to", pr.to());
            e.putString("type", pr.type().name());
            e.putLong("time", pr.time());
            p.add(e);
        }
        t.put("proposals", p);
        ListTag w = new ListTag();
        wars.forEach((key, value) -> {
            CompoundTag entry = new CompoundTag();
            entry.putString("pair", key);
            entry.putUUID("declarer", value.declarer());
            entry.putLong("declaredAt", value.declaredAt());
            entry.putLong("startsAt", value.startsAt());
            w.add(entry);
        });
        t.put("wars", w);
        ListTag ts = new ListTag();
        treatySigns.forEach((key, value) -> {
            CompoundTag entry = new CompoundTag();
            entry.putString("key", key);
            entry.putString("from", value[0]);
            entry.putString("to", value[1]);
            ts.add(entry);
        });
        t.put("treatySigns", ts);
        t.put("coalitions", coalitions.save());
        t.put("guarantees", guarantees.save());
        t.put("vassals", vassals.save());
        return t;
    }

    /**
     * Adds into the current collections without clearing them, so this is meant for a fresh
     * instance. An unknown relation name makes valueOf() throw. Missing lists read as empty.
     */
    void load(CompoundTag t) {
        ListTag m = t.getList("mutual", Tag.TAG_COMPOUND);
        for (int i = 0; i < m.size(); i++)
            mutual.put(m.getCompound(i).getString("pair"),
                    Relation.valueOf(m.getCompound(i).getString("type")));
        ListTag r = t.getList("rivals", Tag.TAG_COMPOUND);
        for (int i = 0; i < r.size(); i++) rivals.add(r.getCompound(i).getString("dir"));
        ListTag p = t.getList("proposals", Tag.TAG_COMPOUND);
        for (int i = 0; i < p.size(); i++) {
            CompoundTag e = p.getCompound(i);
            proposals.add(new Proposal(e.getUUID("from"), e.getUUID("to"),
                    Relation.valueOf(e.getString("type")), e.getLong("time")));
        }
        ListTag w = t.getList("wars", Tag.TAG_COMPOUND);
        for (int i = 0; i < w.size(); i++) {
            CompoundTag e = w.getCompound(i);
            wars.put(e.getString("pair"), new War(e.getUUID("declarer"),
                    e.getLong("declaredAt"), e.getLong("startsAt")));
        }
        ListTag ts = t.getList("treatySigns", Tag.TAG_COMPOUND);
        for (int i = 0; i < ts.size(); i++) {
            CompoundTag e = ts.getCompound(i);
            treatySigns.put(e.getString("key"), new String[]{e.getString("from"), e.getString("to")});
        }
        coalitions.load(t.getList("coalitions", Tag.TAG_COMPOUND));
        guarantees.load(t.getCompound("guarantees"));
        vassals.load(t.getCompound("vassals"));
    }
}
