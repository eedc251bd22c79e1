package fr.beltavan.territoires.nation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * Coalitions militaires entre nations. Quand un membre subit une déclaration
 * de guerre, les autres membres reçoivent un appel aux armes auquel ils
 * répondent. L'adhésion se fait sur invitation, signée des deux côtés.
 */
public final class Coalitions {

    /** Appel aux armes : {@code aggressor} a déclaré la guerre à {@code victim}. */
    public record Call(UUID aggressor, UUID victim, long at) {}

    /** Une coalition : ses membres, ses invitations et ses appels aux armes. */
    public static final class Coalition {
        public final UUID id;
        public String name;
        public int color;
        public UUID founder;               // chef de la coalition
        public final List<UUID> members = new ArrayList<>();
        public long founded;
        /** Propositions d'adhésion : nation invitée → {signature du chef, signature de l'invité}. */
        public final Map<UUID, String[]> invites = new LinkedHashMap<>();
        public final List<Call> calls = new ArrayList<>();
        /** Appels déjà traités : {@code aggressor|victim|membre}. */
        public final Set<String> answered = new HashSet<>();
        /** Quand chaque membre a rejoint : un appel n'est dû qu'à partir de là. */
        public final Map<UUID, Long> joined = new HashMap<>();

        Coalition(UUID id) {
            this.id = id;
        }
    }

    private final Map<UUID, Coalition> all = new LinkedHashMap<>();
    private final Runnable dirty;

    Coalitions(Runnable dirty) {
        this.dirty = dirty;
    }

    public Collection<Coalition> all() {
        return all.values();
    }

    public Coalition byId(UUID id) {
        return id == null ? null : all.get(id);
    }

    /**
     * Returns the first coalition listing the nation. join does not remove a nation from another
     * coalition's members, so the caller must make sure it belongs to only one.
     */
    public Coalition of(UUID nation) {
        for (Coalition c : all.values())
            if (c.members.contains(nation))
                return c;

        return null;
    }

    public boolean together(UUID a, UUID b) {
        Coalition c = of(a);
        // A nation is never "together" with itself.
        return c != null && !a.equals(b) && c.members.contains(b);
    }

    public Coalition byName(String name) {
        for (Coalition c : all.values())
            if (c.name.equalsIgnoreCase(name.trim()))
                return c;

        return null;
    }

    // ================== Composition ==================

    public Coalition found(UUID nation, String name, int color, long now) {
        Coalition c = new Coalition(UUID.randomUUID());
        c.name = name;
        c.color = color;
        c.founder = nation;
        c.members.add(nation);
        c.joined.put(nation, now);
        c.founded = now;
        all.put(c.id, c);
        dirty.run();
        return c;
    }

    /** Coalitions dont la nation a reçu une invitation en attente. */
    public List<Coalition> invitedTo(UUID nation) {
        List<Coalition> out = new ArrayList<>();
        for (Coalition c : all.values())
            if (c.invites.containsKey(nation))
                out.add(c);

        return out;
    }

    public void invite(Coalition c, UUID nation) {
        // Inviting again keeps any signatures already given.
        c.invites.putIfAbsent(nation, new String[]{"", ""});
        dirty.run();
    }

    public void uninvite(Coalition c, UUID nation) {
        if (c.invites.remove(nation) != null)
            dirty.run();
    }

    /** Enregistre la signature du côté du chef de la coalition ({@code founderSide})
     *  ou de celui de la nation invitée. */
    public void setSign(Coalition c, UUID invitee, boolean founderSide, String signer) {
        String[] s = c.invites.get(invitee);

        if (s == null)
            return;

        // Does nothing when the invitation has been withdrawn or already used.
        s[founderSide ? 0 : 1] = signer;
        dirty.run();
    }

    /** L'invité accepte : il rejoint, l'invitation tombe. */
    public void join(Coalition c, UUID nation) {
        c.invites.remove(nation);

        for (Coalition o : all.values())
            o.invites.remove(nation); // une seule coalition à la fois

        if (!c.members.contains(nation))
            c.members.add(nation);

        // Uses wall-clock time, while openCalls compares it with Call.at. Callers of call() must
        // therefore pass a now on the same clock, or calls could be wrongly hidden or shown.
        c.joined.put(nation, System.currentTimeMillis());
        dirty.run();
    }

    /** Désigne un autre membre comme chef de la coalition. */
    public boolean setFounder(Coalition c, UUID nation) {
        // Rejects null, non-members and the current chief. Only the chief's side of each
        // invitation is reset.
        if (c == null || !c.members.contains(nation) || c.founder.equals(nation))
            return false;

        c.founder = nation;

        // La signature du chef change : toute adhésion en attente est à refaire.
        for (String[] s : c.invites.values())
            s[0] = "";

        dirty.run();
        return true;
    }

    /** Quitte la coalition ; elle disparaît si elle n'a plus de membres. */
    public Coalition leave(UUID nation) {
        Coalition c = of(nation);

        if (c == null)
            return null;

        c.members.remove(nation);
        c.joined.remove(nation);
        // Calls where the leaver is the victim are removed. Answer keys that contain its id in any
        // position (aggressor, victim or member) are removed too.
        c.calls.removeIf(k -> k.victim().equals(nation));
        c.answered.removeIf(k -> k.contains(nation.toString()));

        if (c.members.isEmpty()) {
            all.remove(c.id);
        } else if (c.founder.equals(nation)) {
            // The new chief is the earliest remaining member in list order.
            c.founder = c.members.get(0);

            // La signature du chef change : toute adhésion en attente est à refaire.
            for (String[] s : c.invites.values())
                s[0] = "";
        }

        dirty.run();
        return c;
    }

    public void dissolve(Coalition c) {
        all.remove(c.id);
        dirty.run();
    }

    // ================== Appels aux armes ==================

    /** {@code aggressor} vient de déclarer la guerre à {@code victim} :
     *  appelle la coalition de celle-ci. */
    public Coalition call(UUID aggressor, UUID victim, long now) {
        Coalition c = of(victim);

        // No call when the aggressor belongs to the victim's own coalition.
        if (c == null || c.members.contains(aggressor))
            return null;

        // Declaring war again replaces the call and clears its answers, so every member is asked
        // again.
        c.calls.removeIf(k -> k.aggressor().equals(aggressor) && k.victim().equals(victim));
        c.answered.removeIf(k -> k.startsWith(aggressor + "|" + victim + "|"));
        c.calls.add(new Call(aggressor, victim, now));
        dirty.run();
        return c;
    }

    public void answer(Coalition c, UUID aggressor, UUID victim, UUID member) {
        c.answered.add(aggressor + "|" + victim + "|" + member);
        dirty.run();
    }

    /** Appels encore ouverts pour ce membre : lancés depuis son adhésion, dont
     *  il n'est pas la victime, pas encore répondus, et contre un agresseur
     *  avec qui il n'est pas déjà en guerre. */
    public List<Call> openCalls(Coalition c, UUID member, Diplomacy dip) {
        // Nettoyage : appels dont la guerre est finie ou dont la victime
        // n'est plus membre.
        List<Call> gone = new ArrayList<>();

        // Reading has a side effect: calls whose war has ended, or whose victim has left, are
        // removed together with their answers.
        for (Call k : c.calls)
            if (dip.war(k.aggressor(), k.victim()) == null || !c.members.contains(k.victim()))
                gone.add(k);

        for (Call k : gone) {
            c.calls.remove(k);
            c.answered.removeIf(s -> s.startsWith(k.aggressor() + "|" + k.victim() + "|"));
        }

        long since = c.joined.getOrDefault(member, 0L);
        List<Call> out = new ArrayList<>();

        // A call counts only if it was made at or after the member joined, the member is not the
        // victim, the member has not answered it, and the member is not already at war with the
        // aggressor.
        for (Call k : c.calls)
            if (!k.victim().equals(member) && k.at() >= since
                    && !c.answered.contains(k.aggressor() + "|" + k.victim() + "|" + member)
                    && dip.war(member, k.aggressor()) == null)
                out.add(k);

        return out;
    }

    /** Une nation disparaît de partout. */
    void forget(UUID nation) {
        // Iterates over a copy because leave may remove the coalition from the map.
        for (Coalition c : new ArrayList<>(all.values())) {
            c.invites.remove(nation);
            c.calls.removeIf(k -> k.aggressor().equals(nation));
        }

        // leave runs last. It removes calls where the nation is the victim, and may dissolve the
        // coalition or pass on the chief role.
        leave(nation);
    }

    // ================== Sérialisation ==================

    ListTag save() {
        ListTag l = new ListTag();

        for (Coalition c : all.values()) {
            CompoundTag t = new CompoundTag();

            t.putUUID("id", c.id);
            t.putString("name", c.name);
            t.putInt("color", c.color);
            t.putUUID("founder", c.founder);
            t.putLong("founded", c.founded);

            ListTag m = new ListTag();
            for (UUID u : c.members) {
                CompoundTag e = new CompoundTag();
                e.putUUID("n", u);
                m.add(e);
            }
            t.put("members", m);

            ListTag inv = new ListTag();
            c.invites.forEach((u, s) -> {
                CompoundTag e = new CompoundTag();
                e.putUUID("n", u);
                e.putString("a", s[0]);
                e.putString("b", s[1]);
                inv.add(e);
            });
            t.put("invites", inv);

            ListTag cl = new ListTag();
            for (Call k : c.calls) {
                CompoundTag e = new CompoundTag();
                e.putUUID("a", k.aggressor());
                e.putUUID("v", k.victim());
                e.putLong("at", k.at());
                cl.add(e);
            }
            t.put("calls", cl);

            ListTag an = new ListTag();
            for (String s : c.answered)
                an.add(StringTag.valueOf(s));
            t.put("answered", an);

            CompoundTag jn = new CompoundTag();
            // Keys are UUID strings. On load, a key that does not parse is skipped.
            c.joined.forEach((u, at) -> jn.putLong(u.toString(), at));
            t.put("joined", jn);

            l.add(t);
        }

        return l;
    }

    void load(ListTag l) {
        all.clear();

        for (int i = 0; i < l.size(); i++) {
            CompoundTag t = l.getCompound(i);
            Coalition c = new Coalition(t.getUUID("id"));
            c.name = t.getString("name");
            c.color = t.getInt("color");
            c.founder = t.getUUID("founder");
            c.founded = t.getLong("founded");

            ListTag m = t.getList("members", Tag.TAG_COMPOUND);
            for (int j = 0; j < m.size(); j++)
                c.members.add(m.getCompound(j).getUUID("n"));

            ListTag inv = t.getList("invites", Tag.TAG_COMPOUND);
            for (int j = 0; j < inv.size(); j++) {
                CompoundTag e = inv.getCompound(j);
                c.invites.put(e.getUUID("n"), new String[]{e.getString("a"), e.getString("b")});
            }

            ListTag cl = t.getList("calls", Tag.TAG_COMPOUND);
            for (int j = 0; j < cl.size(); j++) {
                CompoundTag e = cl.getCompound(j);
                c.calls.add(new Call(e.getUUID("a"), e.getUUID("v"), e.getLong("at")));
            }

            ListTag an = t.getList("answered", Tag.TAG_STRING);
            for (int j = 0; j < an.size(); j++)
                if (an.getString(j).split("\\|").length == 3)
                    c.answered.add(an.getString(j));

            CompoundTag jn = t.getCompound("joined");
            for (String k : jn.getAllKeys())
                try {
                    c.joined.put(UUID.fromString(k), jn.getLong(k));
                } catch (IllegalArgumentException ignored) {
                }

            // A coalition with no members is dropped on load.
            if (!c.members.isEmpty())
                all.put(c.id, c);
        }
    }
}
