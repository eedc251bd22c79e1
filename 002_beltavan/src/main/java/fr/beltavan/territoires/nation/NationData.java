/*
 * Holds every nation and the shared economic, diplomatic and logistics state of a world as one
 * persisted saved-data object, with three lookup indexes that map a chunk key, a state id or a
 * player to the owning nation's id. Territory is handled by whole states of the loaded state grid.
 * checkClaim applies the admission rules, claimState spends PP and calls addState, and addState,
 * forceUnclaim and disband keep stateIndex and claimIndex in step with each Nation's states and
 * claims. Mutators call setDirty, and the sub-registries receive setDirty as a callback, so
 * changes get written. save writes everything except the two territorial indexes. load rebuilds
 * them from each nation's states, after any map conversion, then upgrades older format versions
 * and re-applies completed focus effects.
 */
package fr.beltavan.territoires.nation;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.commerce.Contract;
import fr.beltavan.territoires.commerce.Shipment;
import fr.beltavan.territoires.country.CountryDef;
import fr.beltavan.territoires.country.RegimeType;
import fr.beltavan.territoires.etats.ChangementCarte;
import fr.beltavan.territoires.etats.Etat;
import fr.beltavan.territoires.etats.Etats;
import fr.beltavan.territoires.fret.FreightOrder;
import fr.beltavan.territoires.fret.FreightRun;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Ensemble des nations (données monde persistées), avec index rapides :
 * membre -> nation, état -> nation, chunk -> nation.
 */
public class NationData extends SavedData {
    /**
     * Storage entry name passed to computeIfAbsent in get; a different name makes an existing
     * world start from an empty dataset.
     */
    private static final String FILE = "paxterritoires_nations";

    /**
     * Insertion-ordered, so all(), byCountry, machineAt and machineOwner scan nations in creation
     * or load order, and the first match wins.
     */
    private final Map<UUID, Nation> nations = new LinkedHashMap<>();
    /**
     * Chunk key (ChunkPos.toLong) to owning nation id. It is never saved: load rebuilds it through
     * indexStates, and addState, forceUnclaim and disband keep it current.
     */
    private final Long2ObjectOpenHashMap<UUID> claimIndex = new Long2ObjectOpenHashMap<>();
    /**
     * State id to owning nation id; checkClaim, checkUnclaim and grantState read ownership from
     * here rather than from Nation.states.
     */
    private final Int2ObjectOpenHashMap<UUID> stateIndex = new Int2ObjectOpenHashMap<>();
    /**
     * Player to nation id, maintained by create, addMember, removeMember and disband and rebuilt
     * from each nation's members on load.
     */
    private final Map<UUID, UUID> playerIndex = new HashMap<>();
    /**
     * Each sub-registry gets setDirty as a callback, so its own changes mark this data for saving.
     */
    private final Diplomacy diplomacy = new Diplomacy(this::setDirty);
    private final Cessions cessions = new Cessions(this::setDirty);
    private final Letters letters = new Letters(this::setDirty);
    private final Parcels parcels = new Parcels(this::setDirty);
    private final Leases leases = new Leases(this::setDirty);

    public Leases leases() { return leases; }
    public Letters letters() { return letters; }

    public Parcels parcels() { return parcels; }

    public Cessions cessions() { return cessions; }
    /**
     * The getters below hand out the live lists themselves, so a caller that changes them must
     * call setDirty for the change to be saved.
     */
    private final List<Contract> contracts = new ArrayList<>();
    private final List<Shipment> shipments = new ArrayList<>();
    private final List<FreightOrder> orders = new ArrayList<>();
    private final List<FreightRun> runs = new ArrayList<>();

    public List<FreightOrder> orders() {
        return orders;
    }

    public List<FreightRun> runs() {
        return runs;
    }

    /**
     * Per-player balance. On save it is merged with playerNames into one list, and load skips zero
     * balances, so a player at 0 has no entry afterwards.
     */
    public final Map<UUID, Double> accounts = new HashMap<>();
    /**
     * Saved as a compound of doubles keyed by the same strings; marketAt is saved next to it as a
     * plain long.
     */
    public final Map<String, Double> marketDemand = new HashMap<>();
    public long marketAt;
    /** Véhicules civils suivis (entretien de flotte). */
    public final Map<UUID, fr.beltavan.territoires.commerce.FleetUpkeep.Tracked> vehicles = new HashMap<>();
    /**
     * Saved as a list of compounds. A null nation is left out and read back as null, while a null
     * category is written as an empty string and comes back as "" rather than null.
     */
    public final java.util.Map<String, fr.beltavan.territoires.commerce.VehiclePrices.Charge> dockCharges = new java.util.HashMap<>();
    /** Véhicules rangés au garage. */
    public final List<fr.beltavan.territoires.garage.StoredVehicle> garage = new ArrayList<>();
    /** Messages en attente par joueur (persistés). */
    public final Map<UUID, List<String>> mailbox = new HashMap<>();

    /** Ajoute un message à la boîte du joueur. */
    public void mail(UUID player, String msg) {
        // The list is created on a player's first message; load drops players whose list is empty.
        mailbox.computeIfAbsent(player, k -> new ArrayList<>()).add(msg);
        setDirty();
    }
    /**
     * Offers of a nation are removed when that nation is disbanded.
     */
    public final List<fr.beltavan.territoires.commerce.Offer> offers = new ArrayList<>();
    public final Map<String, Double> marketHistory = new HashMap<>();
    /**
     * playerNames and lastSeen are written inside the accounts list. Only players present in
     * accounts or playerNames are written, so a lastSeen entry alone is not saved.
     */
    public final Map<UUID, String> playerNames = new HashMap<>();
    public final Map<UUID, Long> lastSeen = new HashMap<>();
    /**
     * Saved as a compound keyed by these strings, with each value stored as a UUID.
     */
    public final Map<String, UUID> pioneers = new HashMap<>();
    /**
     * Directional keys "from>to" built from the two UUID strings. disband removes every key
     * containing the disbanded nation's id.
     */
    private final Set<String> embargoes = new HashSet<>();
    /**
     * Zero means "not set yet"; seasonStart() replaces it with the current time on first read.
     */
    private long seasonStart;

    public long seasonStart() {
        // The first read after a zero value (a fresh dataset, or a saved 0) stamps the current
        // time and marks the data dirty, so the start is persisted.
        if (seasonStart == 0) {
            seasonStart = System.currentTimeMillis();
            setDirty();
        }
        return seasonStart;
    }

    public void setSeasonStart(long t) {
        // Setting 0 makes the next seasonStart() call stamp the current time again.
        this.seasonStart = t;
        setDirty();
    }

    public List<Shipment> shipments() {
        return shipments;
    }

    /** Toute modification de l'inventaire d'une machine salit les données. */
    public void watch(Machine m) {
        // A machine only marks this data dirty through its inventory once watch has been called on
        // it. load calls it for every machine of every loaded nation, and a machine without an
        // inventory is skipped.
        if (m.inventory != null) m.inventory.onChange(NationData.this::setDirty);
    }

    public List<Contract> contracts() {
        return contracts;
    }

    /** Embargo effectif : direct, ou l'un des deux est sous sanctions. */
    public boolean embargo(UUID from, UUID to) {
        // The key check is directional, but sanctions apply both ways. With only A sanctioned,
        // embargo(A,B) and embargo(B,A) are both true. embargo(A,A) is false unless the key "A>A"
        // itself exists.
        return embargoes.contains(from + ">" + to)
                || (!from.equals(to) && (sanctioned(from) || sanctioned(to)));
    }

    /** Nation → fin de sanction (expiration paresseuse). */
    public final Map<UUID, Long> unSanctions = new HashMap<>();

    /** La nation est sous sanctions (échéance non dépassée). */
    public boolean sanctioned(UUID n) {
        // A null id is never sanctioned.
        if (n == null) return false;
        Long until = unSanctions.get(n);
        // Expiry is checked against the clock on each call; past entries stay in the map and
        // simply count as not sanctioned.
        return until != null && until > System.currentTimeMillis();
    }

    /** Embargo dans un sens ou dans l'autre. */
    public boolean anyEmbargo(UUID a, UUID b) {
        // True when either direction is blocked, whether by an explicit key or by a sanction on
        // either side.
        return embargo(a, b) || embargo(b, a);
    }

    public void setEmbargo(UUID from, UUID to, boolean on) {
        if (on) {
            // Enabling an embargo removes every contract involving both nations at once. Disabling
            // it only drops the key, so those contracts are not restored.
            embargoes.add(from + ">" + to); // unilatéral ; les contrats entre les deux sautent
            contracts.removeIf(c -> c.involves(from) && c.involves(to));
        } else {
            embargoes.remove(from + ">" + to);
        }
        setDirty();
    }

    /** Machine à cette position, toutes nations confondues. */
    public Machine machineAt(long pos) {
        // Linear scan of every nation's machines map; the first nation in iteration order holding
        // this position key wins.
        for (Nation n : nations.values()) {
            Machine m = n.machines.get(pos);
            if (m != null) return m;
        }
        return null;
    }

    public Nation machineOwner(long pos) {
        // Same scan as machineAt, but returns the owning nation instead of the machine.
        for (Nation n : nations.values()) if (n.machines.containsKey(pos)) return n;
        return null;
    }

    public static NationData get(MinecraftServer server) {
        // Uses the overworld's data storage. When the entry is absent the no-arg constructor
        // builds an empty dataset; otherwise load reads the saved tag.
        return server.overworld().getDataStorage().computeIfAbsent(
                new Factory<>(NationData::new, NationData::load), FILE);
    }

    public Diplomacy diplomacy() { return diplomacy; }
    public Collection<Nation> all() { return nations.values(); }
    /**
     * Null-safe, so ofPlayer, ownerAt and ownerOfState return null for unknown players, chunks or
     * states instead of failing.
     */
    public Nation byId(UUID id) { return id == null ? null : nations.get(id); }

    public Nation byCountry(String countryId) {
        // Returns the first nation in map order with this country id; a null argument matches no
        // nation.
        for (Nation n : nations.values()) {
            if (n.countryId.equals(countryId)) return n;
        }
        return null;
    }

    /**
     * Returns null when the player belongs to no nation.
     */
    public Nation ofPlayer(UUID player) { return byId(playerIndex.get(player)); }
    public Nation ownerAt(long chunk) { return byId(claimIndex.get(chunk)); }
    /**
     * Packs the position with toLong, the same key format claimIndex is built with.
     */
    public Nation ownerAt(ChunkPos pos) { return ownerAt(pos.toLong()); }

    /** Plafond d'États : base, plus un bonus par membre au-delà du premier (borné), plus le bonus de focus. */
    public int maxStates(Nation n) {
        // With base 3, per-member 1 and member cap 2, a four-member nation gets extra = min(2,
        // 1×3) = 2, so the result is 3 + 2 + capBonus. A single-member nation gets extra = 0.
        int extra = Math.min(Config.get(Config.STATES_MEMBER_MAX),
                Config.get(Config.STATES_PER_MEMBER) * Math.max(0, n.members.size() - 1));
        return Config.get(Config.BASE_STATES) + extra + n.capBonus;
    }

    /**
     * Returns null for a state that no nation holds or that is not indexed.
     */
    public Nation ownerOfState(int stateId) { return byId(stateIndex.get(stateId)); }

    // --------- Migration : États géorgiens ---------

    /** Migration géorgienne déjà faite. */
    private boolean geoMigrated = true;
    /**
     * Only saved and restored by this class; nothing shown here reads it.
     */
    public boolean breed042;
    /**
     * Les États géorgiens tenus par une nation non géorgienne deviennent
     * des États de cœur. Sans grille : rien, la migration attend.
     */
    void migrateGeorgia() {
        // The flag starts true and is only false when load reads a false geo020. The method also
        // waits while the grid is unloaded, and save calls it again, so the migration is retried
        // until a grid is present.
        Etats g = grid();
        if (geoMigrated || g == null) return;
        for (Nation n : nations.values()) {
            // Nations whose own country is "georgie" are skipped; their states already count as
            // origin through countryId.
            if ("georgie".equals(n.countryId)) continue; // déjà géorgienne
            for (Iterator<Integer> it = n.states.iterator(); it.hasNext(); ) {
                Etat e = g.parId(it.next());
                // States missing from the grid or belonging to another country are ignored.
                if (e == null || !"georgie".equals(e.paysMod())) continue;
                // The "etat:<name>" entry is what isOrigin and discount recognise as a named core
                // state.
                n.coreCountries.add("etat:" + e.nom());
            }
        }
        // Set after a completed pass, so once a grid was available the migration does not run
        // again for this data.
        geoMigrated = true;
        setDirty();
    }

    // --------- Alias de nations absorbées ---------
    // resolve suit la chaîne d'alias jusqu'à une nation existante (16 sauts au plus).

    private final Map<java.util.UUID, java.util.UUID> aliases = new HashMap<>();

    /**
     * Follows the alias chain and stops at an id that is a live nation or has no alias. For A→B
     * and B→C with C existing, resolve(A) returns C. The 16-step bound means a cycle returns
     * whatever id is reached after 16 hops instead of looping forever.
     */
    public java.util.UUID resolve(java.util.UUID id) {
        if (id == null) return null;
        java.util.UUID cur = id;
        for (int i = 0; i < 16; i++) {
            if (!aliases.containsKey(cur) || nations.containsKey(cur)) return cur;
            cur = aliases.get(cur);
        }
        return cur;
    }

    public void alias(java.util.UUID absorbed, java.util.UUID into) {
        // A later alias for the same absorbed id replaces the earlier target.
        aliases.put(absorbed, into);
        setDirty();
    }

    // --------- Pays absorbés ---------
    // countryId -> date d'absorption.

    private final java.util.Map<String, Long> absorbedCountries = new java.util.HashMap<>();

    /** Préfixe de déblocage outre-mer, suivi des pays visés (séparés par des virgules). */
    public static final String OVERSEAS_UNLOCK = "outremer:";
    /** Déblocage du comptoir. */
    public static final String COMPTOIR_UNLOCK = "comptoir";
    /** Préfixe : l'État où le comptoir a été posé. */
    public static final String COMPTOIR_PRIS = "comptoir_pris:";

    /** Déblocage de la portée maritime étendue. */
    public static final String MARITIME_UNLOCK = "portee_maritime";

    public void markAbsorbed(String countryId, long now) {
        // Null country ids are ignored; marking the same country again overwrites the stored time.
        if (countryId == null) return;
        absorbedCountries.put(countryId, now);
        setDirty();
    }

    public long absorbedAt(String countryId) {
        // Returns 0 for a country never marked.
        return absorbedCountries.getOrDefault(countryId, 0L);
    }

    /** Relit les vassaux depuis la diplomatie : souverain, pays et couleur
     *  du souverain sur chaque Nation. */
    public void syncVassals() {
        // Overlord ids are only kept when they name a live nation. Otherwise the three overlord
        // fields are reset to null, "" and 0. The method does not mark the data dirty itself.
        Vassals v = diplomacy.vassals();
        for (Nation n : nations.values()) {
            UUID o = v.overlord(n.id);
            Nation on = o == null ? null : nations.get(o);
            n.overlord = on == null ? null : on.id;
            n.overlordCountry = on == null ? "" : on.countryId;
            n.overlordColor = on == null ? 0 : on.ownColor();
        }
    }

    // --------- Cycle de vie ---------

    public Nation create(String countryId, RegimeType regime, UUID leader, String leaderName, long now) {
        // The leader is expected to belong to no nation yet: playerIndex.put replaces any previous
        // mapping without removing the player from another nation's members.
        Nation n = new Nation(UUID.randomUUID(), countryId, regime, leader);
        n.members.put(leader, leaderName);
        n.foundedAt = now;
        // Starts with 50 PP and the configured treasury, with both update timestamps at now so
        // nothing accrues retroactively.
        n.pp = 50.0; // départ : de quoi faire ses premières revendications
        n.ppUpdatedAt = now;
        n.treasury = fr.beltavan.territoires.Config.get(fr.beltavan.territoires.Config.MONEY_START);
        n.treasuryUpdatedAt = now;
        nations.put(n.id, n);
        playerIndex.put(leader, n.id);
        setDirty();
        // Colours are recomputed after the nation is in the map, so the new nation takes part in
        // the assignment.
        NationColors.recompute(this);
        return n;
    }

    public void addMember(Nation n, UUID player, String name) {
        // As in create, the index entry is overwritten and the given name cached as the display
        // name.
        n.members.put(player, name);
        playerIndex.put(player, n.id);
        setDirty();
    }

    /** @return true si la nation a été dissoute (plus aucun membre). */
    public boolean removeMember(Nation n, UUID player) {
        // Membership, minister role and index entry are removed before the empty check, so
        // disbanding sees a memberless nation.
        n.members.remove(player);
        n.ministers.remove(player);
        playerIndex.remove(player);
        if (n.members.isEmpty()) {
            // disband marks the data dirty itself, which is why this path returns without calling
            // setDirty.
            disband(n);
            return true;
        }
        if (n.leader.equals(player)) {
            // Succession picks the first minister in set iteration order, or the first remaining
            // member if there are no ministers. The new leader is then removed from the ministers.
            n.leader = n.ministers.isEmpty()
                    ? n.members.keySet().iterator().next()
                    : n.ministers.iterator().next();
            n.ministers.remove(n.leader);
        }
        setDirty();
        return false;
    }

    /** Met à jour le nom affiché en cache. */
    public void updateName(UUID player, String name) {
        Nation n = ofPlayer(player);
        // Only members of a nation are updated, and only when the cached name differs, so an
        // unchanged name does not dirty the data. The name must not be null.
        if (n != null && !name.equals(n.members.get(player))) {
            n.members.put(player, name);
            setDirty();
        }
    }

    public void disband(Nation n) {
        // Index entries go first, while the nation's claims, states and members are still
        // readable.
        for (long c : n.claims) claimIndex.remove(c);
        for (int st : n.states) stateIndex.remove(st);
        for (UUID m : n.members.keySet()) playerIndex.remove(m);
        nations.remove(n.id);
        // le partenaire d'union perd son bonus
        Guarantees.Union u = diplomacy.guarantees().unionOf(n.id);
        // The union is looked up before diplomacy.forget runs for this nation. The surviving
        // partner is then passed to unionBonus with -1.
        if (u != null) {
            fr.beltavan.territoires.diplo.GuaranteeService.unionBonus(
                    byId(u.other(n.id)), -1, System.currentTimeMillis());
        }
        diplomacy.forget(n.id);
        syncVassals(); // les vassaux de la nation dissoute perdent leur souverain
        letters.forget(n.id);
        parcels.forget(n.id);
        leases.forget(n.id);
        contracts.removeIf(c -> c.involves(n.id));
        offers.removeIf(o -> o.nation.equals(n.id));
        vehicles.values().removeIf(v -> v.nation().equals(n.id));
        // Stored vehicles are kept but mapped through orphan(n.id) rather than deleted.
        garage.replaceAll(v -> v.orphan(n.id));
        // Only orders still in status ATTENTE are cancelled; orders in other statuses are left in
        // the list.
        orders.removeIf(o -> o.status == fr.beltavan.territoires.fret.FreightOrder.Status.ATTENTE
                && (o.from.equals(n.id) || o.to.equals(n.id)));
        // Matches any key whose text contains this nation's UUID string, on either side of the
        // ">".
        embargoes.removeIf(k -> k.contains(n.id.toString()));
        setDirty();
    }

    public void setRegime(Nation n, RegimeType r) {
        // PP is brought up to date at the current time before the regime changes, so the elapsed
        // period is settled before the new regime takes effect.
        n.updatePp(System.currentTimeMillis());
        n.regime = r;
        setDirty();
    }

    public void setMinister(Nation n, UUID player, boolean minister) {
        // Adds or removes the minister flag only; membership and leadership are not checked.
        if (minister) n.ministers.add(player); else n.ministers.remove(player);
        setDirty();
    }

    // --------- Changement de chef ---------

    public void setLeader(Nation n, UUID player) {
        // If the player is already the leader, they are added and then removed again, so they end
        // up leader and not minister. Membership and playerIndex are not touched.
        n.ministers.add(n.leader); // l'ancien chef devient ministre
        n.ministers.remove(player);
        n.leader = player;
        setDirty();
    }

    /**
     * Result of a claim check together with the PP cost. Cost is 0 for the outcomes decided before
     * it is computed: NO_GRID, SEA, ALREADY_OWN and TAKEN.
     */
    public record Claim(ClaimResult result, double cost) {}

    // --------- Grille d'États ---------

    /** Grille d'États, ou null si elle n'est pas chargée. */
    static Etats grid() {
        // Every caller must cope with null: most of them return false, 0 or a neutral result when
        // no grid is loaded.
        return Etats.estCharge() ? Etats.get() : null;
    }

    /**
     * Carte chargée ≠ carte sauvée : convertit les États et la capitale.
     * Un État d'arrivée déjà pris est abandonné : jamais deux propriétaires
     * sur un État.
     */
    void convertirCarte(Nation n, String depuis, Set<Integer> pris) {
        // `pris` is shared by every nation converted in one load, so the first nation in load
        // order keeps a contested destination state. For example, if old states 5 and 7 both
        // convert to 12, the nation keeps only 12, and any later nation loses it. A result of 0
        // from convertir means the state has no destination and is dropped.
        List<Integer> anciens = new ArrayList<>(n.states);
        int capitale = n.capitalState == 0 ? 0
                : ChangementCarte.convertir(n.capitalState, depuis);
        n.states.clear();
        for (int st : anciens) {
            int nv = ChangementCarte.convertir(st, depuis);
            if (nv != 0 && pris.add(nv)) n.states.add(nv);
        }
        // la capitale convertie est rattachée si personne ne l'a prise
        if (capitale != 0 && !n.states.contains(capitale) && pris.add(capitale)) {
            n.states.add(capitale);
        }
        // Keeps the converted capital if it is held; otherwise the first state in iteration order
        // becomes capital, and a nation left with no states gets 0.
        n.capitalState = n.states.contains(capitale) ? capitale
                : (n.states.isEmpty() ? 0 : n.states.iterator().next());
        if (n.capitalState == 0) n.hasCapital = false;
        fr.beltavan.territoires.PaxTerritoires.LOGGER.info(
                "Changement de carte ({} → {}) : {} : {} États → {}",
                depuis, ChangementCarte.carteChargee(), n.shortName(),
                anciens.size(), n.states.size());
        setDirty();
    }


    /** Reconstruit les claims et les index d'une nation à partir de ses États. */
    void indexStates(Nation n) {
        // Old chunk entries are removed first so a rebuild leaves no stale chunk ownership.
        // Without a grid the states are indexed but the nation ends with no chunk claims.
        for (long c : n.claims) claimIndex.remove(c);
        n.claims.clear();
        Etats g = grid();
        for (int st : n.states) {
            stateIndex.put(st, n.id);
            if (g != null) {
                for (long c : g.chunksDe(st)) {
                    n.claims.add(c);
                    claimIndex.put(c, n.id);
                }
            }
        }
    }

    // --------- Revendication par États ---------

    /** État d'origine ou de cœur de la nation ? */
    public static boolean isOrigin(Nation n, Etat e) {
        CountryDef c = n.country();
        // Four routes to "origin": the state's country is ours, our country lists it as a home
        // state, its country is one of our core countries, or it is a named core state
        // "etat:<name>".
        return n.countryId.equals(e.paysMod())
                || (c != null && c.isHome(e.id()))
                || (e.paysMod() != null && n.coreCountries.contains(e.paysMod())) // pays de cœur
                || n.coreCountries.contains("etat:" + e.nom()); // État de cœur nommé
    }

    /**
     * Remise (%) sur une revendication : origine ou étrangers, + pays de
     * l'État, + État nommé, + pays hôtes ; bornée par la Config.
     */
    public static int discount(Nation n, Etat e) {
        // Starts from the "origine" or "etrangers" discount, depending on isOrigin, then adds the
        // country and named-state discounts and every matching "home:" discount. For example,
        // origine 10 plus etat:X 5 gives 15, which stays 15 under a cap of 50. Negative sums end
        // at 0.
        int d = n.claimDiscounts.getOrDefault(isOrigin(n, e) ? "origine" : "etrangers", 0);
        if (e.paysMod() != null) {
            d += n.claimDiscounts.getOrDefault("pays:" + e.paysMod(), 0);
        }
        d += n.claimDiscounts.getOrDefault("etat:" + e.nom(), 0);
        // remises « home:pays » : valent pour les États d'origine de ce pays
        for (Map.Entry<String, Integer> en : n.claimDiscounts.entrySet()) {
            if (!en.getKey().startsWith("home:")) continue;
            fr.beltavan.territoires.country.CountryDef c =
                    fr.beltavan.territoires.country.CountryRegistry.get(
                            en.getKey().substring(5));
            if (c != null && c.isHome(e.id())) d += en.getValue();
        }
        return Math.max(0, Math.min(fr.beltavan.territoires.Config.get(fr.beltavan.territoires.Config.CLAIM_DISCOUNT_MAX), d));
    }

    /** États hors origine (étrangers) tenus ; sans grille, tous les États. */
    public static int foreignStates(Nation n) {
        Etats g = grid();
        // Without a grid every held state counts as foreign; with one, states missing from the
        // grid also count as foreign.
        if (g == null) return n.states.size();
        int c = 0;
        for (int st : n.states) {
            Etat e = g.parId(st);
            if (e == null || !isOrigin(n, e)) c++;
        }
        return c;
    }

    /**
     * États comptés contre le plafond : les étrangers, moins ceux exigés par
     * une décision en cours si l'exemption est activée dans la Config.
     */
    public static int capStates(Nation n) {
        int f = foreignStates(n);
        if (!fr.beltavan.territoires.Config.get(fr.beltavan.territoires.Config.CAP_AMBITION_EXEMPT)) return f;
        // The exemption only applies with CAP_AMBITION_EXEMPT enabled, and the result is floored
        // at 0.
        return Math.max(0, f - ambitionExempt(n));
    }

    /** État visé par une décision en cours dont l'exigence n'est pas encore remplie ? */
    public static boolean ambitionTarget(Nation n, Etat e) {
        if (!fr.beltavan.territoires.Config.get(fr.beltavan.territoires.Config.CAP_AMBITION_EXEMPT)
                || e == null || e.paysMod() == null) return false;
        String c = e.paysMod();
        for (fr.beltavan.territoires.decision.DecisionDef dd
                : fr.beltavan.territoires.decision.DecisionRegistry.all()) {
            // "elevation" decisions and decisions without requirements never exempt a state.
            if ("elevation".equals(dd.kind()) || dd.requirements().isEmpty()) continue;
            // Skips decisions already taken, decisions restricted to other countries and decisions
            // whose required focuses are not all completed.
            if (n.decisionsDone.contains(dd.id())
                    || (!dd.countries().isEmpty() && !dd.countries().contains(n.countryId))
                    || !n.completedFocus.containsAll(dd.requiresFocus())) continue;
            for (fr.beltavan.territoires.decision.DecisionDef.Requirement r : dd.requirements()) {
                // Only requirements aimed at this state's country count, and never our own
                // country.
                if (!r.country().equals(c) || c.equals(n.countryId)) continue;
                int[] sh = fr.beltavan.territoires.decision.DecisionService.share(n, c);
                // share returns a pair. The first element is compared with needed computed from
                // the second element and the requirement's percent, and a shortfall makes this
                // state a target.
                if (sh[0] < fr.beltavan.territoires.decision.DecisionService.needed(sh[1], r.percent())) return true;
            }
        }
        return false;
    }

    /**
     * Exemption ambition : par pays cible, min(besoin, États étrangers déjà
     * tenus de ce pays). 0 sans grille ou sans décision en cours.
     */
    public static int ambitionExempt(Nation n) {
        Etats g = grid();
        if (g == null) return 0;
        java.util.Map<String, Integer> need = new java.util.HashMap<>();
        for (fr.beltavan.territoires.decision.DecisionDef dd :
                fr.beltavan.territoires.decision.DecisionRegistry.all()) {
            if ("elevation".equals(dd.kind()) || dd.requirements().isEmpty()) continue;
            if (n.decisionsDone.contains(dd.id())) continue;                 // déjà décidée
            if (!dd.countries().isEmpty() && !dd.countries().contains(n.countryId)) continue;
            if (!n.completedFocus.containsAll(dd.requiresFocus())) continue; // focus requis manquants
            for (fr.beltavan.territoires.decision.DecisionDef.Requirement r : dd.requirements()) {
                if (r.country().equals(n.countryId)) continue;               // notre propre pays
                int[] sh = fr.beltavan.territoires.decision.DecisionService.share(n, r.country());
                int req = fr.beltavan.territoires.decision.DecisionService.needed(sh[1], r.percent());
                need.merge(r.country(), req, Math::max);
            }
        }
        if (need.isEmpty()) return 0;
        java.util.Map<String, Integer> owned = new java.util.HashMap<>();
        for (int st : n.states) {
            Etat e = g.parId(st);
            if (e != null && !isOrigin(n, e) && e.paysMod() != null && need.containsKey(e.paysMod())) {
                owned.merge(e.paysMod(), 1, Integer::sum);
            }
        }
        int ex = 0;
        for (java.util.Map.Entry<String, Integer> en : need.entrySet()) {
            ex += Math.min(en.getValue(), owned.getOrDefault(en.getKey(), 0));
        }
        return ex;
    }

    /** États d'origine ou de cœur tenus. */
    public static int originStates(Nation n) {
        // Computed by subtraction, so without a grid it is 0, since foreignStates then counts
        // everything.
        return n.states.size() - foreignStates(n);
    }

    /**
     * Coût en PP d'un État : base + taille ; multiplicateur étranger, ou
     * croissant (plafonné) avec le nombre d'États d'origine déjà tenus ;
     * multiplicateur de pays hôte ; remises ; minimum de la Config.
     */
    public static double claimCost(Nation n, Etat e) {
        // Base plus per-100-chunk cost. For example, base 20, 10 per 100 and 250 chunks give 20 +
        // 25 = 45; a foreign multiplier of 2 makes it 90, and a 10% discount makes it 81.
        double raw = fr.beltavan.territoires.Config.get(fr.beltavan.territoires.Config.CLAIM_BASE_COST) + fr.beltavan.territoires.Config.get(fr.beltavan.territoires.Config.CLAIM_COST_PER_100) * e.nbChunks() / 100.0;
        if (!isOrigin(n, e)) {
            raw *= fr.beltavan.territoires.Config.get(fr.beltavan.territoires.Config.CLAIM_FOREIGN_MULT);
        } else {
            // chaque État d'origine supplémentaire coûte un peu plus
            raw *= Math.min(fr.beltavan.territoires.Config.get(fr.beltavan.territoires.Config.CLAIM_ORIGIN_MAX_MULT),
                    1.0 + Math.max(0, originStates(n) - 1) * fr.beltavan.territoires.Config.get(fr.beltavan.territoires.Config.CLAIM_ORIGIN_STEP) / 100.0);
        }
        fr.beltavan.territoires.country.CountryDef c = n.country();
        // A home state of our own country is also origin, so this multiplier stacks on top of the
        // origin factor.
        if (c != null && c.isHome(e.id())) {
            raw *= fr.beltavan.territoires.Config.get(fr.beltavan.territoires.Config.CLAIM_SECONDARY_MULT);
        }
        raw *= (1.0 - discount(n, e) / 100.0);
        // The cost is rounded to a whole number before the configured minimum is applied.
        return Math.max(fr.beltavan.territoires.Config.get(fr.beltavan.territoires.Config.CLAIM_MIN_COST), Math.round(raw));
    }

    /** Frontière terrestre commune, ou deux États côtiers dans la portée
     *  maritime par défaut de la Config. */
    public static boolean linked(Etat a, Etat b) {
        // Uses only the configured base range, without the nation's extended-range bonus;
        // maritimeRange gives the per-nation value.
        return linked(a, b, fr.beltavan.territoires.Config.get(fr.beltavan.territoires.Config.MARITIME_RANGE));
    }

    /** Portée maritime de la nation, augmentée par le déblocage de portée étendue. */
    public static int maritimeRange(Nation n) {
        int r = fr.beltavan.territoires.Config.get(fr.beltavan.territoires.Config.MARITIME_RANGE);
        // The bonus is only added when the base range is positive, so a disabled sea range stays
        // disabled for every nation.
        if (r > 0 && n.unlocks.contains(MARITIME_UNLOCK)) {
            r += fr.beltavan.territoires.Config.get(fr.beltavan.territoires.Config.MARITIME_FOCUS_BONUS);
        }
        return r;
    }

    /** Tête de pont : État côtier d'un pays débloqué par un déblocage outre-mer. */
    public static boolean overseasBridgehead(Nation n, Etat e) {
        if (e == null || !e.cotiere() || e.paysMod() == null) return false;
        for (String u : n.unlocks) {
            if (!u.startsWith(OVERSEAS_UNLOCK)) continue;
            // Text after the prefix is split on commas and matched exactly against the state's
            // country. With "outremer:x,y", coastal states of country y qualify; spaces are not
            // trimmed.
            if (java.util.Arrays.asList(
                    u.substring(OVERSEAS_UNLOCK.length()).split(","))
                    .contains(e.paysMod())) return true;
        }
        return false;
    }

    /** L'État du comptoir de cette nation, s'il est encore tenu ; 0 sinon. */
    public static int comptoirState(Nation n) {
        for (String u : n.unlocks) {
            if (!u.startsWith(COMPTOIR_PRIS)) continue;
            try {
                // Malformed numbers are ignored, and a marker only counts while its state is still
                // held, so losing that state frees the comptoir slot.
                int st = Integer.parseInt(u.substring(COMPTOIR_PRIS.length()));
                if (n.states.contains(st)) return st;
            } catch (NumberFormatException ignored) {}
        }
        return 0;
    }

    /** Un comptoir peut-il être posé ici ? État côtier étranger, pays non
     *  joué par une autre nation, et pas encore de comptoir. */
    public boolean comptoirPossible(Nation n, Etat e) {
        // Requires a coastal state, the comptoir unlock, a non-origin state, no comptoir already
        // held, and no other nation playing the state's country.
        if (e == null || !e.cotiere() || !n.unlocks.contains(COMPTOIR_UNLOCK)) return false;
        if (isOrigin(n, e) || comptoirState(n) != 0) return false;
        if (e.paysMod() != null) {
            Nation joue = byCountry(e.paysMod());
            if (joue != null && !joue.id.equals(n.id)) return false;
        }
        return true;
    }

    /** La revendication passe-t-elle par le comptoir (pas de droit ou pas contiguë) ? */
    private boolean viaComptoir(Nation n, Etat e) {
        if (!comptoirPossible(n, e)) return false;
        // The comptoir is only used when the claim would otherwise lack a right or contiguity; an
        // ordinary admissible claim leaves the slot free. A nation with no states counts as
        // touching.
        boolean droit = e.paysMod() == null || n.hasClaimRight(e.paysMod(), e.nom());
        boolean touche = n.states.isEmpty() || touchesState(n, e.id());
        return !droit || !touche;
    }

    public static boolean linked(Etat a, Etat b, int range) {
        if (a == null || b == null) return false;
        // Neighbour lists are checked both ways, so a neighbour listed on only one side still
        // links the two states.
        for (int v : a.voisins()) if (v == b.id()) return true;
        for (int v : b.voisins()) if (v == a.id()) return true;
        // Coastal states link by the squared distance between their capital points. With range
        // 100, dx 60 and dz 80 give 10000 ≤ 10000, so they are linked.
        if (range > 0 && a.cotiere() && b.cotiere()) {
            double dx = a.capitaleX() - b.capitaleX();
            double dz = a.capitaleZ() - b.capitaleZ();
            return dx * dx + dz * dz <= (double) range * range;
        }
        return false;
    }

    /** L'État touche-t-il le territoire de la nation (frontière terrestre,
     *  portée maritime ou tête de pont outre-mer) ? */
    public boolean touchesState(Nation n, int stateId) {
        Etats g = grid();
        // Without a grid nothing touches. A state id missing from the grid yields null, which
        // neither the bridgehead test nor linked accepts.
        if (g == null) return false;
        Etat e = g.parId(stateId);
        // tête de pont outre-mer
        if (overseasBridgehead(n, e)) return true;
        int range = maritimeRange(n);
        for (int st : n.states) {
            if (linked(e, g.parId(st), range)) return true;
        }
        return false;
    }

    // ─── Enclaves ─────────────────────

    /**
     * Par pays : États reliés par voie terrestre à sa capitale (cache). Un
     * État du pays hors de ce bloc est une enclave.
     */
    private static final java.util.Map<String, java.util.Set<Integer>> MAINLAND = new java.util.concurrent.ConcurrentHashMap<>();

    public static boolean isEnclave(Etat e) {
        Etats g = grid();
        if (g == null || e == null || e.paysMod() == null) return false;
        // Breadth-first walk from the country's capital state through neighbours belonging to the
        // same country, computed once per country.
        java.util.Set<Integer> main = MAINLAND.computeIfAbsent(e.paysMod(), p -> {
            fr.beltavan.territoires.country.CountryDef c = fr.beltavan.territoires.country.CountryRegistry.get(p);
            int cap = c == null ? 0 : countryCapitalState(c);
            java.util.Set<Integer> seen = new java.util.HashSet<>();
            // A country without a capital state caches an empty set, which makes none of its
            // states an enclave.
            if (cap == 0) return seen;
            java.util.ArrayDeque<Integer> q = new java.util.ArrayDeque<>();
            seen.add(cap);
            q.add(cap);
            while (!q.isEmpty()) {
                Etat cur = g.parId(q.poll());
                if (cur == null) continue;
                for (int v : cur.voisins()) {
                    Etat nb = g.parId(v);
                    if (nb != null && p.equals(nb.paysMod()) && seen.add(v)) q.add(v);
                }
            }
            return seen;
        });
        return !main.isEmpty() && !main.contains(e.id());
    }

    /** État qui contient la capitale d'un pays (via sa tuile de terre),
     *  sinon l'État le plus proche du point de capitale. */
    public static int countryCapitalState(fr.beltavan.territoires.country.CountryDef c) {
        Etats g = grid();
        if (g == null || c == null || !c.capital().defined()) return 0;
        // la tuile de terre d'abord, le plus proche seulement en repli
        int id = g.idTerre(c.capital().x() >> 4, c.capital().z() >> 4);
        if (id != 0) return id;
        Etat best = null;
        double bd = Double.MAX_VALUE;
        // Fallback: the nearest state by squared distance between capital points, among the home
        // states for a secondary country or the country's states otherwise. The strict < keeps the
        // first one found on ties.
        for (Etat e : (c.secondary() ? homeEtats(c) : g.etatsDuPays(c.id()))) {
            double dx = e.capitaleX() - c.capital().x(), dz = e.capitaleZ() - c.capital().z();
            double dd = dx * dx + dz * dz;
            if (dd < bd) { bd = dd; best = e; }
        }
        return best == null ? 0 : best.id();
    }

    /** États d'origine d'un pays (homeStates) présents sur la grille. */
    public static List<Etat> homeEtats(fr.beltavan.territoires.country.CountryDef c) {
        Etats g = grid();
        List<Etat> out = new ArrayList<>();
        // Home state ids missing from the grid are skipped; with no grid the list is empty.
        if (g == null || c == null) return out;
        for (int id : c.homeStates()) {
            Etat e = g.parId(id);
            if (e != null) out.add(e);
        }
        return out;
    }

    /**
     * Capitale d'un autre pays, protégée si la Config le demande. Un pays
     * secondaire n'est protégé que s'il est joué, et ni notre parent ni le
     * pays de l'État. Un droit de revendication lève la protection quand le
     * pays n'est pas joué.
     */
    public static boolean reservedFor(Nation n, int stateId) {
        // Every registered country except our own is checked; the first one whose capital state is
        // this state and that is not exempted reserves it.
        if (!fr.beltavan.territoires.Config.get(fr.beltavan.territoires.Config.PROTECT_FOREIGN_CAPITALS)) return false;
        Etats g = grid();
        Etat st = g == null ? null : g.parId(stateId);
        for (fr.beltavan.territoires.country.CountryDef c
                : fr.beltavan.territoires.country.CountryRegistry.all()) {
            if (c.id().equals(n.countryId)) continue; // notre propre pays
            if (c.secondary()) {
                // A secondary country's capital is free for its parent or when the state belongs
                // to us. It is also free when no nation plays that country, or when no server is
                // running.
                boolean libre = n.countryId.equals(c.parent())
                        || (st != null && n.countryId.equals(st.paysMod()));
                if (!libre) {
                    MinecraftServer server = net.neoforged.neoforge.server
                            .ServerLifecycleHooks.getCurrentServer();
                    libre = server == null || get(server).byCountry(c.id()) == null;
                }
                if (libre) continue;
            }
            if (countryCapitalState(c) != stateId) continue;
            // A claim right on the country or on the named state lifts protection only when a
            // server is running and no nation plays that country. It does not apply to a state id
            // missing from the grid.
            if (st != null && (n.claimRights.contains("pays:" + c.id())
                    || n.claimRights.contains("etat:" + st.nom()))) {
                MinecraftServer server = net.neoforged.neoforge.server
                        .ServerLifecycleHooks.getCurrentServer();
                if (server != null && get(server).byCountry(c.id()) == null) continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Checks run in a fixed order, and the first failure is returned: grid, sea, ownership, right,
     * cap, reserved capital, contiguity, then PP. From NO_RIGHT onward the computed cost is
     * reported with the result.
     */
    public Claim checkClaim(Nation n, int stateId, long now) {
        Etats g = grid();
        if (g == null) return new Claim(ClaimResult.NO_GRID, 0);
        Etat e = g.parId(stateId);
        if (e == null) return new Claim(ClaimResult.SEA, 0);
        UUID owner = stateIndex.get(stateId);
        if (owner != null) {
            return new Claim(owner.equals(n.id) ? ClaimResult.ALREADY_OWN : ClaimResult.TAKEN, 0);
        }
        double cost = claimCost(n, e);
        boolean origin = isOrigin(n, e);
        boolean comptoir = viaComptoir(n, e);
        // Origin states, comptoir claims and states of no country need no claim right.
        if (!origin && !comptoir && e.paysMod() != null && !n.hasClaimRight(e.paysMod(), e.nom())) {
            return new Claim(ClaimResult.NO_RIGHT, cost);
        }
        // Le plafond ne vise que l'expansion (les États d'origine ne le comptent pas)
        if (!origin && capStates(n) >= maxStates(n) && !ambitionTarget(n, e)) {
            return new Claim(ClaimResult.LIMIT, cost);
        }
        if (reservedFor(n, stateId)) return new Claim(ClaimResult.FOREIGN_CAPITAL, cost);
        // Contiguïté requise, sauf comptoir ou État d'origine enclavé
        if (!n.states.isEmpty() && !comptoir && !touchesState(n, stateId)
                && !(origin && isEnclave(e))) {
            return new Claim(ClaimResult.NOT_ADJACENT, cost);
        }
        // PP is brought up to now before the comparison. The 1e-9 tolerance lets 49.9999999999 PP
        // pay a cost of 50.
        n.updatePp(now);
        if (n.pp + 1e-9 < cost) return new Claim(ClaimResult.NOT_ENOUGH_PP, cost);
        return new Claim(ClaimResult.OK, cost);
    }

    public Claim claimState(Nation n, int stateId, long now) {
        Claim c = checkClaim(n, stateId, now);
        if (c.result() != ClaimResult.OK) return c;
        // The grid is non-null here, because an OK result from checkClaim requires one.
        Etats g = grid();
        // évalué avant addState, qui change la contiguïté
        boolean comptoir = viaComptoir(n, g.parId(stateId));
        // PP is spent with the same timestamp used for the check, then the state is added, which
        // also fills the indexes.
        n.spendPp(c.cost(), now);
        addState(n, stateId);
        if (comptoir) { // un comptoir à la fois
            n.unlocks.removeIf(u -> u.startsWith(COMPTOIR_PRIS));
            n.unlocks.add(COMPTOIR_PRIS + stateId);
        }
        return c;
    }

    /**
     * Don d'un État sans PP, plafond ni contiguïté. Refusé si quelqu'un le
     * tient ou s'il n'y a pas de grille.
     */
    public boolean grantState(Nation n, int stateId) {
        Etats g = grid();
        // Bypasses PP, cap, rights, reserved capitals and contiguity; it only refuses when there
        // is no grid, the id is unknown, or any nation holds the state.
        if (g == null || g.parId(stateId) == null || stateIndex.containsKey(stateId)) return false;
        addState(n, stateId);
        return true;
    }

    /**
     * Uses the grid without a null check, so it relies on callers that have already confirmed a
     * grid, as claimState and grantState do.
     */
    private void addState(Nation n, int stateId) {
        Etats g = grid();
        n.states.add(stateId);
        stateIndex.put(stateId, n.id);
        for (long c : g.chunksDe(stateId)) {
            n.claims.add(c);
            claimIndex.put(c, n.id);
        }
        // Only a nation without a capital gets one here, so later states never move an existing
        // capital.
        if (n.capitalState == 0) setCapitalState(n, stateId); // capitale au 1er État
        setDirty();
    }

    /**
     * Pose la capitale : chunk du point de capitale de l'État s'il en fait
     * partie, sinon un chunk de terre de l'État.
     * @param n le pays
     * @param stateId l'État de la capitale
     */
    public void setCapitalState(Nation n, int stateId) {
        Etats g = grid();
        Etat e = g == null ? null : g.parId(stateId);
        // Without a grid or with an unknown state, nothing changes. Ownership of the state is not
        // checked.
        if (e == null) return;
        n.capitalState = stateId;
        long chunk = ChunkPos.asLong(e.capitaleX() >> 4, e.capitaleZ() >> 4);
        // When the capital point's land tile belongs to another state, the middle element of the
        // state's land chunks is used instead, then the middle of all its chunks. A state with no
        // chunks keeps the capital-point chunk.
        if (g.idTerre(e.capitaleX() >> 4, e.capitaleZ() >> 4) != stateId) {
            long[] all = g.chunksDe(stateId);
            java.util.List<Long> land = new java.util.ArrayList<>();
            for (long c : all) {
                if (g.estTerre(ChunkPos.getX(c), ChunkPos.getZ(c))) land.add(c);
            }
            if (!land.isEmpty()) chunk = land.get(land.size() / 2);
            else if (all.length > 0) chunk = all[all.length / 2]; // sans terre : un chunk du milieu
        }
        n.hasCapital = true;
        n.capital = chunk;
        setDirty();
    }

    /** Migration du bonus de plafond des focus déjà faite. */
    private boolean cap0756 = true;

    /**
     * Un État peut-il être rendu ? Il doit nous appartenir ; la capitale ne
     * part qu'en dernier ; le reste du territoire doit rester relié.
     */
    public ClaimResult checkUnclaim(Nation n, int stateId) {
        // Ownership comes from stateIndex. The capital can only go when it is the last state, and
        // any other state only if the remainder stays connected.
        if (!n.id.equals(stateIndex.get(stateId))) return ClaimResult.NOT_OWNED;
        if (stateId == n.capitalState && n.states.size() > 1) return ClaimResult.CAPITAL;
        if (stateId != n.capitalState && !staysConnected(n, stateId)) return ClaimResult.WOULD_SPLIT;
        return ClaimResult.UNCLAIMED;
    }

    /** Retire un État sans vérifier capitale ni contiguïté. */
    public ClaimResult forceUnclaim(Nation n, int stateId) {
        // Checks Nation.states rather than the index, and skips the capital and connectivity
        // rules.
        if (!n.states.contains(stateId)) return ClaimResult.NOT_OWNED;
        n.states.remove(stateId);
        stateIndex.remove(stateId);
        Etats g = grid();
        if (g != null) {
            for (long c : g.chunksDe(stateId)) {
                n.claims.remove(c);
                claimIndex.remove(c);
            }
        }
        // No replacement capital is chosen; the nation stays without one until setCapitalState is
        // called again.
        if (stateId == n.capitalState) { // capitale perdue
            n.capitalState = 0;
            n.hasCapital = false;
        }
        setDirty();
        return ClaimResult.UNCLAIMED;
    }

    public ClaimResult unclaimState(Nation n, int stateId) {
        // Runs every check first and only removes the state when the result is UNCLAIMED.
        ClaimResult r = checkUnclaim(n, stateId);
        if (r != ClaimResult.UNCLAIMED) return r;
        return forceUnclaim(n, stateId);
    }

    private boolean staysConnected(Nation n, int removed) {
        Etats g = grid();
        // With two states or fewer, removing one leaves at most one state, which is trivially
        // connected. No grid or no capital also counts as connected.
        if (g == null || n.states.size() <= 2 || n.capitalState == 0) return true;
        java.util.Set<Integer> seen = new java.util.HashSet<>();
        java.util.ArrayDeque<Integer> queue = new java.util.ArrayDeque<>();
        queue.add(n.capitalState);
        seen.add(n.capitalState);
        // points de départ en plus de la capitale : enclaves d'origine,
        // comptoir et têtes de pont outre-mer
        for (int st : n.states) {
            Etat e = g.parId(st);
            if (st != removed && !seen.contains(st)
                    && ((isOrigin(n, e) && isEnclave(e)) || st == comptoirState(n)
                            || overseasBridgehead(n, e))) {
                seen.add(st);
                queue.add(st);
            }
        }
        int range = maritimeRange(n);
        // The walk uses the nation's own maritime range, so states joined only by sea stay
        // connected.
        while (!queue.isEmpty()) {
            Etat cur = g.parId(queue.poll());
            for (int st : n.states) {
                if (st != removed && !seen.contains(st) && linked(cur, g.parId(st), range)) {
                    seen.add(st);
                    queue.add(st);
                }
            }
        }
        // Every state except the removed one must be reached. For example, with states {cap, A, B,
        // C}, removing A when B only touches A reaches {cap, C}: 2 ≠ 3, so the result is
        // WOULD_SPLIT.
        return seen.size() == n.states.size() - 1;
    }

    // --------- Persistance ---------

    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        for (Nation n : nations.values()) list.add(n.save(provider));
        tag.put("nations", list);
        tag.put("diplomacy", diplomacy.save());
        CompoundTag aliasTag = new CompoundTag();
        aliases.forEach((k, v) -> aliasTag.putUUID(k.toString(), v));
        tag.put("aliases", aliasTag);
        CompoundTag absorbedTag = new CompoundTag();
        absorbedCountries.forEach(absorbedTag::putLong);
        tag.put("absorbedCountries", absorbedTag);
        // The migration is attempted before its flag is written, so geo020 is true once it has run
        // with a grid loaded.
        migrateGeorgia();
        tag.putBoolean("geo020", geoMigrated);
        tag.putBoolean("cap0756", cap0756);
        // Recording the loaded map's name lets load detect a map change and convert states.
        tag.putString("carte", ChangementCarte.carteChargee());
        tag.putBoolean("breed042", breed042);
        tag.putLong("seasonStart", seasonStart);
        CompoundTag pio = new CompoundTag();
        pioneers.forEach((k, v) -> pio.putUUID(k, v));
        tag.put("pioneers", pio);
        // index stateIndex/claimIndex : reconstruits au chargement
        ListTag cl = new ListTag();
        for (Contract c : contracts) cl.add(c.save());
        tag.put("contracts", cl);
        ListTag el = new ListTag();
        for (String e : embargoes) el.add(net.minecraft.nbt.StringTag.valueOf(e));
        tag.put("embargoes", el);
        CompoundTag un = new CompoundTag();
        for (java.util.Map.Entry<UUID, Long> en : unSanctions.entrySet()) {
            un.putLong(en.getKey().toString(), en.getValue());
        }
        tag.put("unSanctions", un);
        ListTag sl = new ListTag();
        for (Shipment s : shipments) sl.add(s.save(provider));
        tag.put("shipments", sl);
        ListTag ol = new ListTag();
        for (FreightOrder o : orders) ol.add(o.save(provider));
        tag.put("orders", ol);
        ListTag rl = new ListTag();
        for (FreightRun r : runs) rl.add(r.save(provider));
        tag.put("runs", rl);
        ListTag al = new ListTag();
        // One entry per player known from accounts or playerNames; balance, name and last-seen
        // fall back to 0, "" and 0.
        java.util.Set<UUID> known = new java.util.HashSet<>(accounts.keySet());
        known.addAll(playerNames.keySet());
        for (UUID u : known) {
            CompoundTag a = new CompoundTag();
            a.putUUID("uuid", u);
            a.putDouble("balance", accounts.getOrDefault(u, 0.0));
            a.putString("name", playerNames.getOrDefault(u, ""));
            a.putLong("seen", lastSeen.getOrDefault(u, 0L));
            al.add(a);
        }
        tag.put("accounts", al);
        CompoundTag mk = new CompoundTag();
        marketDemand.forEach(mk::putDouble);
        tag.put("marketDemand", mk);
        tag.putLong("marketAt", marketAt);
        CompoundTag mh = new CompoundTag();
        marketHistory.forEach(mh::putDouble);
        tag.put("marketHistory", mh);
        tag.put("cessions", cessions.save());
        tag.put("letters", letters.save());
        tag.put("parcels", parcels.save());
        tag.put("leases", leases.save());
        // flotte civile
        tag.put("vehicles", fr.beltavan.territoires.commerce.FleetUpkeep.save(vehicles));
        ListTag mb = new ListTag();
        mailbox.forEach((player, msgs) -> {
            CompoundTag t = new CompoundTag();
            t.putUUID("uuid", player);
            ListTag ml = new ListTag();
            for (String m : msgs) ml.add(net.minecraft.nbt.StringTag.valueOf(m));
            t.put("messages", ml);
            mb.add(t);
        });
        tag.put("mailbox", mb);
        // garage
        ListTag gl = new ListTag();
        for (fr.beltavan.territoires.garage.StoredVehicle v : garage) gl.add(v.save());
        tag.put("garage", gl);
        ListTag dl = new ListTag();
        dockCharges.forEach((k, charge) -> {
            CompoundTag t = new CompoundTag();
            t.putString("key", k);
            t.putUUID("payer", charge.payer());
            // The nation is written only when present; load checks hasUUID and restores null
            // otherwise.
            if (charge.nation() != null) t.putUUID("nation", charge.nation());
            t.putBoolean("treasury", charge.treasury());
            t.putLong("price", charge.price());
            t.putString("vehicle", charge.vehicle());
            t.putString("category", charge.category() == null ? "" : charge.category());
            dl.add(t);
        });
        tag.put("dockCharges", dl);
        ListTag ofl = new ListTag();
        for (fr.beltavan.territoires.commerce.Offer o : offers) ofl.add(o.save());
        tag.put("offers", ofl);
        // version de format
        tag.putInt("version", 8);
        return tag;
    }

    public static NationData load(CompoundTag tag, HolderLookup.Provider provider) {
        NationData d = new NationData();
        ListTag list = tag.getList("nations", 10);
        // carte sauvée différente de la carte chargée : conversion AVANT l'index
        String carteSauvee = tag.contains("carte")
                ? tag.getString("carte") : "actuelle";
        // Conversion only happens when a grid is loaded and the saved map differs from the loaded
        // one.
        boolean convertir = Etats.estCharge()
                && !carteSauvee.equals(ChangementCarte.carteChargee());
        // Shared by every nation in this load, so each destination state ends up with at most one
        // owner.
        java.util.Set<Integer> pris = new java.util.HashSet<>();
        for (int i = 0; i < list.size(); i++) {
            Nation n = Nation.load(list.getCompound(i), provider);
            // Machines are watched as soon as the nation is read, so later inventory changes dirty
            // this data.
            for (Machine m : n.machines.values()) d.watch(m);
            d.nations.put(n.id, n);
            if (convertir) d.convertirCarte(n, carteSauvee, pris);
            d.indexStates(n); // reconstruit claims + index
            // The player index is built only from each nation's members.
            for (UUID m : n.members.keySet()) d.playerIndex.put(m, n.id);
        }
        d.diplomacy.load(tag.getCompound("diplomacy"));
        CompoundTag aliasTag = tag.getCompound("aliases");
        for (String k : aliasTag.getAllKeys()) {
            d.aliases.put(UUID.fromString(k), aliasTag.getUUID(k));
        }
        CompoundTag absorbedTag = tag.getCompound("absorbedCountries");
        for (String k : absorbedTag.getAllKeys()) {
            d.absorbedCountries.put(k, absorbedTag.getLong(k));
        }
        // Runs after diplomacy and every nation are loaded, so overlord ids can resolve to live
        // nations.
        d.syncVassals();
        // le drapeau évite de refaire la migration géorgienne à chaque chargement
        d.geoMigrated = tag.getBoolean("geo020");
        d.breed042 = tag.getBoolean("breed042");
        // With geo020 false and a grid loaded, core states are added now; without a grid the
        // migration waits for a later save.
        d.migrateGeorgia();
        // Migration du plafond : bonus des focus déjà terminés, une fois
        // (mondes versionnés sauvés sans le drapeau).
        d.cap0756 = tag.getBoolean("cap0756") || !tag.contains("version");
        if (!d.cap0756) {
            // Alternating entries: a "country:focus" string followed by the integer added to
            // capBonus for a nation of that country that has completed that focus.
            Object[] DL = {"albanie:hist_federation_balkanique", 5,
                    "algerie:hist_califat_almohade", 5,
                    "allemagne:hist_saint_empire", 10,
                    "autriche:hist_autriche_hongrie", 10,
                    "belgique:hist_benelux", 4,
                    "bretagne:hist_ligue_celtique", 4,
                    "carelie:hist_peuples_finnois", 4,
                    "catalogne:hist_compagnie_catalane", 4,
                    "chypre:hist_chevaliers_saint_jean", 5,
                    "corse:hist_aigle_corse", 10,
                    "crimee:hist_boudjak", 4,
                    "croatie:hist_provinces_illyriennes", 5,
                    "danemark:hist_union_kalmar", 5,
                    "egypte:hist_heritage_abbasside", 5,
                    "espagne:hist_empire_espagnol", 10,
                    "estonie:hist_duche_balte", 5,
                    "france:hist_grand_empire", 10,
                    "georgie:hist_grande_georgie", 4,
                    "grece:hist_empire_alexandre", 10,
                    "grece:hist_empire_byzantin", 10,
                    "hanovre:hist_trone_londres", 4,
                    "hongrie:hist_restauration_habsbourg", 5,
                    "irlande:hist_dal_riata", 5,
                    "italie:hist_empire_romain", 10,
                    "lettonie:hist_duche_balte", 5,
                    "lettonie:hist_terra_mariana", 5,
                    "lituanie:hist_ordre_teutonique", 5,
                    "luxembourg:hist_benelux", 4,
                    "luxembourg:hist_heritage_henri_vii", 5,
                    "pologne:hist_deux_nations", 5,
                    "pologne:hist_ordre_teutonique", 5,
                    "portugal:hist_pracas_africa", 5,
                    "prusse:hist_duches", 4,
                    "royaume_uni:hist_empire_angevin", 10,
                    "royaume_uni:hist_empire_britannique", 13,
                    "russie:hist_empire_russe", 10,
                    "russie:hist_union_sovietique", 5,
                    "slovenie:hist_carantanie", 5,
                    "suede:hist_stormakt", 13,
                    "turquie:hist_empire_ottoman", 10,
                    "venise:hist_candie", 4};
            java.util.Map<String, Integer> delta = new java.util.HashMap<>();
            for (int i = 0; i < DL.length; i += 2) delta.put((String) DL[i], (Integer) DL[i + 1]);
            for (Nation n : d.nations.values()) {
                // For example, a "corse" nation that completed hist_aigle_corse gains 10, while
                // focuses missing from the table add 0.
                for (String f : n.completedFocus) {
                    n.capBonus += delta.getOrDefault(n.countryId + ":" + f, 0);
                }
            }
            // The flag is set and the data marked dirty, so the next save records the migration
            // and it never repeats.
            d.cap0756 = true;
            d.setDirty();
        }
        // A missing key reads 0, which seasonStart() then replaces with the current time.
        d.seasonStart = tag.getLong("seasonStart");
        CompoundTag pio = tag.getCompound("pioneers");
        for (String k : pio.getAllKeys()) d.pioneers.put(k, pio.getUUID(k));
        if (tag.getInt("version") >= 4) { // contrats et expéditions depuis la version 4
            ListTag cl = tag.getList("contracts", 10);
            for (int i = 0; i < cl.size(); i++) d.contracts.add(Contract.load(cl.getCompound(i)));
            ListTag sl = tag.getList("shipments", 10);
            for (int i = 0; i < sl.size(); i++) d.shipments.add(Shipment.load(sl.getCompound(i), provider));
        }
        // avant v5 : les nations sans État repartent de leur État de départ
        if (tag.getInt("version") < 5) {
            for (Nation n : d.nations.values()) {
                if (!n.states.isEmpty()) continue;
                // The capital is cleared before claimStart, so addState sets the capital to the
                // new starting state.
                n.hasCapital = false;
                n.capitalState = 0;
                fr.beltavan.territoires.country.CountryDef c =
                        fr.beltavan.territoires.country.CountryRegistry.get(n.countryId);
                if (c != null) FoundingService.claimStart(
                        d, n, FoundingService.startState(d, c));
            }
            d.setDirty();
        }
        // avant v7 : les effets mod / claim_right des focus déjà terminés
        // sont rejoués une fois
        if (tag.getInt("version") < 7) {
            for (Nation n : d.nations.values()) {
                fr.beltavan.territoires.focus.FocusTree tree =
                        fr.beltavan.territoires.focus.FocusRegistry.treeFor(n.countryId);
                if (tree == null) continue;
                for (String id : n.completedFocus) {
                    fr.beltavan.territoires.focus.FocusDef f = tree.get(id);
                    if (f == null) continue;
                    for (fr.beltavan.territoires.focus.FocusEffect e : f.effects()) {
                        if (e.type().equals("mod") || e.type().equals("claim_right")) {
                            fr.beltavan.territoires.focus.FocusService.apply(
                                    d, n, e, System.currentTimeMillis());
                        }
                    }
                }
            }
            d.setDirty();
        }
        // effets claim_right, core et unlock des focus terminés : réappliqués
        // à chaque chargement
        for (Nation n : d.nations.values()) {
            fr.beltavan.territoires.focus.FocusTree tree = fr.beltavan.territoires.focus.FocusRegistry.treeFor(n.countryId);
            if (tree == null) continue;
            for (String id : n.completedFocus) {
                fr.beltavan.territoires.focus.FocusDef f = tree.get(id);
                if (f == null) continue;
                for (fr.beltavan.territoires.focus.FocusEffect e : f.effects()) {
                    switch (e.type()) {
                        case "claim_right", "core" ->
                                fr.beltavan.territoires.focus.FocusService.apply(d, n, e, System.currentTimeMillis());
                        // un déblocage nommé sans recherche liée devient une idée
                        case "unlock" -> {
                            // add returns false for an unlock already present, so the idea is only
                            // recorded the first time the unlock is gained. Unlocks with a linked
                            // research or no name create no idea.
                            if (n.unlocks.add(e.value()) && !e.name().isEmpty()
                                    && !fr.beltavan.territoires.focus.FocusService.UNLOCK_RESEARCH.containsKey(e.value())) {
                                n.ideas.put(e.name(), e.text());
                            }
                        }
                        default -> { }
                    }
                }
            }
        }
        // avant v8 : la trésorerie de départ passe de 500 à MONEY_START,
        // la différence est créditée une fois
        if (tag.getInt("version") < 8) {
            for (Nation n : d.nations.values()) {
                // NaN treasuries are skipped. With MONEY_START at 1500, every other nation gains
                // 1000.
                if (!Double.isNaN(n.treasury)) {
                    n.treasury += fr.beltavan.territoires.Config.get(fr.beltavan.territoires.Config.MONEY_START) - 500.0;
                }
            }
            d.setDirty();
        }
        // recherches liées aux déblocages : accordées si elles manquent
        for (Nation n : d.nations.values()) {
            // Iterates a copy of the unlocks, so changes made to the set during grantResearch
            // cannot disturb the loop.
            for (String u : new ArrayList<>(n.unlocks)) {
                String tech = fr.beltavan.territoires.focus.FocusService.UNLOCK_RESEARCH.get(u);
                if (tech != null && !n.researchDone.contains(tech)) {
                    fr.beltavan.territoires.focus.FocusService.grantResearch(d, n, tech, System.currentTimeMillis());
                    d.setDirty();
                }
            }
        }
        // Orders and runs are read whatever the version; a missing list reads as empty.
        ListTag ol = tag.getList("orders", 10);
        for (int i = 0; i < ol.size(); i++) d.orders.add(FreightOrder.load(ol.getCompound(i), provider));
        ListTag rl = tag.getList("runs", 10);
        for (int i = 0; i < rl.size(); i++) d.runs.add(FreightRun.load(rl.getCompound(i), provider));
        ListTag el = tag.getList("embargoes", 8); // StringTag
        for (int i = 0; i < el.size(); i++) d.embargoes.add(el.getString(i));
        CompoundTag un = tag.getCompound("unSanctions");
        for (String k : un.getAllKeys()) {
            try {
                // Keys that are not valid UUIDs are skipped instead of failing the whole load.
                d.unSanctions.put(UUID.fromString(k), un.getLong(k));
            } catch (RuntimeException ignored) {}
        }
        ListTag al = tag.getList("accounts", 10);
        for (int i = 0; i < al.size(); i++) {
            CompoundTag a = al.getCompound(i);
            UUID u = a.getUUID("uuid");
            // Zero balances, empty names and non-positive last-seen times are not restored,
            // matching the defaults save writes for absent values.
            if (a.getDouble("balance") != 0) d.accounts.put(u, a.getDouble("balance"));
            if (!a.getString("name").isEmpty()) d.playerNames.put(u, a.getString("name"));
            if (a.getLong("seen") > 0) d.lastSeen.put(u, a.getLong("seen"));
        }
        fr.beltavan.territoires.commerce.FleetUpkeep.load(tag, d.vehicles);
        ListTag gl = tag.getList("garage", 10);
        for (int i = 0; i < gl.size(); i++) {
            d.garage.add(fr.beltavan.territoires.garage.StoredVehicle.load(gl.getCompound(i)));
        }
        ListTag mb = tag.getList("mailbox", 10);
        for (int i = 0; i < mb.size(); i++) {
            CompoundTag t = mb.getCompound(i);
            ListTag ml = t.getList("messages", 8); // StringTag
            java.util.List<String> l = new java.util.ArrayList<>();
            for (int j = 0; j < ml.size(); j++) l.add(ml.getString(j));
            // Players with no messages get no mailbox entry.
            if (!l.isEmpty()) d.mailbox.put(t.getUUID("uuid"), l);
        }
        ListTag dl = tag.getList("dockCharges", 10);
        for (int i = 0; i < dl.size(); i++) {
            CompoundTag t = dl.getCompound(i);
            // The category comes back as "" where a null was saved.
            d.dockCharges.put(t.getString("key"), new fr.beltavan.territoires.commerce.VehiclePrices.Charge(
                    t.getUUID("payer"), t.hasUUID("nation") ? t.getUUID("nation") : null,
                    t.getBoolean("treasury"), t.getLong("price"),
                    t.getString("vehicle"), t.getString("category")));
        }
        ListTag ofl = tag.getList("offers", 10);
        for (int i = 0; i < ofl.size(); i++) d.offers.add(fr.beltavan.territoires.commerce.Offer.load(ofl.getCompound(i)));
        CompoundTag mk = tag.getCompound("marketDemand");
        for (String k : mk.getAllKeys()) d.marketDemand.put(k, mk.getDouble(k));
        d.marketAt = tag.getLong("marketAt");
        d.cessions.load(tag.getList("cessions", 10));
        d.letters.load(tag.getCompound("letters"));
        d.parcels.load(tag.getList("parcels", 10));
        d.leases.load(tag.getList("leases", 10));
        CompoundTag mh = tag.getCompound("marketHistory");
        for (String k : mh.getAllKeys()) d.marketHistory.put(k, mh.getDouble(k));
        // Colours are recomputed once every nation is loaded, so the assignment sees the complete
        // set.
        fr.beltavan.territoires.nation.NationColors.recompute(d);
        return d;
    }
}
