/*
 * Holds a democratic nation's parliament state: the deputies, an election window with each
 * citizen's ballot, dissolution flags and times, and per-citizen votes for the next focus and
 * research. save writes each field into a CompoundTag under a fixed key, and load reads the same
 * keys back, so the two must change together. Nation.save and Nation.load nest the result under
 * "parliament".
 */
package fr.beltavan.territoires.nation;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;

/** État du parlement d'une nation démocratique. */
public class Parliament {
    /**
     * Insertion-ordered, so deputies are written and reloaded in the order they were added, and a
     * UUID added twice is kept once.
     */
    public final Set<UUID> deputies = new LinkedHashSet<>();
    public long electionStart, electionEnd; // 0 = pas d'élection en cours
    public final Map<UUID, UUID> ballots = new LinkedHashMap<>(); // citoyen → candidat choisi
    public boolean dissolved;
    public long lastElectionEnd, lastDissolution;
    public final Map<UUID, String> focusVotes = new LinkedHashMap<>(); // citoyen → id de focus
    public final Map<UUID, String> researchVotes = new LinkedHashMap<>();
    public long focusVoteChanged, researchVoteChanged;
    public boolean founded;

    /**
     * Only electionEnd decides and electionStart is not checked, so ending an election means
     * setting electionEnd back to 0.
     */
    public boolean electionRunning() {
        return electionEnd > 0;
    }

    CompoundTag save() {
        CompoundTag t = new CompoundTag();
        ListTag dep = new ListTag();
        // Each deputy becomes an int-array tag, which is the element type that load filters on.
        for (UUID u : deputies) dep.add(net.minecraft.nbt.NbtUtils.createUUID(u));
        t.put("deputies", dep);
        t.putLong("electionStart", electionStart);
        t.putLong("electionEnd", electionEnd);
        CompoundTag b = new CompoundTag();
        // Compound keys must be strings, so the citizen UUID is stored in its toString form and
        // parsed back with UUID.fromString on load.
        ballots.forEach((k, v) -> b.putUUID(k.toString(), v));
        t.put("ballots", b);
        t.putBoolean("dissolved", dissolved);
        t.putLong("lastElectionEnd", lastElectionEnd);
        t.putLong("lastDissolution", lastDissolution);
        t.putBoolean("founded", founded);
        CompoundTag fv = new CompoundTag(), rv = new CompoundTag();
        focusVotes.forEach((k, v) -> fv.putString(k.toString(), v));
        researchVotes.forEach((k, v) -> rv.putString(k.toString(), v));
        t.put("focusVotes", fv);
        t.put("researchVotes", rv);
        t.putLong("focusVoteChanged", focusVoteChanged);
        t.putLong("researchVoteChanged", researchVoteChanged);
        return t;
    }

    void load(CompoundTag t) {
        // getList returns an empty list when the key is missing or its elements are not int
        // arrays, so such data loads with no deputies.
        ListTag dep = t.getList("deputies", net.minecraft.nbt.Tag.TAG_INT_ARRAY);
        for (int i = 0; i < dep.size(); i++)
            deputies.add(net.minecraft.nbt.NbtUtils.loadUUID(dep.get(i)));
        electionStart = t.getLong("electionStart");
        electionEnd = t.getLong("electionEnd");
        CompoundTag b = t.getCompound("ballots");
        for (String k : b.getAllKeys()) ballots.put(UUID.fromString(k), b.getUUID(k));
        // Keys absent from the tag read as false, 0 or an empty compound, which leaves a
        // parliament with no election, ballots or votes.
        dissolved = t.getBoolean("dissolved");
        lastElectionEnd = t.getLong("lastElectionEnd");
        lastDissolution = t.getLong("lastDissolution");
        founded = t.getBoolean("founded");
        CompoundTag fv = t.getCompound("focusVotes"), rv = t.getCompound("researchVotes");
        for (String k : fv.getAllKeys()) focusVotes.put(UUID.fromString(k), fv.getString(k));
        for (String k : rv.getAllKeys()) researchVotes.put(UUID.fromString(k), rv.getString(k));
        focusVoteChanged = t.getLong("focusVoteChanged");
        researchVoteChanged = t.getLong("researchVoteChanged");
    }
}
