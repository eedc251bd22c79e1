/*
 * Keeps every company in the overworld's saved data, along with its members and roles, wages,
 * pending invites, treasury, headquarters and service contracts with client nations. get returns
 * the single stored instance, built empty by the constructor or rebuilt by load when a save
 * exists. save writes each company as one compound in a "companies" list, and load reads that list
 * back entry by entry, dropping any entry it cannot read. The lookups scan all companies linearly,
 * and serves and clients combine ofPlayer with Company.active to tell whether a player's company
 * currently works for a nation in a given category.
 */
package fr.beltavan.territoires.company;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Entreprises privées en prestation de services : membres et rôles, salaires,
 * invitations, trésorerie, siège et contrats passés avec des nations clientes.
 */
public final class Companies extends SavedData {

    /**
     * Key of the saved-data file in the overworld's data storage; existing saves are found only
     * under this exact name.
     */
    private static final String NOM = "paxterritoires_entreprises";

    /**
     * computeIfAbsent caches the instance, so every call on the same server returns the same
     * object; load runs only when a stored file exists, Companies::new otherwise.
     */
    public static Companies get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(Companies::new, Companies::load), NOM);
    }

    /**
     * Ordinals are sent to the client and used to sort members by descending rank, while save
     * stores name(); renaming a constant makes Role.valueOf throw on load, which drops the whole
     * company.
     */
    public enum Role {
        EMPLOYE("Employ\u00e9"), CADRE("Cadre"), PDG("PDG");

        public final String label;
        Role(String label) { this.label = label; }
    }

    /**
     * id is the persisted form; of matches it ignoring case and returns null for unknown ids,
     * which load uses to skip the company.
     */
    public enum Category {
        ARMEMENT("armement", "Armement"),
        BTP("btp", "BTP"),
        RESTAURANT("restaurant", "Restaurant"),
        PMC("pmc", "Soci\u00e9t\u00e9 militaire priv\u00e9e");

        public final String id;
        public final String label;
        Category(String id, String label) { this.id = id; this.label = label; }
        public static Category of(String s) {
            for (Category c : values()) if (c.id.equalsIgnoreCase(s)) return c;
            return null;
        }
    }

    /** Un contrat de prestation : une nation cliente, un prix, une durée. */
    public static final class Contract {
        public UUID id;
        public UUID nation;       // pays client
        public double price;
        public int days;          // durée en jours
        public String text;       // description libre
        public boolean accepted;  // accepté par le pays client
        /**
         * start and end are compared against the caller's now; end is exclusive, so with now equal
         * to end the contract is no longer active.
         */
        public long start;
        public long end;
    }

    /**
     * members keeps insertion order, which fixes which PDG ceo returns and the order members are
     * saved and listed.
     */
    public static final class Company {
        public UUID id;
        public String name;
        public Category category;
        public final Map<UUID, Role> members = new LinkedHashMap<>();
        public final Map<UUID, Double> wages = new LinkedHashMap<>();
        public final Set<UUID> invites = new HashSet<>();
        public final List<Contract> contracts = new ArrayList<>();
        public double treasury;
        public long created;
        /**
         * Stays empty unless a headquarters is set; it is saved and loaded only together with
         * siege.
         */
        public String siegeDim = "";     // base opérationnelle
        public BlockPos siege;

        /**
         * Returns the first PDG in insertion order, or null when there is none, e.g. an empty
         * members map.
         */
        public UUID ceo() {
            for (var e : members.entrySet()) if (e.getValue() == Role.PDG) return e.getKey();
            return null;
        }

        /** Cadre ou PDG peuvent gérer l'entreprise. */
        public boolean manager(UUID u) {
            // A non-member gets a null role and therefore false.
            Role r = members.get(u);
            return r == Role.PDG || r == Role.CADRE;
        }

        /** Contrats valides à l'instant présent (acceptés et non expirés). */
        public List<Contract> active(long now) {
            // Example: an accepted contract with end 1000 is returned at now 999 but not at 1000;
            // an unaccepted contract is never returned whatever its end.
            List<Contract> out = new ArrayList<>();
            for (Contract c : contracts) if (c.accepted && now < c.end) out.add(c);
            return out;
        }
    }

    /**
     * Keyed by company id and package-visible so load can fill it directly; its order is the order
     * of all() and of the saved list.
     */
    final Map<UUID, Company> companies = new LinkedHashMap<>();

    public Collection<Company> all() { return companies.values(); }

    /**
     * Returns the first company whose members contain the player, so if a player appeared in two,
     * the earlier-inserted one wins.
     */
    public Company ofPlayer(UUID u) {
        for (Company c : companies.values()) if (c.members.containsKey(u)) return c;
        return null;
    }

    /**
     * The query is trimmed and lowercased with Locale.ROOT, the stored name only lowercased, so "
     * Acme " matches a company named "ACME".
     */
    public Company byName(String name) {
        String n = name.trim().toLowerCase(java.util.Locale.ROOT);
        for (Company c : companies.values()) {
            if (c.name.toLowerCase(java.util.Locale.ROOT).equals(n)) return c;
        }
        return null;
    }

    /**
     * Scans every contract of every company and returns null when no id matches.
     */
    public Contract contract(UUID id) {
        for (Company c : companies.values()) for (Contract k : c.contracts) {
            if (k.id.equals(id)) return k;
        }
        return null;
    }

    /**
     * contains relies on Contract's inherited identity equals, so k must be the very object held
     * in a company's list, such as one returned by contract(id).
     */
    public Company companyOf(Contract k) {
        for (Company c : companies.values()) if (c.contracts.contains(k)) return c;
        return null;
    }

    /** Le joueur sert-il cette nation (contrat actif) dans ce domaine ? */
    public boolean serves(UUID player, Category cat, UUID nation, long now) {
        Company c = ofPlayer(player);
        if (c == null || c.category != cat || nation == null) return false;
        for (Contract k : c.active(now)) if (k.nation.equals(nation)) return true;
        return false;
    }

    /** Nations clientes (contrats actifs) de l'entreprise du joueur, si elle
     *  relève de ce domaine. */
    public Set<UUID> clients(UUID player, Category cat, long now) {
        // Returns an empty mutable set rather than null in the same cases; several contracts with
        // one nation collapse to a single entry.
        Company c = ofPlayer(player);
        Set<UUID> out = new HashSet<>();
        if (c == null || c.category != cat) return out;
        for (Contract k : c.active(now)) out.add(k.nation);
        return out;
    }

    /* ------------------------- persistance ------------------------- */

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider reg) {
        // UUID-keyed maps become compounds keyed by the UUID string, roles are stored by enum name
        // and the category by its id.
        ListTag all = new ListTag();
        for (Company c : companies.values()) {
            CompoundTag t = new CompoundTag();
            t.putUUID("id", c.id);
            t.putString("name", c.name);
            t.putString("cat", c.category.id);
            t.putDouble("treasury", c.treasury);
            t.putLong("created", c.created);

            CompoundTag m = new CompoundTag();
            for (var e : c.members.entrySet()) m.putString(e.getKey().toString(), e.getValue().name());
            t.put("members", m);

            CompoundTag w = new CompoundTag();
            for (var e : c.wages.entrySet()) w.putDouble(e.getKey().toString(), e.getValue());
            t.put("wages", w);

            // Each invite is wrapped in a compound under "u" so the list holds compounds, the type
            // load asks for.
            ListTag inv = new ListTag();
            for (UUID u : c.invites) {
                CompoundTag x = new CompoundTag();
                x.putUUID("u", u);
                inv.add(x);
            }
            t.put("invites", inv);

            ListTag ks = new ListTag();
            for (Contract k : c.contracts) {
                CompoundTag x = new CompoundTag();
                x.putUUID("id", k.id);
                x.putUUID("nation", k.nation);
                x.putDouble("price", k.price);
                x.putInt("days", k.days);
                x.putString("text", k.text);
                x.putBoolean("accepted", k.accepted);
                x.putLong("start", k.start);
                x.putLong("end", k.end);
                ks.add(x);
            }
            t.put("contracts", ks);

            // The position is packed into one long by BlockPos.asLong and restored with
            // BlockPos.of.
            if (c.siege != null) {
                t.putLong("siege", c.siege.asLong());
                t.putString("siegeDim", c.siegeDim);
            }

            all.add(t);
        }
        tag.put("companies", all);
        return tag;
    }

    static Companies load(CompoundTag tag, HolderLookup.Provider reg) {
        Companies d = new Companies();
        // 10 is the NBT compound type id; each entry gets its own try so one unreadable company
        // does not stop the others from loading.
        for (Tag x : tag.getList("companies", 10)) {
            try {
                CompoundTag t = (CompoundTag) x;
                Company c = new Company();
                c.id = t.getUUID("id");
                c.name = t.getString("name");
                c.category = Category.of(t.getString("cat"));
                // The continue inside the try skips the rest of this entry and keeps loading the
                // next one.
                if (c.category == null) continue; // domaine disparu : entreprise ignorée
                c.treasury = t.getDouble("treasury");
                c.created = t.getLong("created");

                CompoundTag m = t.getCompound("members");
                for (String k : m.getAllKeys()) {
                    // A malformed UUID key or an unknown role name throws here, and the catch
                    // below discards the whole company, not just that member.
                    c.members.put(UUID.fromString(k), Role.valueOf(m.getString(k)));
                }
                CompoundTag w = t.getCompound("wages");
                for (String k : w.getAllKeys()) {
                    c.wages.put(UUID.fromString(k), w.getDouble(k));
                }
                for (Tag i : t.getList("invites", 10)) {
                    c.invites.add(((CompoundTag) i).getUUID("u"));
                }
                for (Tag i : t.getList("contracts", 10)) {
                    CompoundTag y = (CompoundTag) i;
                    Contract k = new Contract();
                    k.id = y.getUUID("id");
                    k.nation = y.getUUID("nation");
                    k.price = y.getDouble("price");
                    k.days = y.getInt("days");
                    k.text = y.getString("text");
                    k.accepted = y.getBoolean("accepted");
                    k.start = y.getLong("start");
                    k.end = y.getLong("end");
                    c.contracts.add(k);
                }
                if (t.contains("siege")) {
                    c.siege = BlockPos.of(t.getLong("siege"));
                    c.siegeDim = t.getString("siegeDim");
                }
                // If two saved entries share an id, the later one replaces the earlier in the map.
                d.companies.put(c.id, c);
            } catch (RuntimeException ignored) {
                // entrée illisible : ignorée (jamais de crash au chargement)
            }
        }
        return d;
    }
}
