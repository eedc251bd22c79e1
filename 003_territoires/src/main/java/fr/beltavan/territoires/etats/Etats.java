/*
 * Loads a grid that maps each chunk to a state id, plus the state metadata, and then answers chunk
 * and block lookups by indexing a flat array. charger reads the three data files, preferring
 * copies under the config directory and falling back to jar resources. It decodes the grid as
 * little-endian 16-bit ids, builds the id and mod-country maps, and publishes the result as the
 * shared instance that get returns. get throws until charger has run, so estCharge lets callers
 * check first. The per-state chunk lists are built on the first chunksDe call and reused after
 * that.
 */
package fr.beltavan.territoires.etats;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

/**
 * Index runtime de la carte des Etats : id d'Etat par chunk
 * (regions_chunks.bin), metadonnees des Etats (regions.json) et
 * mapping ISO -> pays_mod (iso_vers_pays.json).
 *
 * Lecture = tableau brut indexe, zero allocation par requete ; facade
 * {@link #get()} pour les consommateurs.
 */
public final class Etats {

    // Grille : chunk global -> (chunk - ORIGINE) dans [0..LARGEUR), 0 = hors.
    public static final int CHUNK_X0 = -848;
    /**
     * Grid cell (gx, gz) covers global chunk (gx + CHUNK_X0, gz + CHUNK_Z0), so with 1696 cells
     * per side X spans chunks -848 to 847 and Z spans -736 to 959.
     */
    public static final int CHUNK_Z0 = -736;
    public static final int LARGEUR = 1696;
    public static final int HAUTEUR = 1696;

    /**
     * Assigned only by charger and read by get and estCharge.
     */
    private static Etats instance;

    /**
     * Row-major by Z and read unsigned, so ids run from 0 to 65535 and 0 means no state.
     */
    private final short[] grille; // HAUTEUR*LARGEUR, (gz*LARGEUR+gx)
    private final Map<Integer, Etat> parId = new HashMap<>();
    /**
     * Holds only states whose ISO code maps to a non-null mod country.
     */
    private final Map<String, List<Etat>> parPaysMod = new HashMap<>();
    /**
     * Indexed by state id, and each entry holds that state's chunks packed with ChunkPos.asLong.
     */
    private long[][] chunksParEtat; // lazy : id -> chunks packes

    private Etats(short[] grille) {
        this.grille = grille;
    }

    /** Charge les donnees depuis configDir/paxterritoires/etats/, sinon depuis le jar. */
    public static synchronized Etats charger(Path configDir) throws IOException {
        Path dir = configDir.resolve("paxterritoires").resolve("etats");
        byte[] bin = lire(dir.resolve("regions_chunks.bin"), "regions_chunks.bin");
        byte[] json = lire(dir.resolve("regions.json"), "regions.json");
        byte[] isoJson = lire(dir.resolve("iso_vers_pays.json"), "iso_vers_pays.json");

        // The file must hold exactly one 16-bit value per cell: 1696 * 1696 * 2 = 5,752,832 bytes.
        if (bin.length != LARGEUR * HAUTEUR * 2)
            throw new IOException("regions_chunks.bin : taille " + bin.length + ", attendu " + LARGEUR * HAUTEUR * 2);
        short[] g = new short[LARGEUR * HAUTEUR];
        // Copies the bytes into the grid as little-endian shorts in one bulk read.
        ByteBuffer.wrap(bin).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(g);
        Etats e = new Etats(g);

        // iso_vers_pays.json : ISO -> pays_mod (ou null)
        Map<String, String> isoVersPays = new HashMap<>();
        JsonObject iso = JsonParser.parseString(new String(isoJson, StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> en : iso.entrySet())
            if (!en.getValue().isJsonNull()) isoVersPays.put(en.getKey(), en.getValue().getAsString());

        JsonObject racine = JsonParser.parseString(new String(json, StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement el : racine.getAsJsonArray("regions")) {
            JsonObject o = el.getAsJsonObject();
            JsonObject cap = o.getAsJsonObject("capitale");
            JsonArray bb = o.getAsJsonArray("bbox_chunks");
            List<String> res = new ArrayList<>();
            for (JsonElement r : o.getAsJsonArray("ressources")) res.add(r.getAsString());
            JsonArray vs = o.getAsJsonArray("voisins");
            int[] voisins = new int[vs.size()];
            for (int i = 0; i < voisins.length; i++) voisins[i] = vs.get(i).getAsInt();

            String isoCode = o.get("iso").getAsString();
            // bbox_chunks holds grid offsets in the order minX, minZ, maxX, maxZ, and adding the
            // origin turns them into global chunk coordinates; for example, a grid minX of 10
            // becomes chunk -838. A JSON null capital name becomes null.
            Etat etat = new Etat(o.get("id").getAsInt(), o.get("nom").getAsString(), o.get("pays").getAsString(),
                    isoCode, isoVersPays.get(isoCode), o.get("chunks").getAsInt(),
                    cap.get("x").getAsInt(), cap.get("z").getAsInt(),
                    cap.get("nom").isJsonNull() ? null : cap.get("nom").getAsString(),
                    o.get("cotiere").getAsBoolean(), o.get("montagne").getAsBoolean(),
                    o.get("terrain").getAsString(), Collections.unmodifiableList(res), voisins,
                    bb.get(0).getAsInt() + CHUNK_X0, bb.get(1).getAsInt() + CHUNK_Z0,
                    bb.get(2).getAsInt() + CHUNK_X0, bb.get(3).getAsInt() + CHUNK_Z0);
            // A repeated id replaces the earlier entry in parId, while parPaysMod keeps both
            // entries.
            e.parId.put(etat.id(), etat);
            if (etat.paysMod() != null)
                e.parPaysMod.computeIfAbsent(etat.paysMod(), k -> new ArrayList<>()).add(etat);
        }
        // Published only after every region has parsed, so a parse exception leaves any earlier
        // instance in place.
        instance = e;
        return e;
    }

    /** Fichier externe s'il existe, sinon ressource fournie par le jar. */
    private static byte[] lire(Path fichier, String ressource) throws IOException {
        // A file in the config directory takes precedence over the jar resource of the same name.
        if (Files.exists(fichier)) return Files.readAllBytes(fichier);
        try (InputStream in = Etats.class.getResourceAsStream("/assets/paxterritoires/etats/" + ressource)) {
            // getResourceAsStream returns null for an absent resource, which is turned into an
            // IOException here.
            if (in == null) throw new IOException("Fichier des Etats introuvable : " + ressource);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    public static Etats get() {
        if (instance == null) throw new IllegalStateException("Etats.charger(...) n'a pas ete appele");
        return instance;
    }

    public static boolean estCharge() {
        return instance != null;
    }

    // ---------- Lookups (cout O(1), zero allocation) ----------

    /** Id d'Etat du chunk (x, z) global, 0 si hors grille. */
    public int idDuChunk(int chunkX, int chunkZ) {
        // Converts to grid offsets; for example, chunk (0, 0) lands on cell (848, 736).
        int gx = chunkX - CHUNK_X0;
        int gz = chunkZ - CHUNK_Z0;
        if (gx < 0 || gz < 0 || gx >= LARGEUR || gz >= HAUTEUR) return 0;
        // The 0xFFFF mask reads the short as unsigned, so ids above 32767 don't come back
        // negative.
        return grille[gz * LARGEUR + gx] & 0xFFFF;
    }

    public int idDuChunk(ChunkPos c) {
        return idDuChunk(c.x, c.z);
    }

    public int idDuBloc(BlockPos p) {
        // An arithmetic shift by 4 floors, so block X -1 falls in chunk -1 rather than chunk 0.
        return idDuChunk(p.getX() >> 4, p.getZ() >> 4);
    }

    public Etat etatDuChunk(ChunkPos c) {
        // Id 0, or an id missing from regions.json, gives null.
        return parId.get(idDuChunk(c.x, c.z));
    }

    public Etat etatDuBloc(BlockPos p) {
        return parId.get(idDuBloc(p));
    }

    public Etat parId(int id) {
        return parId.get(id);
    }

    public Collection<Etat> tous() {
        // The view is read-only but reflects the map directly.
        return Collections.unmodifiableCollection(parId.values());
    }

    /** Etats rattaches a un pays du mod (vide si aucun). */
    public List<Etat> etatsDuPays(String paysMod) {
        // A country with no states gives an immutable empty list.
        return parPaysMod.getOrDefault(paysMod, List.of());
    }

    /** Chunks (packes ChunkPos.asLong) constituant un Etat — construit au 1er appel. */
    public synchronized long[] chunksDe(int id) {
        if (chunksParEtat == null) {
            int n = 0;
            // n is the largest id declared in regions.json and sets the table size.
            for (Etat e : parId.values()) n = Math.max(n, e.id());
            int[] compte = new int[n + 1];
            // The first pass counts cells per id so each array can be allocated at its exact size.
            for (short s : grille) compte[s & 0xFFFF]++;
            long[][] t = new long[n + 1][];
            for (int i = 1; i <= n; i++) t[i] = new long[compte[i]];
            int[] pos = new int[n + 1];
            for (int gz = 0; gz < HAUTEUR; gz++) {
                for (int gx = 0; gx < LARGEUR; gx++) {
                    int v = grille[gz * LARGEUR + gx] & 0xFFFF;
                    // The second pass fills the arrays in row order and converts cells back to
                    // global chunk coordinates; pos[v] is the next free slot for id v.
                    if (v != 0 && v <= n) t[v][pos[v]++] = ChunkPos.asLong(gx + CHUNK_X0, gz + CHUNK_Z0);
                }
            }
            chunksParEtat = t;
        }
        // Ids outside 1..n get a new empty array, while known ids get the cached array itself.
        return id > 0 && id < chunksParEtat.length && chunksParEtat[id] != null ? chunksParEtat[id] : new long[0];
    }

    /** Voisinage declare dans regions.json. */
    public boolean sontVoisins(int a, int b) {
        // Only a's voisins list is checked, so the answer depends on the direction in which
        // regions.json lists the pair.
        Etat e = parId.get(a);
        if (e == null) return false;
        for (int v : e.voisins()) if (v == b) return true;
        return false;
    }
}
