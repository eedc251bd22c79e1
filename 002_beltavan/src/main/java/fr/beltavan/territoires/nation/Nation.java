/*
 * Holds the whole saved state of one nation: its members, ranks and trusted players, land,
 * colours, economy, research and the rest of its progress. Naming and colour helpers resolve in a
 * fixed order of precedence: vassal status first, then an adopted formable, then the country
 * definition from the registry. The pp balance is not advanced on a timer; updatePp brings it up
 * to date lazily, and spendPp and addPp call it before changing the balance. save writes
 * everything except the transient fields into one CompoundTag, and load rebuilds a Nation from it,
 * with defaults for keys that are missing.
 */
package fr.beltavan.territoires.nation;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.commerce.Money;
import fr.beltavan.territoires.country.CountryDef;
import fr.beltavan.territoires.country.CountryRegistry;
import fr.beltavan.territoires.country.Demonyms;
import fr.beltavan.territoires.country.RegimeType;

import it.unimi.dsi.fastutil.ints.IntLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;

/**
 * Fields are public and mutable, and callers change them directly. Only save and load touch the
 * NBT layout.
 */
public class Nation {

    public final UUID id;
    public final String countryId;
    public RegimeType regime;
    public UUID leader;

    /**
     * Maps each member UUID to a stored display name. Membership means a key in this map;
     * ministers and trusted only extend it.
     */
    public final Map<UUID, String> members = new LinkedHashMap<>();
    /**
     * Joueur de confiance, éventuellement restreint à certains États (aucun = tous).
     * until = fin de confiance, 0 = jamais.
     */
    public record Trust(String name, long until, int[] states) {
        /**
         * Shorthand for a trust that covers every state, since an empty array means no
         * restriction.
         */
        public Trust(String name, long until) { this(name, until, new int[0]); }
        /**
         * The bound is exclusive, so at now == until the trust has already ended.
         */
        public boolean valid(long now) { return until == 0 || now < until; }
        /**
         * A linear scan is used because each trust lists only a few states.
         */
        public boolean covers(int state) {
            if (states.length == 0) return true;
            for (int s : states) if (s == state) return true;
            return false;
        }
    }

    public final Map<UUID, Trust> trusted = new LinkedHashMap<>();

    /**
     * Ignores any state restriction, so a player trusted for a single state still passes here.
     */
    public boolean trusts(UUID player, long now) {
        Trust t = trusted.get(player);
        return t != null && t.valid(now);
    }

    /**
     * All three checks must pass: an entry exists, it has not expired, and it covers the state,
     * where an empty list covers every state.
     */
    public boolean trusts(UUID player, long now, int state) {
        Trust t = trusted.get(player);
        return t != null && t.valid(now) && t.covers(state);
    }

    /** membres ayant le rang Ministre */
    public final Set<UUID> ministers = new LinkedHashSet<>();

    /**
     * State ids in insertion order; capitalState is kept as a separate field and is not checked
     * against this set.
     */
    public final IntLinkedOpenHashSet states = new IntLinkedOpenHashSet();
    public int capitalState;
    /** point de téléportation de la nation */
    public boolean hasSpawn;
    public boolean allowTnt;
    public int spawnX, spawnY, spawnZ;
    /**
     * Packed long positions, kept in a primitive set to avoid boxing.
     */
    public final LongOpenHashSet claims = new LongOpenHashSet();

    /** capitale */
    public boolean hasCapital;
    public long capital;

    /** réductions de coût de territoire par pays */
    public final Map<String, Integer> claimDiscounts = new LinkedHashMap<>();

    /** date de fondation */
    public long foundedAt;

    public double pp;
    public long ppUpdatedAt;


    /** Réserve de la nation (NaN = pas encore ouverte). */
    public double treasury = java.lang.Double.NaN;
    /** dernière mise à jour de la réserve */
    public long treasuryUpdatedAt;

    public double moneyRate;
    /** salaire minimum des citoyens */
    public int minWage;
    /** impôt sur le revenu */
    public int incomeTax;
    /** niveau de l'administration fiscale, 0-3 */
    public int fiscalLevel = 1;
    public long fleetUsedAt;
    public boolean fleetCargoGiven;
    /**
     * transient, like the overlord and distinctColor fields below, so save never writes it and it
     * resets after load.
     */
    public transient int activeCitizens;
    /** dernier décret économique */
    public long economyDecreeAt;
    /** dernier versement du salaire */
    public long lastPayday;

    /** cadeaux en attente */
    public final List<String> pendingGifts = new ArrayList<>();
    public final List<String> researchBoosts = new ArrayList<>();
    public final Map<String, Integer> techBoost = new LinkedHashMap<>();
    public double ppRateBonus;    // bonus de points politiques/heure

    public final Set<String> completedFocus = new LinkedHashSet<>();
    public String currentFocus = "";
    public long focusStart, focusEnd;

    public int capBonus;
    public final Map<String, String> ideas = new LinkedHashMap<>();
    public final Set<String> unlocks = new LinkedHashSet<>();
    // recherche
    public final Set<String> researchDone = new LinkedHashSet<>();
    public final List<String> researchSlots = new ArrayList<>();
    public final Map<String, Double> researchProgress = new LinkedHashMap<>();
    public int researchSlotBonus;
    public long researchUpdatedAt;
    public double productionBonus;
    public final Set<String> activeRegions = new LinkedHashSet<>();
    public final Set<String> licensedTechs = new LinkedHashSet<>();
    public final Map<String, Long> researchDoneAt = new LinkedHashMap<>(); // date de fin par technologie
    public long lastLicenceIn;
    public double eventPpBonus;
    public long eventPpUntil;

    /** début de chaque technologie en cours */
    public final Map<String, Long> researchStartedAt = new LinkedHashMap<>();
    /** technologies achetées */
    public final Set<String> purchasedTechs = new LinkedHashSet<>();
    /** exportations d'armement en cours */
    public final List<String> armsExports = new ArrayList<>();
    /** emplacements de contrat supplémentaires */
    public int contractSlotBonus;
    public final List<String> tradePp = new ArrayList<>();
    public final Map<String, Double> mods = new LinkedHashMap<>(); // modificateurs
    public final Set<String> claimRights = new LinkedHashSet<>(); // permissions de revendication
    public final Set<UUID> kitHolders = new LinkedHashSet<>(); // joueurs ayant reçu le kit

    public final Parliament parliament = new Parliament();
    public final Set<String> decisionsDone = new LinkedHashSet<>();

    /** nation formable adoptée (vide sinon) */
    public String formable = "";
    public String formableName = "";
    public String formableShort = "";
    public int formableColor;
    /** noyaux de la nation (par id de pays) */
    public final Set<String> coreCountries = new LinkedHashSet<>();
    /** comment chaque noyau a été obtenu, par id de pays */
    public final Map<String, String> coreVia = new LinkedHashMap<>();
    /** nation suzeraine (transient, pour la couleur et le nom des vassaux) */
    public transient UUID overlord;
    public transient String overlordCountry = "";
    public transient int overlordColor;
    /** couleur distincte dans la map (transient) */
    public transient int distinctColor = -1;
    /** couleur de la nation choisie par le chef (-1 = aucune) */
    public int customColor = -1;

    /**
     * Keyed by each machine's pos; load re-keys every entry from Machine.pos.
     */
    public final Map<Long, Machine> machines = new LinkedHashMap<>();

    public Nation(UUID id, String countryId, RegimeType regime, UUID leader) {
        this.id = id;
        this.countryId = countryId;
        this.regime = regime;
        this.leader = leader;
    }

    public CountryDef country() {
        return CountryRegistry.get(countryId);
    }

    public String officialName() {
        // A vassal's official name is its puppet short name, so an adopted formable name is not
        // used while overlord is set.
        if (overlord != null) return shortName(); // vassaux : même nom que le nom court
        if (!formable.isEmpty()) return formableName;
        CountryDef c = country();
        // Falls back to the raw countryId when the registry has no definition, so a missing
        // country never gives a null name.
        return c == null ? countryId : c.regime(regime).officialName();
    }

    public String shortName() {
        String base = baseShortName();
        // Demonyms.puppetName is only consulted while overlord is set. overlordCountry is
        // transient and defaults to "", so the caller must fill it in along with overlord.
        return overlord == null ? base : Demonyms.puppetName(base, countryId, overlordCountry);
    }

    /** nom court de la nation sans le préfixe de vassalité */
    public String baseShortName() {
        if (!formable.isEmpty()) return formableShort;
        CountryDef c = country();
        return c == null ? countryId : c.name();
    }

    /**
     * Returns a packed 0xRRGGBB value. A nation with no overlord gets its own colour unchanged.
     */
    public int color() {
        int own = ownColor();
        if (overlord == null) return own;
        // vassal : 65 % suzerain / 35 % identité
        int r = (((overlordColor >> 16) & 0xFF) * 65 + ((own >> 16) & 0xFF) * 35) / 100;
        int g = (((overlordColor >> 8) & 0xFF) * 65 + ((own >> 8) & 0xFF) * 35) / 100;
        int b = ((overlordColor & 0xFF) * 65 + (own & 0xFF) * 35) / 100;
        // No alpha byte is produced, and every channel stays within 0..255 because the weights add
        // up to 100.
        return (r << 16) | (g << 8) | b;
    }

    /** Couleur propre de la nation : choisie par le chef, sinon distincte dans la map, sinon de base. */
    public int ownColor() {
        // Tested with >= 0 because -1 marks both fields as unset.
        if (customColor >= 0) return customColor;
        if (distinctColor >= 0) return distinctColor;
        return baseColor();
    }

    public int baseColor() {
        if (!formable.isEmpty()) return formableColor;
        CountryDef c = country();
        // Neutral grey when the country id is missing from the registry. Otherwise the colour
        // depends on the current regime, so changing regime recolours the nation.
        return c == null ? 0x808080 : c.regime(regime).color();
    }

    public String flagKey() {
        // A formable nation uses one flag whatever its regime; all others get one key per country
        // and regime pair.
        if (!formable.isEmpty()) return "formable_" + formable;
        return countryId + "_" + regime.id;
    }

    public boolean isMember(UUID player) {
        return members.containsKey(player);
    }

    public String leaderName() {
        // Returns "?" when the leader UUID has no entry in members.
        return members.getOrDefault(leader, "?");
    }

    /** rang du joueur dans la nation */
    public Rank rankOf(UUID player) {
        // The leader check comes first, so a leader who is also in ministers still counts as CHEF.
        // This method does not check membership: any outsider comes out as MEMBRE, and atLeast
        // adds the membership check.
        if (player.equals(leader)) return Rank.CHEF;
        return ministers.contains(player) ? Rank.MINISTRE : Rank.MEMBRE;
    }

    public boolean atLeast(UUID player, Rank r) {
        // Compares enum ordinals, so it depends on Rank declaring the lower ranks before the
        // higher ones.
        return isMember(player) && rankOf(player).ordinal() >= r.ordinal();
    }

    /** production de points politiques / heure */
    public double ppRate() {
        // Adds the configured base rate, the permanent bonus, the event bonus until eventPpUntil,
        // the parliament bonus, and a bonus for the fiscal level. The event bonus is judged on the
        // wall clock here, not on the now passed to updatePp.
        double r = Config.get(Config.PP_PER_HOUR) + ppRateBonus
                + (System.currentTimeMillis() < eventPpUntil ? eventPpBonus : 0)
                + (parliamentActive() ? Config.get(Config.PARLIAMENT_PP) : 0)
                // administration fiscale : bonus selon le niveau
                + Money.FISCAL_PP[Math.max(0, Math.min(3, fiscalLevel))];
        // The 0.5 floor is applied before the debt factor, so a nation in debt can still fall
        // below 0.5 per hour.
        r = Math.max(0.5, r);
        return inDebt() ? r * Config.get(Config.DEBT_PP_FACTOR) : r;
    }

    /** la réserve de la nation est ouverte, et elle est négative */
    public boolean inDebt() {
        // The NaN test states the rule outright; a NaN treasury would fail < 0 anyway.
        return !java.lang.Double.isNaN(treasury) && treasury < 0;
    }

    public double mod(String key) {
        // A missing modifier reads as 0.0, which is why parliamentActive can test it with > 0.
        return mods.getOrDefault(key, 0.0);
    }

    public boolean parliamentActive() {
        // Both conditions are needed: a positive "parlement" modifier alone does nothing under any
        // other regime.
        return mod("parlement") > 0 && regime == RegimeType.DEMOCRATIE;
    }

    public boolean hasClaimRight(String country) {
        // "etrangers" grants the right over every country, and "pays:<id>" grants it over one.
        return claimRights.contains("etrangers") || claimRights.contains("pays:" + country);
    }

    public boolean hasClaimRight(String country, String stateName) {
        // A null country skips the country-level rights, so only a matching "etat:<name>" entry
        // can grant the right then.
        return (country != null && hasClaimRight(country)) || claimRights.contains("etat:" + stateName);
    }

    public void updatePp(long now) {
        // Elapsed milliseconds become hours, with backward clock moves clamped to zero. Example:
        // 5,400,000 ms is 1.5 h, and at 2 pp per hour that adds 3. The rate at the moment of the
        // call is applied to the whole interval.
        double hours = Math.max(0, now - ppUpdatedAt) / 3_600_000d;
        // The cap is applied at every update, so a balance above PP_MAX, for instance from an
        // older config, is cut down to it.
        pp = Math.min(Config.get(Config.PP_MAX), pp + hours * ppRate());
        // Moving the timestamp forward is what stops the same interval being credited twice.
        ppUpdatedAt = now;
    }

    public boolean spendPp(double amount, long now) {
        updatePp(now);
        // The 1e-9 tolerance absorbs floating-point drift: 9.9999999999 can pay 10. The balance
        // can then end up a tiny bit negative.
        if (pp + 1e-9 < amount) return false;
        pp -= amount;
        return true;
    }

    public void addPp(double amount, long now) {
        updatePp(now);
        // Negative amounts are allowed, and the result is clamped into [0, PP_MAX], so a large
        // penalty stops at zero.
        pp = Math.max(0, Math.min(Config.get(Config.PP_MAX), pp + amount));
    }

    /**
     * Package-private. Missing keys in an old tag are handled in load, not here.
     */
    CompoundTag save(HolderLookup.Provider provider) {
        CompoundTag t = new CompoundTag();
        t.putUUID("id", id);
        t.putString("country", countryId);
        t.putString("regime", regime.id);
        t.putUUID("leader", leader);
        ListTag ms = new ListTag();
        members.forEach((uuid, name) -> {
            CompoundTag m = new CompoundTag();
            m.putUUID("uuid", uuid);
            m.putString("name", name);
            // Minister status is stored as a flag on each member entry, so only ministers present
            // in members survive a save and load.
            m.putBoolean("minister", ministers.contains(uuid));
            ms.add(m);
        });
        t.put("members", ms);
        ListTag tr = new ListTag();
        trusted.forEach((uuid, x) -> {
            CompoundTag m = new CompoundTag();
            m.putUUID("uuid", uuid);
            m.putString("name", x.name());
            m.putLong("until", x.until());
            // An empty state list is left out; load reads the missing array as empty, which still
            // means every state.
            if (x.states().length > 0) m.putIntArray("states", x.states());
            tr.add(m);
        });
        t.put("trusted", tr);
        t.putIntArray("states", states.toIntArray());
        t.putInt("capitalState", capitalState);
        // The spawn is written only when it exists. load sets hasSpawn again only when it finds
        // exactly three ints.
        if (hasSpawn) t.putIntArray("spawn", new int[]{spawnX, spawnY, spawnZ});
        t.putBoolean("allowTnt", allowTnt);
        CompoundTag cd = new CompoundTag();
        claimDiscounts.forEach(cd::putInt);
        t.put("claimDiscounts", cd);
        t.putBoolean("hasCapital", hasCapital);
        t.putLong("capital", capital);
        t.putLong("foundedAt", foundedAt);
        t.putDouble("pp", pp);
        t.putLong("ppUpdatedAt", ppUpdatedAt);
        // An unopened NaN reserve is left out, so load keeps the NaN default.
        if (!java.lang.Double.isNaN(treasury)) t.putDouble("treasury", treasury);
        t.putLong("treasuryUpdatedAt", treasuryUpdatedAt);
        t.putDouble("moneyRate", moneyRate);
        t.putInt("minWage", minWage);
        t.putInt("incomeTax", incomeTax);
        t.putInt("fiscalLevel", fiscalLevel);
        t.putLong("fleetUsedAt", fleetUsedAt);
        t.putBoolean("fleetCargoGiven", fleetCargoGiven);
        t.putLong("economyDecreeAt", economyDecreeAt);
        t.putLong("lastPayday", lastPayday);
        t.put("pendingGifts", strings(pendingGifts));
        t.put("researchBoosts", strings(researchBoosts));
        CompoundTag tb = new CompoundTag();
        techBoost.forEach(tb::putInt);
        t.put("techBoost", tb);
        t.putDouble("ppRateBonus", ppRateBonus);
        t.put("completedFocus", strings(completedFocus));
        t.putString("currentFocus", currentFocus);
        t.putLong("focusStart", focusStart);
        t.putLong("focusEnd", focusEnd);
        t.putInt("capBonus", capBonus);
        ListTag is = new ListTag();
        ideas.forEach((name, text) -> {
            CompoundTag i = new CompoundTag();
            i.putString("name", name);
            i.putString("text", text);
            is.add(i);
        });
        t.put("ideas", is);
        t.put("unlocks", strings(unlocks));
        t.put("researchDone", strings(researchDone));
        t.put("researchSlots", strings(researchSlots));
        CompoundTag rp = new CompoundTag();
        researchProgress.forEach(rp::putDouble);
        t.put("researchProgress", rp);
        t.putInt("researchSlotBonus", researchSlotBonus);
        t.putLong("researchUpdatedAt", researchUpdatedAt);
        t.putDouble("productionBonus", productionBonus);
        t.put("licensedTechs", strings(licensedTechs));
        CompoundTag rda = new CompoundTag();
        researchDoneAt.forEach(rda::putLong);
        t.put("researchDoneAt", rda);
        t.putLong("lastLicenceIn", lastLicenceIn);
        t.putDouble("eventPpBonus", eventPpBonus);
        t.putLong("eventPpUntil", eventPpUntil);
        CompoundTag rsa = new CompoundTag();
        researchStartedAt.forEach(rsa::putLong);
        t.put("researchStartedAt", rsa);
        t.put("purchasedTechs", strings(purchasedTechs));
        t.put("activeRegions", strings(activeRegions));
        t.put("armsExports", strings(armsExports));
        t.putInt("contractSlotBonus", contractSlotBonus);
        t.put("tradePp", strings(tradePp));
        CompoundTag md = new CompoundTag();
        mods.forEach(md::putDouble);
        t.put("mods", md);
        t.put("claimRights", strings(claimRights));
        ListTag kh = new ListTag();
        // Each UUID is written as an NBT int-array tag, and load reads these back with list type
        // 11.
        for (UUID u : kitHolders) kh.add(NbtUtils.createUUID(u));
        t.put("kitHolders", kh);
        t.put("parliament", parliament.save());
        t.put("decisionsDone", strings(decisionsDone));
        t.putString("formable", formable);
        t.putString("formableName", formableName);
        t.putString("formableShort", formableShort);
        t.putInt("formableColor", formableColor);
        // The -1 sentinel is left out; load restores -1 when the key is missing.
        if (customColor >= 0) t.putInt("customColor", customColor);
        t.put("coreCountries", strings(coreCountries));
        CompoundTag cv = new CompoundTag();
        coreVia.forEach(cv::putString);
        t.put("coreVia", cv);
        ListTag mt = new ListTag();
        // Each machine serialises itself, using the registry provider for any holder references it
        // has.
        for (Machine m : machines.values()) mt.add(m.save(provider));
        t.put("machines", mt);
        return t;
    }

    private static ListTag strings(Iterable<String> values) {
        ListTag l = new ListTag();
        // Used for lists and sets alike; duplicates in a list are kept in order.
        for (String s : values) l.add(StringTag.valueOf(s));
        return l;
    }

    private static List<String> readStrings(CompoundTag t, String key) {
        List<String> out = new ArrayList<>();
        // Type 8 asks for a list of string tags. A missing key or one of another type gives an
        // empty list, so absent collections load as empty.
        ListTag l = t.getList(key, 8);
        for (int i = 0; i < l.size(); i++) out.add(l.getString(i));
        return out;
    }

    static Nation load(CompoundTag t, HolderLookup.Provider provider) {
        // An unknown or missing regime id falls back to DEMOCRATIE so that loading cannot fail on
        // it.
        RegimeType r = RegimeType.byId(t.getString("regime"));
        Nation n = new Nation(t.getUUID("id"), t.getString("country"),
                r == null ? RegimeType.DEMOCRATIE : r, t.getUUID("leader"));
        // Type 10 reads compound entries; members and their minister flags are restored together.
        ListTag ms = t.getList("members", 10);
        for (int i = 0; i < ms.size(); i++) {
            CompoundTag m = ms.getCompound(i);
            n.members.put(m.getUUID("uuid"), m.getString("name"));
            if (m.getBoolean("minister")) n.ministers.add(m.getUUID("uuid"));
        }
        ListTag tr = t.getList("trusted", 10);
        for (int i = 0; i < tr.size(); i++) {
            CompoundTag m = tr.getCompound(i);
            n.trusted.put(m.getUUID("uuid"),
                    new Trust(m.getString("name"), m.getLong("until"), m.getIntArray("states")));
        }
        for (int st : t.getIntArray("states")) n.states.add(st);
        n.capitalState = t.getInt("capitalState");
        n.allowTnt = t.getBoolean("allowTnt");
        int[] sp = t.getIntArray("spawn");
        if (sp.length == 3) {
            n.hasSpawn = true;
            n.spawnX = sp[0];
            n.spawnY = sp[1];
            n.spawnZ = sp[2];
        }
        CompoundTag cd = t.getCompound("claimDiscounts");
        for (String k : cd.getAllKeys()) n.claimDiscounts.put(k, cd.getInt(k));
        n.hasCapital = t.getBoolean("hasCapital");
        n.capital = t.getLong("capital");
        n.foundedAt = t.getLong("foundedAt");
        // Only a tag that has the key opens the reserve. Without it the field keeps NaN.
        if (t.contains("treasury")) n.treasury = t.getDouble("treasury");
        n.treasuryUpdatedAt = t.getLong("treasuryUpdatedAt");
        n.moneyRate = t.getDouble("moneyRate");
        n.minWage = t.getInt("minWage");
        n.incomeTax = t.getInt("incomeTax");
        // A missing fiscal level defaults to 1, the same as the field's initializer, not to
        // getInt's 0.
        n.fiscalLevel = t.contains("fiscalLevel") ? t.getInt("fiscalLevel") : 1;
        n.fleetUsedAt = t.getLong("fleetUsedAt");
        n.fleetCargoGiven = t.getBoolean("fleetCargoGiven");
        n.economyDecreeAt = t.getLong("economyDecreeAt");
        n.lastPayday = t.getLong("lastPayday");
        ListTag pg = t.getList("pendingGifts", 8);
        for (int i = 0; i < pg.size(); i++) n.pendingGifts.add(pg.getString(i));
        ListTag rb = t.getList("researchBoosts", 8);
        for (int i = 0; i < rb.size(); i++) n.researchBoosts.add(rb.getString(i));
        CompoundTag tb = t.getCompound("techBoost");
        for (String k : tb.getAllKeys()) n.techBoost.put(k, tb.getInt(k));
        // A tag without ppUpdatedAt gets a starting balance of 50, dated now, so no time before
        // the load is credited.
        if (t.contains("ppUpdatedAt")) {
            n.pp = t.getDouble("pp");
            n.ppUpdatedAt = t.getLong("ppUpdatedAt");
        } else {
            n.pp = 50;
            n.ppUpdatedAt = System.currentTimeMillis();
        }
        n.ppRateBonus = t.getDouble("ppRateBonus");
        n.completedFocus.addAll(readStrings(t, "completedFocus"));
        n.currentFocus = t.getString("currentFocus");
        n.focusStart = t.getLong("focusStart");
        n.focusEnd = t.getLong("focusEnd");
        n.capBonus = t.getInt("capBonus");
        ListTag is = t.getList("ideas", 10);
        for (int i = 0; i < is.size(); i++)
            n.ideas.put(is.getCompound(i).getString("name"), is.getCompound(i).getString("text"));
        n.unlocks.addAll(readStrings(t, "unlocks"));
        n.researchDone.addAll(readStrings(t, "researchDone"));
        n.researchSlots.addAll(readStrings(t, "researchSlots"));
        CompoundTag rp = t.getCompound("researchProgress");
        for (String k : rp.getAllKeys()) n.researchProgress.put(k, rp.getDouble(k));
        n.researchSlotBonus = t.getInt("researchSlotBonus");
        n.researchUpdatedAt = t.getLong("researchUpdatedAt");
        n.productionBonus = t.getDouble("productionBonus");
        n.licensedTechs.addAll(readStrings(t, "licensedTechs"));
        CompoundTag rda = t.getCompound("researchDoneAt");
        for (String k : rda.getAllKeys()) n.researchDoneAt.put(k, rda.getLong(k));
        n.lastLicenceIn = t.getLong("lastLicenceIn");
        n.eventPpBonus = t.getDouble("eventPpBonus");
        n.eventPpUntil = t.getLong("eventPpUntil");
        CompoundTag rsa = t.getCompound("researchStartedAt");
        for (String k : rsa.getAllKeys()) n.researchStartedAt.put(k, rsa.getLong(k));
        n.purchasedTechs.addAll(readStrings(t, "purchasedTechs"));
        n.activeRegions.addAll(readStrings(t, "activeRegions"));
        n.armsExports.addAll(readStrings(t, "armsExports"));
        n.contractSlotBonus = t.getInt("contractSlotBonus");
        n.tradePp.addAll(readStrings(t, "tradePp"));
        CompoundTag md = t.getCompound("mods");
        for (String k : md.getAllKeys()) n.mods.put(k, md.getDouble(k));
        n.claimRights.addAll(readStrings(t, "claimRights"));
        ListTag kh = t.getList("kitHolders", 11);
        // NbtUtils.loadUUID reads back the int-array form written by createUUID in save.
        for (int i = 0; i < kh.size(); i++) n.kitHolders.add(NbtUtils.loadUUID(kh.get(i)));
        // The Parliament instance is created with the nation and filled in place.
        n.parliament.load(t.getCompound("parliament"));
        n.decisionsDone.addAll(readStrings(t, "decisionsDone"));
        n.formable = t.getString("formable");
        n.formableName = t.getString("formableName");
        n.formableShort = t.getString("formableShort");
        n.formableColor = t.getInt("formableColor");
        // Without the key the colour is -1, so ownColor goes on to the distinct or base colour.
        n.customColor = t.contains("customColor") ? t.getInt("customColor") : -1;
        n.coreCountries.addAll(readStrings(t, "coreCountries"));
        CompoundTag cv = t.getCompound("coreVia");
        for (String k : cv.getAllKeys()) n.coreVia.put(k, cv.getString(k));
        ListTag mt = t.getList("machines", 10);
        for (int i = 0; i < mt.size(); i++) {
            Machine m = Machine.load(mt.getCompound(i), provider);
            // Machines are keyed by their own pos, so two saved machines at the same position keep
            // only the later one.
            n.machines.put(m.pos, m);
        }
        return n;
    }
}
