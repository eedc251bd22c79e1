package fr.beltavan.territoires.nation;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.commerce.Contract;
import fr.beltavan.territoires.commerce.Shipment;
import fr.beltavan.territoires.country.RegimeType;
import fr.beltavan.territoires.etats.Etats;
import fr.beltavan.territoires.fret.FreightOrder;
import fr.beltavan.territoires.fret.FreightRun;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;

/** Toutes les nations + index gros-grains persistants (saved data monde). */
public class NationData extends SavedData {

    private static final String FILE = "paxterritoires_nations";

    private final Map<UUID, Nation> nations = new LinkedHashMap<>();
    private final Long2ObjectOpenHashMap<UUID> claimIndex = new Long2ObjectOpenHashMap<>(); // chunkKey -> owner
    private final Int2ObjectOpenHashMap<UUID> stateIndex = new Int2ObjectOpenHashMap<>();   // état réclamé -> owner
    private final Map<UUID, UUID> playerIndex = new HashMap<>();   // player -> nationId
    /** Relations diplomatiques entre nations. */
    private final Diplomacy diplomacy = new Diplomacy(this::setDirty);
    /** Cessions d'États entre nations. */
    private final Cessions cessions = new Cessions(this::setDirty);
    public Cessions cessions() { return cessions; }
    private long seasonStart;
    /** Contrats commerciaux ouverts entre nations. */
    private final List<Contract> contracts = new ArrayList<>();

    /** Cargaisons de marchandises en transit. */
    private final List<Shipment> shipments = new ArrayList<>();

    public List<Shipment> shipments() { return shipments; }

    /** Re-branche les inventaires de marchandises (sauvegarde dirty sur changement). */
    public void watch(Machine m) {
        if (m.inventory != null) m.inventory.onChange(this::setDirty);
    }

    private final java.util.List<FreightOrder> orders = new java.util.ArrayList<>();
    public java.util.List<FreightOrder> orders() { return orders; }

    private final java.util.List<FreightRun> runs = new java.util.ArrayList<>();
    public java.util.List<FreightRun> runs() { return runs; }
    /** Soldes des comptes par UUID joueur. */
    public final java.util.Map<java.util.UUID, Double> accounts = new java.util.HashMap<>();
    /** Demande du marché par marchandise. */
    public final java.util.Map<String, Double> marketDemand = new java.util.HashMap<>();
    public long marketAt;
    /** Suivi d'entretien des véhicules. */
    public final java.util.Map<java.util.UUID, fr.beltavan.territoires.commerce.FleetUpkeep.Tracked> vehicles = new java.util.HashMap<>();
    /** Droits de stationnement en cours des véhicules sur les quais. */
    public final java.util.Map<String, fr.beltavan.territoires.commerce.VehiclePrices.Charge> dockCharges = new java.util.HashMap<>();
    /** Véhicules rangés au dépôt. */
    public final java.util.List<fr.beltavan.territoires.garage.StoredVehicle> garage = new java.util.ArrayList<>();
    /** Boîte aux lettres : joueur -> messages en attente. */
    public final java.util.Map<java.util.UUID, java.util.List<String>> mailbox = new java.util.HashMap<>();
    public void mail(java.util.UUID player, String msg) {
        mailbox.computeIfAbsent(player, k -> new java.util.ArrayList<>()).add(msg);
        setDirty();
    }

    /** Offres ouvertes de la bourse. */
    public final java.util.List<fr.beltavan.territoires.commerce.Offer> offers = new java.util.ArrayList<>();
    /** Historique de prix par marchandise. */
    public final java.util.Map<String, Double> marketHistory = new java.util.HashMap<>();
    /** Noms connus des joueurs (joueur -> pseudo). */
    public final java.util.Map<java.util.UUID, String> playerNames = new java.util.HashMap<>();
    /** Dernière connexion (joueur -> epoch ms). */
    public final java.util.Map<java.util.UUID, Long> lastSeen = new java.util.HashMap<>();
    /** Embargos, stockés sous la forme "from>target". */
    private final Set<String> embargoes = new HashSet<>();

    /** Début de saison (epoch ms). */
    public long seasonStart() {
        // A value of 0 means no season has started yet. The first read fixes it at the current
        // time and marks the data dirty.
        if (seasonStart == 0L) { seasonStart = System.currentTimeMillis(); setDirty(); }
        return seasonStart;
    }
    public void setSeasonStart(long t) { seasonStart = t; setDirty(); }

    public List<Contract> contracts() { return contracts; }

    public boolean embargo(UUID from, UUID target) {
        // Embargoes are directional, and the key must match the format written by setEmbargo.
        return embargoes.contains(from + ">" + target);
    }

    /** Embargo dans un sens ou dans l'autre. */
    public boolean anyEmbargo(UUID a, UUID b) {
        return embargo(a, b) || embargo(b, a);
    }

    public void setEmbargo(UUID from, UUID target, boolean on) {
        if (on) {
            embargoes.add(from + ">" + target);
            // L'embargo rompt les contrats en cours.
            contracts.removeIf(c -> c.involves(from) && c.involves(target));
        } else embargoes.remove(from + ">" + target);
        setDirty();
    }

    /** Cherche une machine par position, toutes nations confondues. */
    public Machine machineAt(long pos) {
        for (Nation n : nations.values()) {
            Machine m = n.machines.get(pos);
            if (m != null) return m;
        }
        return null;
    }

    /** Nation qui possède la machine à cette position. */
    public Nation machineOwner(long pos) {
        for (Nation n : nations.values()) if (n.machines.containsKey(pos)) return n;
        return null;
    }

    public static NationData get(MinecraftServer server) {
        // Loads the saved file FILE through load, or creates empty data the first time.
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(NationData::new, NationData::load), FILE);
    }

    public Diplomacy diplomacy() { return diplomacy; }

    public Collection<Nation> all() { return nations.values(); }

    public Nation byId(UUID id) {
        // A null id returns null, so chained lookups such as ofPlayer need no check of their own.
        return id == null ? null : nations.get(id);
    }

    /** Nation occupant un pays draft donné (parcours de toutes les nations). */
    public Nation byCountry(String countryId) {
        for (Nation n : nations.values()) if (n.countryId.equals(countryId)) return n;
        return null;
    }

    public Nation ofPlayer(UUID player) {
        return byId(playerIndex.get(player));
    }

    /** Nation propriétaire de ce chunk. O(1). */
    public Nation ownerAt(long chunk) {
        return byId(claimIndex.get(chunk));
    }

    /** Nation propriétaire du chunk (pos). */
    public Nation ownerAt(ChunkPos pos) {
        return ownerAt(pos.toLong());
    }

    // --- Gestion des États (macro-système) ---

    /** Nombre d'États qu'une nation peut tenir, ajusté par une éventuelle augmentation. */
    public int maxStates(Nation n) {
        // The founder does not count toward extra states. For example, 4 members at 2 states each
        // gives 6, capped at STATES_MEMBER_MAX, and capBonus is added on top.
        int extra = Math.min(Config.get(Config.STATES_MEMBER_MAX),
                Config.get(Config.STATES_PER_MEMBER) * Math.max(0, n.members.size() - 1));
        return Config.get(Config.BASE_STATES) + extra + n.capBonus;
    }

    /** Nation propriétaire d'un État donné (null si libre). O(1). */
    public Nation ownerOfState(int stateId) {
        return byId(stateIndex.get(stateId));
    }

    /** Crée une nation pour un pays draft, le fondateur en dirigeant. */
    public Nation create(String countryId, RegimeType regime, UUID leader, String leaderName, long now) {
        Nation n = new Nation(UUID.randomUUID(), countryId, regime, leader);
        n.members.put(leader, leaderName);
        n.foundedAt = now;
        // Every new nation starts with 50 PP.
        n.pp = 50.0;
        n.ppUpdatedAt = now;
        n.treasury = Config.get(Config.MONEY_START); // trésor de départ (paramétrable)
        n.treasuryUpdatedAt = now;
        nations.put(n.id, n);
        playerIndex.put(leader, n.id);
        setDirty();
        return n;
    }

    /** Ajoute un membre (l'appelant a vérifié la place). */
    public void addMember(Nation n, UUID player, String name) {
        n.members.put(player, name);
        playerIndex.put(player, n.id);
        setDirty();
    }

    /**
     * Retire un membre. Si c'était le dernier, la nation est dissoute.
     * @return true si la nation a été dissoute
     */
    public boolean removeMember(Nation n, UUID player) {
        n.members.remove(player);
        n.ministers.remove(player);
        playerIndex.remove(player);
        // Dissolution is checked first, because picking a new leader from an empty member map
        // would throw.
        if (n.members.isEmpty()) {
            disband(n);
            return true;
        }
        if (n.leader.equals(player)) {
            // The successor is the first minister in set iteration order, otherwise the first
            // remaining member.
            n.leader = n.ministers.isEmpty() ? n.members.keySet().iterator().next()
                    : n.ministers.iterator().next();
            // The new leader must not also be listed as a minister.
            n.ministers.remove(n.leader);
        }
        setDirty();
        return false;
    }

    /** Met à jour le nom mis en cache pour un joueur. */
    public void updateName(UUID player, String name) {
        Nation n = ofPlayer(player);
        if (n != null && !name.equals(n.members.get(player))) {
            n.members.put(player, name);
            setDirty();
        }
    }

    /** Dissout une nation et libère ses chunks. */
    public void disband(Nation n) {
        // The claim, state and player indexes must be cleared before the nation is removed, or
        // lookups would return ids that byId no longer resolves.
        for (long c : n.claims) claimIndex.remove(c);
        for (int st : n.states) stateIndex.remove(st);
        for (UUID m : n.members.keySet()) playerIndex.remove(m);
        nations.remove(n.id);
        diplomacy.forget(n.id); // libère les relations
        contracts.removeIf(c -> c.involves(n.id));
        offers.removeIf(o -> o.nation.equals(n.id));
        vehicles.values().removeIf(v -> v.nation().equals(n.id));
        garage.replaceAll(v -> v.orphan(n.id));
        // Les ordres encore en attente impliquant la nation dissoute sont annulés.
        orders.removeIf(o -> o.status == FreightOrder.Status.ATTENTE
                && (o.from.equals(n.id) || o.to.equals(n.id)));
        // Embargo keys are "from>target" strings, so matching on the id text removes both
        // directions.
        embargoes.removeIf(k -> k.contains(n.id.toString()));
        setDirty();
    }

    public void setRegime(Nation n, RegimeType r) {
        // Fige la PP déjà acquise au taux de l'ancien régime avant de changer.
        n.updatePp(System.currentTimeMillis());
        n.regime = r;
        setDirty();
    }

    public void setMinister(Nation n, UUID player, boolean minister) {
        if (minister) n.ministers.add(player); else n.ministers.remove(player);
        setDirty();
    }

    /** Passe le dirigeant à un autre membre ; l'ancien dirigeant devient ministre. */
    public void setLeader(Nation n, UUID player) {
        // The add happens before the remove, so if player is already the leader they end up not
        // being a minister.
        n.ministers.add(n.leader); // l'ancien dirigeant devient ministre
        n.ministers.remove(player); // le nouveau n'est plus ministre
        n.leader = player;
        setDirty();
    }

    // --- Conquête / fondation dans la grille des États ---

    /** Conquête d'un État : vérifie, dépense la PP et attribue l'État. */
    public Claim claimState(Nation n, int stateId, long now) {
        Claim c = checkClaim(n, stateId, now);
        if (c.result() != ClaimResult.OK) return c;
        // PP is only spent after checkClaim returned OK, so a refused claim costs nothing.
        n.spendPp(c.cost(), now);
        addState(n, stateId);
        return c;
    }

    /**
     * Returns null while the state grid is not loaded. Every caller must handle that case.
     */
    static Etats grid() { return Etats.estCharge() ? Etats.get() : null; }

    void indexStates(Nation n) {
        // Claims are rebuilt entirely from states. Old chunk index entries are removed first so
        // stale chunks do not keep pointing at this nation.
        for (long c : n.claims) claimIndex.remove(c);
        n.claims.clear();
        Etats g = grid();
        for (int st : n.states) {
            stateIndex.put(st, n.id);
            // Without a loaded grid, states are indexed but claims stay empty.
            if (g != null) for (long c : g.chunksDe(st)) { n.claims.add(c); claimIndex.put(c, n.id); }
        }
    }

    // --- Étranger / droits sur le territoire d'autrui ---

    /** Composant ORIGINE du terrain de ce pays pour cette nation ? (cœur possédé) */
    public static boolean isOrigin(Nation n, fr.beltavan.territoires.etats.Etat e) {
        return n.countryId.equals(e.paysMod())
                || (e.paysMod() != null && n.coreCountries.contains(e.paysMod()))
                || n.coreCountries.contains("etat:" + e.nom());
    }

    /**
     * Rabais de conquête pour cet État (borné par CLAIM_DISCOUNT_MAX), cumulant les portées :
     * origine/étranger générique, puis pays précis, puis État précis.
     */
    public static int discount(Nation n, fr.beltavan.territoires.etats.Etat e) {
        // Only one of the "origine" and "etrangers" keys applies. Country and state keys add to
        // it. For example, 10 + 5 + 20 = 35, then the total is clamped between 0 and
        // CLAIM_DISCOUNT_MAX.
        int d = n.claimDiscounts.getOrDefault(isOrigin(n, e) ? "origine" : "etrangers", 0);
        if (e.paysMod() != null) d += n.claimDiscounts.getOrDefault("pays:" + e.paysMod(), 0);
        d += n.claimDiscounts.getOrDefault("etat:" + e.nom(), 0);
        return Math.max(0, Math.min(Config.get(Config.CLAIM_DISCOUNT_MAX), d));
    }

    /** Nombre d'États de la nation qui ne sont pas d'origine. */
    public static int foreignStates(Nation n) {
        Etats g = grid();
        // Without a grid, every state counts as foreign.
        if (g == null) return n.states.size();
        int c = 0;
        for (int st : n.states) {
            var e = g.parId(st);
            // A state id missing from the grid counts as foreign.
            if (e == null || !isOrigin(n, e)) c++;
        }
        return c;
    }

    public static int originStates(Nation n) {
        return n.states.size() - foreignStates(n);
    }

    /** Coût d'occupation d'un État pour cette nation (surcoût foreign, cap origine). */
    public static double claimCost(Nation n, fr.beltavan.territoires.etats.Etat e) {
        double raw = Config.get(Config.CLAIM_BASE_COST)
                + Config.get(Config.CLAIM_COST_PER_100) * e.nbChunks() / 100.0;
        if (!isOrigin(n, e)) {
            raw *= Config.get(Config.CLAIM_FOREIGN_MULT); // occuper l'étranger pèse plus
        } else {
            // Surcoût progressif par État d'origine déjà tenu, plafonné.
            int extraOrigins = Math.max(0, originStates(n) - 1);
            // The first origin state held adds no surcharge. For example, with 3 origin states
            // already held and a step of 25, the multiplier is 1 + 2 × 25 / 100 = 1.5, capped at
            // CLAIM_ORIGIN_MAX_MULT.
            double mult = Math.min(Config.get(Config.CLAIM_ORIGIN_MAX_MULT),
                    1.0 + extraOrigins * Config.get(Config.CLAIM_ORIGIN_STEP) / 100.0);
            raw *= mult;
        }
        raw *= 1.0 - discount(n, e) / 100.0; // les rabais s'appliquent après
        // Math.round returns a long, and the floor keeps any state from costing less than
        // CLAIM_MIN_COST. For example, with base 100, 20 per 100 chunks and 250 chunks, raw is
        // 150; a 20 % discount gives 120.
        return Math.max(Config.get(Config.CLAIM_MIN_COST), Math.round(raw));
    }

    /** Deux États se touchent (frontière terrestre), ou sont côtiers dans le rayon maritime. */
    public static boolean linked(fr.beltavan.territoires.etats.Etat a, fr.beltavan.territoires.etats.Etat b) {
        if (a == null || b == null) return false;
        // Both neighbour lists are checked, so adjacency listed on only one side is enough.
        for (int v : a.voisins()) if (v == b.id()) return true;
        for (int v : b.voisins()) if (v == a.id()) return true;
        // Rayon maritime : distance entre les capitales de deux États côtiers.
        int range = Config.get(Config.MARITIME_RANGE);
        if (range > 0 && a.cotiere() && b.cotiere()) {
            double dx = a.capitaleX() - b.capitaleX(), dz = a.capitaleZ() - b.capitaleZ();
            // Comparing squared distances in double avoids a square root and int overflow of range
            // × range.
            return dx * dx + dz * dz <= (double) range * range;
        }
        return false;
    }

    /** Adjacence utilisée pour l'expansion : terre, ou proximité marine des côtiers. */
    public boolean touchesState(Nation n, int stateId) {
        Etats g = grid();
        if (g == null) return false;
        var e = g.parId(stateId);
        // An unknown stateId gives a null Etat, which linked treats as not linked.
        for (int st : n.states) if (linked(e, g.parId(st))) return true;
        return false;
    }

    /**
     * État de la capitale déclarée d'un pays draft. L'État du chunk exact s'il est dans la
     * grille, sinon l'État du pays le plus proche de cette capitale. 0 = aucun.
     */
    public static int countryCapitalState(fr.beltavan.territoires.country.CountryDef c) {
        Etats g = grid();
        if (g == null || c == null || !c.capital().defined()) return 0;
        // A shift by 4 turns block coordinates into chunk coordinates (16 blocks per chunk).
        int id = g.idDuChunk(c.capital().x() >> 4, c.capital().z() >> 4);
        if (id != 0) return id;
        // The nearest state is chosen by squared distance. A country with no states yields 0.
        fr.beltavan.territoires.etats.Etat best = null; double bd = Double.MAX_VALUE;
        for (var e : g.etatsDuPays(c.id())) {
            double dx = e.capitaleX() - c.capital().x(), dz = e.capitaleZ() - c.capital().z();
            double dd = dx * dx + dz * dz;
            if (dd < bd) { bd = dd; best = e; }
        }
        return best == null ? 0 : best.id();
    }

    /**
     * L'État abrite la capitale déclarée d'un pays draft autre que celui de cette nation
     * (si la protection des capitales étrangères est activée).
     */
    public static boolean reservedFor(Nation n, int stateId) {
        // When protection is off, no state is ever reserved.
        if (!Config.get(Config.PROTECT_FOREIGN_CAPITALS)) return false;
        for (var c : fr.beltavan.territoires.country.CountryRegistry.all()) {
            if (!c.id().equals(n.countryId) && countryCapitalState(c) == stateId) return true;
        }
        return false;
    }

    /** Conquête pure : prépare le verdict et le coût, SANS dépenser la PP. */
    public Claim checkClaim(Nation n, int stateId, long now) {
        Etats g = grid();
        if (g == null) return new Claim(ClaimResult.NO_GRID, 0.0);
        var e = g.parId(stateId);
        // A null Etat means the id lies outside any state and is reported as sea.
        if (e == null) return new Claim(ClaimResult.SEA, 0.0);   // pas un État (mer)
        UUID owner = stateIndex.get(stateId);
        // An owned state, even one the nation holds itself, is refused at zero cost before the
        // cost is computed.
        if (owner != null) return new Claim(owner.equals(n.id)
                ? ClaimResult.ALREADY_OWN : ClaimResult.TAKEN, 0.0);
        double cost = claimCost(n, e);
        boolean origin = isOrigin(n, e);
        // Territoire d'un pays étranger : il faut un droit de revendication.
        if (!origin && e.paysMod() != null && !n.hasClaimRight(e.paysMod(), e.nom()))
            return new Claim(ClaimResult.NO_RIGHT, cost);
        // Only foreign states count toward the limit, so origin states can always be taken
        // regardless of maxStates.
        if (!origin && foreignStates(n) >= maxStates(n)) return new Claim(ClaimResult.LIMIT, cost);
        // Capitale déclarée d'un autre pays draft.
        if (reservedFor(n, stateId)) return new Claim(ClaimResult.FOREIGN_CAPITAL, cost);
        // Toute conquête après la fondation doit être adjacente au domaine réel.
        if (!n.states.isEmpty() && !touchesState(n, stateId))
            return new Claim(ClaimResult.NOT_ADJACENT, cost);
        // PP is brought up to date before the comparison, so what has accrued up to now counts
        // toward the cost.
        n.updatePp(now);
        // The 1e-9 margin keeps floating-point rounding from refusing a claim when PP equals the
        // cost exactly.
        if (n.pp + 1e-9 < cost) return new Claim(ClaimResult.NOT_ENOUGH_PP, cost);
        return new Claim(ClaimResult.OK, cost);
    }

    public record Claim(ClaimResult result, double cost) {}

    /** Attribue un État SANS coût ni limite. */
    public boolean grantState(Nation n, int stateId) {
        Etats g = grid();
        // Returns false without a grid, for a sea id, or for a state already owned. Cost, limit,
        // adjacency and claim rights are all skipped.
        if (g == null || g.parId(stateId) == null || stateIndex.containsKey(stateId)) return false;
        addState(n, stateId);
        return true;
    }

    private void addState(Nation n, int stateId) {
        Etats g = grid();
        n.states.add(stateId);
        stateIndex.put(stateId, n.id);
        // The grid is not null-checked here. claimState only reaches this call after checkClaim
        // saw a grid, and grantState checks it itself.
        for (long c : g.chunksDe(stateId)) { n.claims.add(c); claimIndex.put(c, n.id); }
        // The nation's first state, or the first one after its capital was cleared, becomes the
        // capital.
        if (n.capitalState == 0) setCapitalState(n, stateId);
        setDirty();
    }

    /** Déplace la capitale de la nation vers cet État (doit lui appartenir). */
    public void setCapitalState(Nation n, int stateId) {
        Etats g = grid();
        var e = g == null ? null : g.parId(stateId);
        // Unknown ids are ignored silently. Ownership of the state is not checked here.
        if (e == null) return;
        n.capitalState = stateId;
        // Repère = capitale de l'État si elle est dans cet État, sinon milieu de l'État.
        long chunk = net.minecraft.world.level.ChunkPos.asLong(e.capitaleX() >> 4, e.capitaleZ() >> 4);
        // If the state's capital coordinate falls in another state's chunk, the middle entry of
        // chunksDe is used instead, so the order of that array decides the marker.
        if (g.idDuChunk(e.capitaleX() >> 4, e.capitaleZ() >> 4) != stateId) {
            long[] all = g.chunksDe(stateId);
            if (all.length > 0) chunk = all[all.length / 2];
        }
        n.hasCapital = true;
        n.capital = chunk;
        setDirty();
    }

    /** Décessions pures : prépare le verdict SANS rien modifier. */
    public ClaimResult checkUnclaim(Nation n, int stateId) {
        if (!n.id.equals(stateIndex.get(stateId))) return ClaimResult.NOT_OWNED;
        // The capital can only be released when it is the last state held.
        if (stateId == n.capitalState && n.states.size() > 1) return ClaimResult.CAPITAL;
        if (stateId != n.capitalState && !staysConnected(n, stateId)) return ClaimResult.WOULD_SPLIT;
        return ClaimResult.UNCLAIMED;
    }

    /** Décession d'un État. Refuse capitale (si elle ne sera pas la seule) et scission. */
    public ClaimResult unclaimState(Nation n, int stateId) {
        ClaimResult check = checkUnclaim(n, stateId);
        if (check != ClaimResult.UNCLAIMED) return check;
        n.states.remove(stateId);
        stateIndex.remove(stateId);
        Etats g = grid();
        if (g != null) for (long c : g.chunksDe(stateId)) { n.claims.remove(c); claimIndex.remove(c); }
        // Clearing capitalState to 0 means the next addState makes that new state the capital.
        if (stateId == n.capitalState) { n.capitalState = 0; n.hasCapital = false; }
        setDirty();
        return ClaimResult.UNCLAIMED;
    }

    /** Tous les autres États restent-ils atteignables depuis la capitale sans passer par `removed` ? */
    private boolean staysConnected(Nation n, int removed) {
        Etats g = grid();
        // With two states or fewer, removing a non-capital state cannot split anything. Without a
        // capital there is no root for the search.
        if (g == null || n.states.size() <= 2 || n.capitalState == 0) return true;
        Set<Integer> seen = new HashSet<>();
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        queue.add(n.capitalState);
        seen.add(n.capitalState);
        while (!queue.isEmpty()) {
            var cur = g.parId(queue.poll());
            for (int st : n.states) {
                if (st == removed || seen.contains(st)) continue;
                if (linked(cur, g.parId(st))) { seen.add(st); queue.add(st); }
            }
        }
        // seen holds the capital plus every state reached while skipping removed, so it must equal
        // all states except the one removed.
        return seen.size() == n.states.size() - 1; // tous les autres États atteints
    }

    // --- Sauvegarde ---

    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        for (Nation n : nations.values()) list.add(n.save(provider));
        tag.put("nations", list);
        tag.put("diplomacy", diplomacy.save());
        tag.putLong("seasonStart", seasonStart);
        ListTag cl = new ListTag();
        for (Contract c : contracts) cl.add(c.save());
        tag.put("contracts", cl);
        ListTag el = new ListTag();
        for (String e : embargoes) el.add(net.minecraft.nbt.StringTag.valueOf(e));
        tag.put("embargoes", el);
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
        // Union des joueurs ayant un compte et des joueurs nommés (entrées nommées gardées même à 0).
        java.util.Set<java.util.UUID> known = new java.util.HashSet<>(accounts.keySet());
        known.addAll(playerNames.keySet());
        for (var u : known) {
            var a = new net.minecraft.nbt.CompoundTag();
            a.putUUID("uuid", u);
            a.putDouble("balance", accounts.getOrDefault(u, 0.0));
            a.putString("name", playerNames.getOrDefault(u, ""));
            a.putLong("seen", lastSeen.getOrDefault(u, 0L));
            al.add(a);
        }
        tag.put("accounts", al);
        net.minecraft.nbt.CompoundTag mk = new net.minecraft.nbt.CompoundTag();
        marketDemand.forEach(mk::putDouble);
        tag.put("marketDemand", mk);
        tag.putLong("marketAt", marketAt);
        net.minecraft.nbt.CompoundTag mh = new net.minecraft.nbt.CompoundTag();
        marketHistory.forEach(mh::putDouble);
        tag.put("marketHistory", mh);
        tag.put("cessions", cessions.save());
        tag.put("vehicles", fr.beltavan.territoires.commerce.FleetUpkeep.save(vehicles));
        net.minecraft.nbt.ListTag mb = new net.minecraft.nbt.ListTag();
        mailbox.forEach((player, msgs) -> {
            net.minecraft.nbt.CompoundTag t = new net.minecraft.nbt.CompoundTag();
            t.putUUID("uuid", player);
            net.minecraft.nbt.ListTag ml = new net.minecraft.nbt.ListTag();
            for (String m : msgs) ml.add(net.minecraft.nbt.StringTag.valueOf(m));
            t.put("messages", ml);
            mb.add(t);
        });
        tag.put("mailbox", mb);
        net.minecraft.nbt.ListTag gl = new net.minecraft.nbt.ListTag();
        for (var v : garage) gl.add(v.save());
        tag.put("garage", gl);
        net.minecraft.nbt.ListTag dl = new net.minecraft.nbt.ListTag();
        dockCharges.forEach((key, charge) -> {
            net.minecraft.nbt.CompoundTag t = new net.minecraft.nbt.CompoundTag();
            t.putString("key", key);
            t.putUUID("payer", charge.payer());
            // The nation is optional. Load restores null when the key is absent.
            if (charge.nation() != null) t.putUUID("nation", charge.nation());
            t.putBoolean("treasury", charge.treasury());
            t.putLong("price", charge.price());
            t.putString("vehicle", charge.vehicle());
            // A null category is saved as "" and comes back as "", not null.
            t.putString("category", charge.category() == null ? "" : charge.category());
            dl.add(t);
        });
        tag.put("dockCharges", dl);
        ListTag ofl = new ListTag();
        for (var o : offers) ofl.add(o.save());
        tag.put("offers", ofl);
        // Load compares against this number to run migrations, so it has to be raised whenever a
        // new migration step is added.
        tag.putInt("version", 8);
        return tag;
    }

    public static NationData load(CompoundTag tag, HolderLookup.Provider provider) {
        NationData d = new NationData();
        ListTag list = tag.getList("nations", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            Nation n = Nation.load(list.getCompound(i), provider);
            // Inventories of loaded machines are hooked up so that later changes mark the data
            // dirty.
            for (var m : n.machines.values()) d.watch(m);
            d.nations.put(n.id, n);
            // Needs the grid for chunk claims. If it is not loaded yet, claims stay empty.
            d.indexStates(n);
            for (UUID m : n.members.keySet()) d.playerIndex.put(m, n.id);
        }
        d.diplomacy.load(tag.getCompound("diplomacy"));
        d.seasonStart = tag.getLong("seasonStart");
        // Contracts and shipments are only read when version is 4 or higher.
        if (tag.getInt("version") >= 4) {
            ListTag cl = tag.getList("contracts", Tag.TAG_COMPOUND);
            for (int i = 0; i < cl.size(); i++) d.contracts.add(Contract.load(cl.getCompound(i)));
            ListTag sl = tag.getList("shipments", Tag.TAG_COMPOUND);
            for (int i = 0; i < sl.size(); i++) d.shipments.add(Shipment.load(sl.getCompound(i), provider));
        }
        // Migration terre-mère : les nations sans territoire reçoivent leur pays comme base.
        if (tag.getInt("version") < 5) {
            for (Nation n : d.nations.values()) {
                if (!n.states.isEmpty()) continue;
                // The capital is reset before claimStart so that addState sets a new capital from
                // the granted state.
                n.hasCapital = false; n.capitalState = 0; // l'ancienne capitale est périmée
                var c = fr.beltavan.territoires.country.CountryRegistry.get(n.countryId);
                if (c != null) fr.beltavan.territoires.nation.FoundingService.claimStart(d, n,
                        fr.beltavan.territoires.nation.FoundingService.startState(d, c));
            }
            d.setDirty();
        }
        // Migration bonus de focus : les effets "mod" et "claim_right" des focus accomplis sont réappliqués.
        if (tag.getInt("version") < 7) {
            for (Nation n : d.nations.values()) {
                var tree = fr.beltavan.territoires.focus.FocusRegistry.treeFor(n.countryId);
                for (String id : n.completedFocus) {
                    var f = tree.get(id);
                    if (f == null) continue;
                    for (var e : f.effects()) if (e.type().equals("mod") || e.type().equals("claim_right"))
                        fr.beltavan.territoires.focus.FocusService.apply(d, n, e, System.currentTimeMillis());
                }
            }
            d.setDirty();
        }
        // Migration économie : trésor ajusté au nouveau trésor de départ.
        if (tag.getInt("version") < 8) {
            for (Nation n : d.nations.values())
                if (!Double.isNaN(n.treasury))
                    n.treasury += Config.get(Config.MONEY_START) - 500.0;
            d.setDirty();
        }
        // Les unlocks associés à une recherche accordent cette recherche si elle manque.
        for (Nation n : d.nations.values())
            for (String u : new java.util.ArrayList<>(n.unlocks)) {
                String tech = fr.beltavan.territoires.focus.FocusService.UNLOCK_RESEARCH.get(u);
                if (tech != null && !n.researchDone.contains(tech)) {
                    fr.beltavan.territoires.focus.FocusService.grantResearch(d, n, tech, System.currentTimeMillis());
                    d.setDirty();
                }
            }
        ListTag ol = tag.getList("orders", Tag.TAG_COMPOUND);
        for (int i = 0; i < ol.size(); i++) d.orders.add(FreightOrder.load(ol.getCompound(i), provider));
        ListTag rl = tag.getList("runs", Tag.TAG_COMPOUND);
        for (int i = 0; i < rl.size(); i++) d.runs.add(FreightRun.load(rl.getCompound(i), provider));
        ListTag el = tag.getList("embargoes", Tag.TAG_STRING);
        for (int i = 0; i < el.size(); i++) d.embargoes.add(el.getString(i));
        ListTag al = tag.getList("accounts", Tag.TAG_COMPOUND);
        for (int i = 0; i < al.size(); i++) {
            var a = al.getCompound(i);
            var u = a.getUUID("uuid");
            // Load skips zero balances, empty names and non-positive timestamps, so those entries
            // never reappear in the maps.
            if (a.getDouble("balance") != 0) d.accounts.put(u, a.getDouble("balance"));
            if (!a.getString("name").isEmpty()) d.playerNames.put(u, a.getString("name"));
            if (a.getLong("seen") > 0) d.lastSeen.put(u, a.getLong("seen"));
        }
        fr.beltavan.territoires.commerce.FleetUpkeep.load(tag, d.vehicles);
        net.minecraft.nbt.ListTag gl = tag.getList("garage", net.minecraft.nbt.Tag.TAG_COMPOUND);
        for (int i = 0; i < gl.size(); i++) d.garage.add(fr.beltavan.territoires.garage.StoredVehicle.load(gl.getCompound(i)));
        // Boîte aux lettres : messages en attente par joueur.
        net.minecraft.nbt.ListTag mb = tag.getList("mailbox", net.minecraft.nbt.Tag.TAG_COMPOUND);
        for (int i = 0; i < mb.size(); i++) {
            net.minecraft.nbt.CompoundTag t = mb.getCompound(i);
            net.minecraft.nbt.ListTag ml = t.getList("messages", net.minecraft.nbt.Tag.TAG_STRING);
            java.util.List<String> l = new java.util.ArrayList<>();
            for (int j = 0; j < ml.size(); j++) l.add(ml.getString(j));
            // Players with no messages get no mailbox entry.
            if (!l.isEmpty()) d.mailbox.put(t.getUUID("uuid"), l);
        }
        net.minecraft.nbt.ListTag dl = tag.getList("dockCharges", net.minecraft.nbt.Tag.TAG_COMPOUND);
        for (int i = 0; i < dl.size(); i++) {
            net.minecraft.nbt.CompoundTag t = dl.getCompound(i);
            d.dockCharges.put(t.getString("key"), new fr.beltavan.territoires.commerce.VehiclePrices.Charge(
                    t.getUUID("payer"), t.hasUUID("nation") ? t.getUUID("nation") : null,
                    t.getBoolean("treasury"), t.getLong("price"), t.getString("vehicle"), t.getString("category")));
        }
        ListTag ofl = tag.getList("offers", Tag.TAG_COMPOUND);
        for (int i = 0; i < ofl.size(); i++) d.offers.add(fr.beltavan.territoires.commerce.Offer.load(ofl.getCompound(i)));
        net.minecraft.nbt.CompoundTag mk = tag.getCompound("marketDemand");
        for (String k : mk.getAllKeys()) d.marketDemand.put(k, mk.getDouble(k));
        d.marketAt = tag.getLong("marketAt");
        // 10 is the NBT id for compound tags, the same as Tag.TAG_COMPOUND.
        d.cessions.load(tag.getList("cessions", 10));
        net.minecraft.nbt.CompoundTag mh = tag.getCompound("marketHistory");
        for (String k : mh.getAllKeys()) d.marketHistory.put(k, mh.getDouble(k));
        return d;
    }
}
