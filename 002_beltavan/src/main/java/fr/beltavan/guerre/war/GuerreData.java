/*
 * Holds the world's war state in a single SavedData object that is kept in the overworld's data
 * storage under the name "paxguerre". Callers reach it through get and change its public maps,
 * sets and fields directly. save writes each collection to its own NBT entry, and load reads those
 * entries back into a new instance. Keys come in several forms: strings built by paire (either
 * order of the two nations gives the same key) or by cle (one direction only), integer state or
 * conflict ids, or player and nation UUIDs. The block journal is stored per chunk as a palette of
 * distinct block states plus one palette index per position.
 */
package fr.beltavan.guerre.war;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;

/** Données de guerre persistées dans le monde. */
public final class GuerreData extends SavedData {

    /** Offre de paix de [de] vers [a]. */
    public record Proposition(UUID de, UUID a, int[] etats, boolean fantoche, int reparations, long quand) {}

    /** Point de contrôle tenu par une nation. */
    public record Point(UUID nation, int x, int y, int z, long quand) {}

    /** Progression de la capture d'un point par une nation. */
    public static final class Capture { public UUID nation; public double progres; public Capture(UUID n) { nation = n; } }

    /**
     * Maps an integer state id to the UUID of the nation occupying it. Each entry is saved as a
     * compound with "etat" and "nation".
     */
    public final Map<Integer, UUID> occupations = new HashMap<>();
    /**
     * load keys every entry by cle(de, a), so each directed pair of nations holds at most one
     * offer, and a later put replaces the earlier one.
     */
    public final Map<String, Proposition> propositions = new HashMap<>();
    /** chunk → (position → état de bloc). */
    public final Map<Long, Map<Long, BlockState>> journal = new HashMap<>();
    /**
     * Not written by save. load sets it to the number of journal positions it restored, while
     * blocsJournal counts the live maps.
     */
    public int taille;

    // Points de contrôle par état (même clé que occupations).
    public final Map<Integer, Point> pointsControle = new HashMap<>();

    /**
     * contient scans etats one by one and returns false on an empty array. Loaded arrays are never
     * null, because getIntArray returns an empty array when the key is missing.
     */
    public static final class Buts { public int[] etats; public boolean annonce;
        public Buts(int[] e) { etats = e; } public boolean contient(int st) { for (int x : etats) if (x == st) return true; return false; } }

    /**
     * Saved as a list of compounds holding the key, etats and annonce. Every field comes back on
     * load.
     */
    public final Map<String, Buts> buts = new HashMap<>();
    /** Trêves : clé → fin. */
    public final Map<String, Long> treves = new HashMap<>();

    /**
     * Compares the two UUIDs so that paire(a, b) and paire(b, a) build the same "lower|higher"
     * string. If both arguments are the same UUID, the result is "a|a".
     */
    public static String paire(UUID a, UUID b) { return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a; }

    /** Captures de points en cours, par état. */
    public final Map<Integer, Capture> captures = new HashMap<>();

    /** Nation de test et durée de capture de test en secondes. */
    public int testSecondes = 15;
    /**
     * save writes this only when it is non-null, and load sets it only when the tag has it, so
     * null survives a reload.
     */
    public UUID testNation;
    /**
     * Neither save nor load touches this field or testCoalition, so both are null again after a
     * reload. The transient keyword plays no part in the NBT round trip.
     */
    public transient UUID testAllie;
    public transient UUID testCoalition;

    /**
     * The arrays read back by load always have length 4. Missing slots become 0 and extra slots
     * are dropped. For example, a saved [1.5, 2.0] comes back as [1.5, 2.0, 0.0, 0.0].
     */
    public final Map<String, double[]> points = new HashMap<>();
    /**
     * Saved as a plain list of string tags, and load reads it back with tag type 8.
     */
    public final Set<String> paires = new HashSet<>();
    /**
     * Each conflict serializes itself through Conflit.save and Conflit.load, and the list order is
     * kept across a reload.
     */
    public final List<Conflits.Conflit> conflits = new ArrayList<>();
    /**
     * load gives 0 when the tag is absent, because getInt defaults to 0.
     */
    public int dernierConflit;
    /** Capitulations enregistrées. */
    public final Set<String> capitulations = new HashSet<>();

    /**
     * Always uses the overworld's storage, so every dimension shares one instance. The factory
     * builds an empty object when nothing is stored yet, or runs load on the stored tag. No
     * data-fix type is passed.
     */
    public static GuerreData get(MinecraftServer s) {
        return s.overworld().getDataStorage().computeIfAbsent(new SavedData.Factory<>(GuerreData::new, GuerreData::load, null), "paxguerre");
    }

    /**
     * Adds up the sizes of the per-chunk maps, so chunks holding 3 and 5 positions give 8. The
     * cost grows with the number of chunks.
     */
    public int blocsJournal() { int n = 0; for (Map<Long, BlockState> m : journal.values()) n += m.size(); return n; }

    /**
     * Writes every persisted collection under its own key into the tag it is given and returns
     * that same tag. Each key must match the one load reads.
     */
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider p) {
        ListTag occ = new ListTag();
        occupations.forEach((etat, n) -> { CompoundTag t = new CompoundTag(); t.putInt("etat", etat); t.putUUID("nation", n); occ.add(t); });
        tag.put("occupations", occ);

        ListTag pr = new ListTag();
        for (Proposition x : propositions.values()) {
            CompoundTag t = new CompoundTag();
            t.putUUID("de", x.de()); t.putUUID("a", x.a()); t.putIntArray("etats", x.etats());
            t.putBoolean("fantoche", x.fantoche()); t.putInt("reparations", x.reparations()); t.putLong("quand", x.quand());
            pr.add(t);
        }
        tag.put("propositions", pr);

        ListTag pts = new ListTag();
        // The position is packed into a three-int "pos" array. load drops any entry whose array
        // does not hold exactly three values.
        pointsControle.forEach((etat, point) -> { CompoundTag t = new CompoundTag(); t.putInt("etat", etat); t.putUUID("nation", point.nation());
            t.putIntArray("pos", new int[]{point.x(), point.y(), point.z()}); t.putLong("quand", point.quand()); pts.add(t); });
        tag.put("points", pts);
        ListTag sc = new ListTag();

        // Each double is stored as its raw long bits, so the exact value comes back through
        // longBitsToDouble, NaN and negative zero included.
        points.forEach((k, v) -> { CompoundTag t = new CompoundTag(); t.putString("k", k); long[] bits = new long[v.length];
            for (int i = 0; i < v.length; i++) bits[i] = Double.doubleToLongBits(v[i]); t.putLongArray("v", bits); sc.add(t); });
        tag.put("score", sc);

        // Journal compact : palette d'états dédupliquée + index de palette par position
        ListTag j = new ListTag();
        // The pos and idx arrays run in parallel and are filled in the same pass over the chunk's
        // map. For example, states A, B, A at three positions give the palette [A, B] and idx [0,
        // 1, 0].
        journal.forEach((chunk, blocs) -> {
            CompoundTag t = new CompoundTag();
            t.putLong("chunk", chunk);
            long[] pos = new long[blocs.size()];
            int[] idx = new int[blocs.size()];
            Map<BlockState, Integer> pal = new HashMap<>();
            ListTag palette = new ListTag();
            int i = 0;
            for (var e : blocs.entrySet()) {
                pos[i] = e.getKey();
                // computeIfAbsent adds a state to the palette only the first time it appears. The
                // index it returns is size - 1 read just after the add, which is the new state's
                // slot.
                idx[i++] = pal.computeIfAbsent(e.getValue(), st -> { palette.add(NbtUtils.writeBlockState(st)); return palette.size() - 1; });
            }
            t.put("pos", new LongArrayTag(pos));
            t.putIntArray("idx", idx);
            t.put("palette", palette);
            j.add(t);
        });
        tag.put("journal", j);

        ListTag bt = new ListTag();
        buts.forEach((k, b) -> { CompoundTag t = new CompoundTag(); t.putString("k", k); t.putIntArray("etats", b.etats); t.putBoolean("annonce", b.annonce); bt.add(t); });
        tag.put("buts", bt);
        ListTag tr = new ListTag(); treves.forEach((k, v) -> { CompoundTag t = new CompoundTag(); t.putString("k", k); t.putLong("fin", v); tr.add(t); }); tag.put("treves", tr);
        ListTag pa = new ListTag(); for (String k : paires) pa.add(StringTag.valueOf(k)); tag.put("paires", pa);
        ListTag cf = new ListTag(); for (Conflits.Conflit c : conflits) cf.add(c.save()); tag.put("conflits", cf);
        tag.putInt("dernierConflit", dernierConflit);
        ListTag cap = new ListTag(); for (String k : capitulations) cap.add(StringTag.valueOf(k)); tag.put("capitulations", cap);
        ListTag ci = new ListTag(); cibles.forEach((k, v) -> { CompoundTag t = new CompoundTag(); t.putString("k", k); t.putIntArray("v", v); ci.add(t); }); tag.put("cibles", ci);
        ListTag ju = new ListTag(); justifs.forEach((k, v) -> { CompoundTag t = new CompoundTag(); t.putString("k", k); t.putIntArray("etats", v.etats); t.putLong("debut", v.debut); t.putLong("fin", v.fin); t.putBoolean("prete", v.prete); ju.add(t); }); tag.put("justifs", ju);
        ListTag cfl = new ListTag(); cessez.forEach((k, v) -> { CompoundTag t = new CompoundTag(); t.putInt("c", k); t.putLong("fin", v); cfl.add(t); }); tag.put("cessez", cfl);
        ListTag cp = new ListTag(); cessezProp.forEach((k, v) -> { CompoundTag t = new CompoundTag(); t.putInt("c", k); t.putLongArray("v", v); cp.add(t); }); tag.put("cessezProp", cp);
        // Each contract is keyed by the player UUID "j". The constructor takes only employeur,
        // parJour, jours and offre, so load restores debut, dernierPaiement and accepte
        // afterwards.
        ListTag ct = new ListTag(); contrats.forEach((k, v) -> { CompoundTag t = new CompoundTag(); t.putUUID("j", k); t.putUUID("e", v.employeur); t.putDouble("pj", v.parJour); t.putInt("jours", v.jours); t.putLong("debut", v.debut); t.putLong("paye", v.dernierPaiement); t.putBoolean("ok", v.accepte); t.putLong("offre", v.offre); ct.add(t); }); tag.put("contrats", ct);
        // The region set becomes an int array in the set's iteration order. Reinserting those
        // values on load into a LinkedHashSet keeps that order.
        ListTag ex = new ListTag(); exils.forEach((k, v) -> { CompoundTag t = new CompoundTag(); t.putUUID("n", k); t.putUUID("h", v.hote); t.putIntArray("r", v.regions.stream().mapToInt(Integer::intValue).toArray()); t.putLong("depuis", v.depuis); ex.add(t); }); tag.put("exils", ex);
        // The invitation time comes from the parallel map invitationsExilQuand and is 0 when that
        // map lacks the key.
        ListTag iv = new ListTag(); invitationsExil.forEach((k, v) -> { CompoundTag t = new CompoundTag(); t.putUUID("n", k); t.putUUID("h", v); t.putLong("q", invitationsExilQuand.getOrDefault(k, 0L)); iv.add(t); }); tag.put("invitationsExil", iv);
        // Each entry becomes a long field of a single compound, with the map key used directly as
        // the NBT key.
        CompoundTag ap = new CompoundTag(); appels.forEach(ap::putLong); tag.put("appels", ap);
        tag.putBoolean("guerreActiveAvant", guerreActiveAvant);
        tag.putInt("testSecondes", testSecondes);
        if (testNation != null) tag.putUUID("testNation", testNation);
        return tag;
    }

    /**
     * Builds a new instance and fills it from the tag. getList with type 10 (compound) or 8
     * (string) returns an empty list when a key is missing, so a tag without some section still
     * loads, with those collections empty.
     */
    static GuerreData load(CompoundTag tag, HolderLookup.Provider p) {
        GuerreData d = new GuerreData();
        ListTag occ = tag.getList("occupations", 10);
        for (int i = 0; i < occ.size(); i++) d.occupations.put(occ.getCompound(i).getInt("etat"), occ.getCompound(i).getUUID("nation"));
        ListTag pr = tag.getList("propositions", 10);
        for (int i = 0; i < pr.size(); i++) { CompoundTag t = pr.getCompound(i);
            Proposition x = new Proposition(t.getUUID("de"), t.getUUID("a"), t.getIntArray("etats"), t.getBoolean("fantoche"), t.getInt("reparations"), t.getLong("quand"));
            d.propositions.put(cle(x.de(), x.a()), x); }
        ListTag pts = tag.getList("points", 10);
        for (int i = 0; i < pts.size(); i++) { CompoundTag t = pts.getCompound(i); int[] pos = t.getIntArray("pos");
            if (pos.length == 3) d.pointsControle.put(t.getInt("etat"), new Point(t.getUUID("nation"), pos[0], pos[1], pos[2], t.getLong("quand"))); }
        ListTag sc = tag.getList("score", 10);
        for (int i = 0; i < sc.size(); i++) { long[] bits = sc.getCompound(i).getLongArray("v"); double[] v = new double[4];
            // Copies at most four values, which guards against both short and long saved arrays.
            for (int k = 0; k < Math.min(4, bits.length); k++) v[k] = Double.longBitsToDouble(bits[k]); d.points.put(sc.getCompound(i).getString("k"), v); }
        // This block registry lookup lets readBlockState turn each palette compound back into a
        // BlockState.
        HolderLookup.RegistryLookup<Block> blocks = BuiltInRegistries.BLOCK.asLookup();
        ListTag j = tag.getList("journal", 10);
        for (int i = 0; i < j.size(); i++) {
            CompoundTag t = j.getCompound(i);
            long[] pos = t.getLongArray("pos"); int[] idx = t.getIntArray("idx"); ListTag palette = t.getList("palette", 10);
            BlockState[] pal = new BlockState[palette.size()];
            for (int k = 0; k < pal.length; k++) pal[k] = NbtUtils.readBlockState(blocks, palette.getCompound(k));
            Map<Long, BlockState> m = new HashMap<>();
            // The loop stops at the shorter of pos and idx, and it skips any index outside the
            // palette. A chunk with nothing left is neither stored nor counted in taille.
            for (int k = 0; k < pos.length && k < idx.length; k++)
                if (idx[k] >= 0 && idx[k] < pal.length) m.put(pos[k], pal[idx[k]]);
            if (!m.isEmpty()) { d.journal.put(t.getLong("chunk"), m); d.taille += m.size(); }
        }

        ListTag bt = tag.getList("buts", 10);
        for (int i = 0; i < bt.size(); i++) { CompoundTag t = bt.getCompound(i); Buts b = new Buts(t.getIntArray("etats")); b.annonce = t.getBoolean("annonce"); d.buts.put(t.getString("k"), b); }
        ListTag tr = tag.getList("treves", 10);
        for (int i = 0; i < tr.size(); i++) d.treves.put(tr.getCompound(i).getString("k"), tr.getCompound(i).getLong("fin"));
        ListTag pa = tag.getList("paires", 8); for (int i = 0; i < pa.size(); i++) d.paires.add(pa.getString(i));
        ListTag cf = tag.getList("conflits", 10); for (int i = 0; i < cf.size(); i++) d.conflits.add(Conflits.Conflit.load(cf.getCompound(i)));
        d.dernierConflit = tag.getInt("dernierConflit");
        // Only arrays of exactly two ints are kept. Entries of any other length are dropped.
        ListTag ci = tag.getList("cibles", 10); for (int i = 0; i < ci.size(); i++) { int[] v = ci.getCompound(i).getIntArray("v"); if (v.length == 2) d.cibles.put(ci.getCompound(i).getString("k"), v); }
        ListTag ju = tag.getList("justifs", 10); for (int i = 0; i < ju.size(); i++) { CompoundTag t = ju.getCompound(i); Justif ji = new Justif(t.getIntArray("etats"), t.getLong("debut"), t.getLong("fin")); ji.prete = t.getBoolean("prete"); d.justifs.put(t.getString("k"), ji); }
        ListTag cfl = tag.getList("cessez", 10); for (int i = 0; i < cfl.size(); i++) d.cessez.put(cfl.getCompound(i).getInt("c"), cfl.getCompound(i).getLong("fin"));
        // Only arrays of exactly three longs are restored.
        ListTag cp = tag.getList("cessezProp", 10); for (int i = 0; i < cp.size(); i++) { long[] v = cp.getCompound(i).getLongArray("v"); if (v.length == 3) d.cessezProp.put(cp.getCompound(i).getInt("c"), v); }
        ListTag ct = tag.getList("contrats", 10); for (int i = 0; i < ct.size(); i++) { CompoundTag t = ct.getCompound(i); Contrat c = new Contrat(t.getUUID("e"), t.getDouble("pj"), t.getInt("jours"), t.getLong("offre")); c.debut = t.getLong("debut"); c.dernierPaiement = t.getLong("paye"); c.accepte = t.getBoolean("ok"); d.contrats.put(t.getUUID("j"), c); }
        ListTag ex = tag.getList("exils", 10); for (int i = 0; i < ex.size(); i++) { CompoundTag t = ex.getCompound(i); Exil e = new Exil(t.getUUID("h"), t.getLong("depuis")); for (int r : t.getIntArray("r")) e.regions.add(r); d.exils.put(t.getUUID("n"), e); }
        ListTag iv = tag.getList("invitationsExil", 10); for (int i = 0; i < iv.size(); i++) { CompoundTag t = iv.getCompound(i); d.invitationsExil.put(t.getUUID("n"), t.getUUID("h")); d.invitationsExilQuand.put(t.getUUID("n"), t.getLong("q")); }
        CompoundTag ap = tag.getCompound("appels");
        for (String k : ap.getAllKeys()) d.appels.put(k, ap.getLong(k));
        ListTag cap = tag.getList("capitulations", 8);
        for (int i = 0; i < cap.size(); i++) d.capitulations.add(cap.getString(i));
        d.guerreActiveAvant = tag.getBoolean("guerreActiveAvant");
        // Falls back to 15, the same as the field's initializer, because a plain getInt on a
        // missing key would give 0.
        d.testSecondes = tag.contains("testSecondes") ? tag.getInt("testSecondes") : 15;
        if (tag.hasUUID("testNation")) d.testNation = tag.getUUID("testNation");
        return d;
    }

    /**
     * A directed key, so cle(a, b) differs from cle(b, a), unlike paire.
     */
    public static String cle(UUID de, UUID a) { return de + ">" + a; }

    /** Justification de guerre. */
    public static final class Justif { public int[] etats; public long debut, fin; public boolean prete;
        /**
         * The constructor leaves prete false, and load sets it afterwards.
         */
        public Justif(int[] e, long d, long f) { etats = e; debut = d; fin = f; } }
    /** Contrat de mercenaire : salaire journalier sur une durée en jours. */
    public static final class Contrat { public UUID employeur; public double parJour; public int jours; public long debut, dernierPaiement; public boolean accepte; public long offre;
        /**
         * fin adds jours days in milliseconds to debut. The L suffix makes the product a long. For
         * example, jours = 3 gives debut + 259,200,000.
         */
        public Contrat(UUID e, double p, int j, long o) { employeur = e; parJour = p; jours = j; offre = o; } public long fin() { return debut + jours * 86_400_000L; } }
    /** Nation exilée chez un hôte, avec ses régions. */
    public static final class Exil { public UUID hote; public final Set<Integer> regions = new LinkedHashSet<>(); public long depuis;
        /**
         * regions is a LinkedHashSet, so it keeps the order in which regions were added.
         */
        public Exil(UUID h, long d) { hote = h; depuis = d; } }
    /** Cibles par clé (deux entiers). */
    public final Map<String, int[]> cibles = new HashMap<>();
    /** Justifications de guerre, par clé. */
    public final Map<String, Justif> justifs = new HashMap<>();
    /** Cessez-le-feu : id conflit → fin. */
    public final Map<Integer, Long> cessez = new HashMap<>();
    /** Propositions de cessez-le-feu : id conflit → trois valeurs. */
    public final Map<Integer, long[]> cessezProp = new HashMap<>();
    /** Contrats mercenaires, clé joueur. */
    public final Map<UUID, Contrat> contrats = new HashMap<>();
    /** Nations exilées. Clé : nation exilée. */
    public final Map<UUID, Exil> exils = new HashMap<>();
    /**
     * Neither save nor load touches this field, so it is false after every reload.
     */
    public transient boolean exilLibre;
    /** Invitations d'exil en attente : nation → hôte. */
    public final Map<UUID, UUID> invitationsExil = new HashMap<>();
    /**
     * Keyed by the same nation UUID as invitationsExil, and saved inside that map's entries rather
     * than as a list of its own.
     */
    public final Map<UUID, Long> invitationsExilQuand = new HashMap<>();
    /** Appels : clé → horodatage. */
    public final Map<String, Long> appels = new HashMap<>();
    /**
     * Saved as a boolean and read back as false when absent.
     */
    public boolean guerreActiveAvant;
}
