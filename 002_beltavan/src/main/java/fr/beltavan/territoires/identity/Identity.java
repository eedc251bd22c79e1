/*
 * Server-wide store of role-play identity cards, kept as SavedData in the overworld under one name
 * and keyed by player UUID. create issues each card a sequential number taken from the next
 * counter and calls setDirty; remove calls setDirty only when a card was actually deleted. save
 * writes every card and the counter, and load rebuilds them, skipping entries it cannot read.
 */
package fr.beltavan.territoires.identity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Cartes d'identité RP (SavedData paxterritoires_identites) : prénom, nom, âge et
 * numéro délivré par le serveur.
 *
 * Le filtre des noms vit dans {@link NameFilter}.
 */
public final class Identity extends SavedData {

    public record Card(UUID player, String first, String last, int age, String number, long issued) {
        public String fullName() { return first + " " + last; }
    }

    /**
     * At most one card per player; create on a UUID that already has one replaces it, since put
     * overwrites the entry.
     */
    final Map<UUID, Card> cards = new HashMap<>();
    /**
     * Sequence for card numbers; remove never decrements it, so a number is not handed out twice
     * through create.
     */
    int next = 1;

    public static Identity get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(Identity::new, Identity::load), "paxterritoires_identites");
    }

    public Card of(UUID p) { return cards.get(p); }

    /** vrai si ce prénom + nom (sans tenir compte de la casse) est déjà porté par un autre joueur */
    public boolean nameTaken(String first, String last, UUID except) {
        for (Card c : cards.values()) {
            // except may be null: a card's player never equals null, so every card is then
            // checked.
            if (c.player().equals(except)) continue;
            if (c.first().equalsIgnoreCase(first) && c.last().equalsIgnoreCase(last)) return true;
        }
        return false;
    }

    Card create(UUID p, String first, String last, int age) {
        // Post-increment uses the current value: with next = 42 the card gets "PI-000042" and next
        // becomes 43. Past 999999 the number grows to seven digits.
        String number = String.format("PI-%06d", next++);
        Card c = new Card(p, first, last, age, number, System.currentTimeMillis());
        cards.put(p, c);
        setDirty();
        return c;
    }

    /** admin only */
    void remove(UUID p) {
        if (cards.remove(p) != null) setDirty();
    }

    @Override
    public net.minecraft.nbt.CompoundTag save(net.minecraft.nbt.CompoundTag tag, net.minecraft.core.HolderLookup.Provider reg) {
        net.minecraft.nbt.CompoundTag all = new net.minecraft.nbt.CompoundTag();
        for (Card c : cards.values()) {
            net.minecraft.nbt.CompoundTag t = new net.minecraft.nbt.CompoundTag();
            t.putString("first", c.first());
            t.putString("last", c.last());
            t.putInt("age", c.age());
            t.putString("number", c.number());
            t.putLong("issued", c.issued());
            // Entries are keyed by the player UUID string and the player is not stored inside the
            // entry; load rebuilds it from the key.
            all.put(c.player().toString(), t);
        }
        tag.put("cards", all);
        tag.putInt("next", next);
        return tag;
    }

    static Identity load(net.minecraft.nbt.CompoundTag tag, net.minecraft.core.HolderLookup.Provider reg) {
        Identity d = new Identity();
        net.minecraft.nbt.CompoundTag all = tag.getCompound("cards");
        for (String k : all.getAllKeys()) {
            try {
                net.minecraft.nbt.CompoundTag t = all.getCompound(k);
                UUID u = UUID.fromString(k);
                d.cards.put(u, new Card(u, t.getString("first"), t.getString("last"), t.getInt("age"),
                        t.getString("number"), t.getLong("issued")));
            } catch (RuntimeException ignored) {}
        }
        // A missing "next" reads as 0 and becomes 1. When the tag is present but below the card
        // count, it is raised: 3 cards with next = 2 gives next = 4.
        d.next = Math.max(1, tag.getInt("next"));
        if (tag.contains("next", net.minecraft.nbt.Tag.TAG_INT) && d.next < d.cards.size() + 1)
            d.next = d.cards.size() + 1;
        return d;
    }
}
