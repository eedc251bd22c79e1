/*
 * Stores letters in one list ordered from oldest to newest, along with the set of letter ids each
 * nation has read. add appends a letter and marks it read for its sender. It then trims the
 * sender's oldest letters beyond MAX_PER_SENDER and the overall oldest beyond the total cap,
 * purging trimmed ids from every read set. Listing walks from the newest end and stops at SHOWN,
 * and unread counts only within that window. add and fresh read marks run the dirty callback; save
 * and load move letters and read marks to and from NBT.
 */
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
import net.minecraft.nbt.StringTag;

/** In-game letters between nations, with each nation's read marks. */
public final class Letters {

    /** Overall cap on stored letters; the oldest go first. */
    public static final int MAX_TOTAL = 4000;

    /** Letters kept per sender; the sender's oldest go first. */
    public static final int MAX_PER_SENDER = 100;

    /** Max letters listed per nation — keeping the most recent. */
    public static final int SHOWN = 50;

    public static final int SUBJECT_MAX = 60;
    public static final int BODY_MAX = 800;

    public record Letter(UUID id, UUID from, UUID to,
                  String fromName, String toName, String signer,
                  String subject, String body, long at,
                  UUID replyTo, List<UUID> group) {

        /**
         * A null group becomes empty and any other is copied with List.copyOf, so the stored list
         * is unmodifiable and later edits to the caller's list do not reach it.
         */
        public Letter { group = group == null ? List.of() : List.copyOf(group); }

        public Letter(UUID id, UUID from, UUID to, String fromName, String toName,
                      String signer, String subject, String body, long at, UUID replyTo) {
            // For letters without a group, which therefore are not coalition letters.
            this(id, from, to, fromName, toName, signer, subject, body, at, replyTo, List.of());
        }

        /**
         * A non-empty group marks a coalition letter, and of lists it to each member of the group.
         */
        public boolean toCoalition() { return !group.isEmpty(); }
    }

    private final List<Letter> letters = new ArrayList<>();
    /**
     * Maps a nation id to the ids of the letters it has read; markRead creates the sets lazily.
     */
    private final Map<UUID, Set<UUID>> read = new HashMap<>();
    private final Runnable dirty;

    Letters(Runnable dirty) { this.dirty = dirty; }

    public void add(Letter l) {
        letters.add(l);
        // The sender's own letter never counts as unread for it.
        markRead(l.from(), l.id());
        // Keep only the sender's last MAX_PER_SENDER letters.
        int sent = 0;
        // The count includes the letter just appended.
        for (Letter x : letters) if (x.from().equals(l.from())) sent++;
        // Scans from the oldest; i-- offsets the shift after remove so the next letter is not
        // skipped. A sender at 101 letters loses its oldest once and is left with 100.
        for (int i = 0; i < letters.size() && sent > MAX_PER_SENDER; i++)
            if (letters.get(i).from().equals(l.from())) { drop(letters.remove(i--)); sent--; }
        // Overall cap: drop the oldest letters.
        while (letters.size() > 4000) drop(letters.remove(0));
        dirty.run();
    }

    private void drop(Letter old) {
        // Removes the id from every nation's read set; sets left empty are kept.
        for (Set<UUID> r : read.values()) r.remove(old.id());
    }

    public Letter byId(UUID id) {
        for (Letter l : letters) if (l.id().equals(id)) return l;
        return null;
    }

    /** Letters involving {@code nation} — sent, received, addressed to everyone
     *  or to a group it belongs to — most recent first, capped at {@link #SHOWN}. */
    public List<Letter> of(UUID nation) {
        List<Letter> out = new ArrayList<>();
        // Walks from newest to oldest and stops once SHOWN matches are collected, so older
        // matching letters are left out.
        for (int i = letters.size() - 1; i >= 0 && out.size() < SHOWN; i--) {
            Letter l = letters.get(i);
            // A null recipient counts as addressed to every nation.
            if (l.from().equals(nation) || l.to() == null || l.to().equals(nation)
                    || l.group().contains(nation)) out.add(l);
        }
        return out;
    }

    public boolean isRead(UUID nation, UUID letter) {
        Set<UUID> s = read.get(nation);
        return s != null && s.contains(letter);
    }

    public void markRead(UUID nation, UUID letter) {
        // Set.add reports whether the id was new, so dirty runs only for a fresh mark.
        if (read.computeIfAbsent(nation, k -> new HashSet<>()).add(letter)) dirty.run();
    }

    public int unread(UUID nation) {
        int n = 0;
        // Counts only within the SHOWN window of of and skips the nation's own letters, so unread
        // letters older than that window are not counted.
        for (Letter l : of(nation))
            if (!l.from().equals(nation) && !isRead(nation, l.id())) n++;
        return n;
    }

    /** When {@code nation} last sent a letter, 0 when it has sent none. */
    public long lastSent(UUID nation) {
        // Searches from the newest end, so the first match is the latest letter sent.
        for (int i = letters.size() - 1; i >= 0; i--)
            if (letters.get(i).from().equals(nation)) return letters.get(i).at();
        return 0L;
    }

    /**
     * Only read marks are dropped; letters sent or received by the nation stay in the list.
     */
    void forget(UUID nation) { read.remove(nation); }

    CompoundTag save() {
        CompoundTag t = new CompoundTag();
        ListTag l = new ListTag();
        for (Letter x : letters) {
            CompoundTag e = new CompoundTag();
            e.putUUID("id", x.id()); e.putUUID("from", x.from());
            // Null to and replyTo are written by omitting the key, and load maps a missing key
            // back to null through hasUUID.
            if (x.to() != null) e.putUUID("to", x.to());
            e.putString("fromName", x.fromName()); e.putString("toName", x.toName());
            e.putString("signer", x.signer());
            e.putString("subject", x.subject()); e.putString("body", x.body());
            e.putLong("at", x.at());
            if (x.replyTo() != null) e.putUUID("replyTo", x.replyTo());
            if (!x.group().isEmpty()) {
                ListTag g = new ListTag();
                // Group members are stored as UUID strings in a list of string tags.
                for (UUID u : x.group()) g.add(StringTag.valueOf(u.toString()));
                e.put("group", g);
            }
            l.add(e);
        }
        t.put("letters", l);
        ListTag r = new ListTag();
        // Read marks are saved as one compound per nation, holding its letter ids as strings.
        read.forEach((n, s) -> {
            CompoundTag e = new CompoundTag();
            e.putUUID("n", n);
            ListTag ids = new ListTag();
            for (UUID u : s) ids.add(StringTag.valueOf(u.toString()));
            e.put("ids", ids);
            r.add(e);
        });
        t.put("read", r);
        return t;
    }

    void load(CompoundTag t) {
        // Clears both stores first so that load replaces state; dirty is not run.
        letters.clear(); read.clear();
        ListTag l = t.getList("letters", 10);
        for (int i = 0; i < l.size(); i++) {
            CompoundTag e = l.getCompound(i);
            List<UUID> group = new ArrayList<>();
            // A letter without a group key gets an empty list and so an empty group.
            ListTag g = e.getList("group", 8);      // TAG_String
            for (int j = 0; j < g.size(); j++) {
                // Strings that do not parse as a UUID are skipped rather than failing the load.
                try { group.add(UUID.fromString(g.getString(j))); }
                catch (IllegalArgumentException ignored) {}
            }
            letters.add(new Letter(e.getUUID("id"), e.getUUID("from"),
                    e.hasUUID("to") ? e.getUUID("to") : null,
                    e.getString("fromName"), e.getString("toName"), e.getString("signer"),
                    e.getString("subject"), e.getString("body"), e.getLong("at"),
                    e.hasUUID("replyTo") ? e.getUUID("replyTo") : null, group));
        }
        ListTag r = t.getList("read", 10);
        for (int i = 0; i < r.size(); i++) {
            CompoundTag e = r.getCompound(i);
            Set<UUID> s = new HashSet<>();
            ListTag ids = e.getList("ids", 8);
            for (int j = 0; j < ids.size(); j++) {
                // An unparsable id is skipped, and the nation keeps its remaining read marks.
                try { s.add(UUID.fromString(ids.getString(j))); }
                catch (IllegalArgumentException ignored) {}
            }
            read.put(e.getUUID("n"), s);
        }
    }
}
