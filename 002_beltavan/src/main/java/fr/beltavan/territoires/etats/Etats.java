/*
 * Maps chunk positions to state ids through a grid read from a little-endian binary file,
 * alongside state metadata read from JSON. charger reads each file from the config directory, or
 * from a bundled resource when the file is absent. It overwrites the static grid origin and size,
 * then builds a second grid that spreads land ids into nearby water. It indexes states by id and
 * by mod country, and publishes the result as the static instance returned by get. idDuChunk and
 * the lookups built on it use the spread grid, while idTerre and estTerre use the land-only grid.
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

public final class Etats {

	/**
	 * Row-major grid with index gz * LARGEUR + gx, read as unsigned 16-bit ids where 0 means no
	 * state. It includes territorial-water cells.
	 */
	private final short[] grille;

	/** grille sans debordement cotier */
	private final short[] terre;

	// Origine/taille de la grille : valeurs par defaut de la carte actuelle,
	// écrasées par le regions.json chargé.
	public static int CHUNK_X0 = -848;
	public static int CHUNK_Z0 = -736;
	public static int LARGEUR = 1696;
	public static int HAUTEUR = 1696;
	/**
	 * estL3 tells the maps apart only by width, so any loaded grid exactly 3012 cells wide counts
	 * as l3.
	 */
	public static final int LARGEUR_L3 = 3012;

	public static boolean estL3() {
		return LARGEUR == LARGEUR_L3;
	}

	private static Etats instance;

	private final Map<Integer, Etat> parId = new HashMap<>();

	/** Index pays du mod -> liste d'Etats (rempli par charger). */
	private final Map<String, List<Etat>> parPaysMod = new HashMap<>();

	/** Chunks (encodes en long, ChunkPos.asLong) de chaque Etat. */
	private long[][] chunksParEtat; // lazy

	/**
	 * Both arrays are indexed with the static LARGEUR and HAUTEUR, so charger must set these
	 * before constructing.
	 */
	private Etats(short[] grille) {
		this.terre = grille;
		this.grille = eauxTerritoriales(grille, EAUX_TERRITORIALES);
	}

	public static final int EAUX_TERRITORIALES = 3;

	/**
	 * Gives each water cell within radius r of land the id of the nearest land cell. Only src is
	 * read, so spreading never chains from cells it has already filled. Example with r = 3, so r2
	 * = 9: land id 12 at offset (2,2) has d = 8, and land id 5 at (3,0) has d = 9. Id 12 wins.
	 * Water farther than r from any land stays 0.
	 */
	static short[] eauxTerritoriales(short[] src, int r) {
		short[] out = src.clone();

		if (r <= 0) {
			return out;
		}

		int r2 = r * r;

		for (int gz = 0; gz < HAUTEUR; gz++) {
			for (int gx = 0; gx < LARGEUR; gx++) {
				if (src[gz * LARGEUR + gx] != 0) {
					continue; // on n'ecrit que sur l'eau
				}

				int best = 0;
				int bestD = Integer.MAX_VALUE;

				for (int dz = -r; dz <= r; dz++) {
					int z = gz + dz;
					if (z < 0 || z >= HAUTEUR) {
						continue;
					}

					for (int dx = -r; dx <= r; dx++) {
						int d = dx * dx + dz * dz;
						// Skipping d > bestD drops candidates farther than the current best, while
						// an equal distance still reaches the tie-break.
						if (d > r2 || d > bestD) {
							continue;
						}

						int x = gx + dx;
						if (x < 0 || x >= LARGEUR) {
							continue;
						}

						int v = src[z * LARGEUR + x] & 0xFFFF;
						if (v == 0) {
							continue;
						}

						// plus proche gagne ; a egalite, l'id le plus bas
						if (d < bestD || v < best) {
							best = v;
							bestD = d;
						}
					}
				}

				if (best != 0) {
					out[gz * LARGEUR + gx] = (short) best;
				}
			}
		}

		return out;
	}

	/**
	 * Counts cells that are water on the land grid but assigned an id on the spread grid, which is
	 * the number of territorial-water chunks.
	 */
	public int chunksEaux() {
		int n = 0;

		for (int i = 0; i < grille.length; i++) {
			if (terre[i] == 0 && grille[i] != 0) {
				n++;
			}
		}

		return n;
	}

	/**
	 * Same bounds rule as idDuChunk, but it reads the land grid, so sea chunks return 0 even when
	 * the spread grid assigns them.
	 */
	public int idTerre(int chunkX, int chunkZ) {
		int gx = chunkX - CHUNK_X0, gz = chunkZ - CHUNK_Z0;

		if (gx < 0 || gz < 0 || gx >= LARGEUR || gz >= HAUTEUR) {
			return 0;
		}

		return terre[gz * LARGEUR + gx] & 0xFFFF;
	}

	public boolean estTerre(int chunkX, int chunkZ) {
		int gx = chunkX - CHUNK_X0, gz = chunkZ - CHUNK_Z0;

		if (gx < 0 || gz < 0 || gx >= LARGEUR || gz >= HAUTEUR) {
			return false;
		}

		return terre[gz * LARGEUR + gx] != 0;
	}

	public static synchronized Etats charger(Path configDir) throws IOException {
		return charger(configDir, false);
	}

	/**
	 * The grid size must be set before the size check and before construction. The ISO-to-country
	 * file is always read from the "etats" folder, whichever map is chosen.
	 */
	public static synchronized Etats charger(Path configDir, boolean carteL3) throws IOException {
		Path dir = configDir.resolve("paxterritoires").resolve("etats");
		String jar = carteL3 ? "etats_l3" : "etats";

		byte[] json = lire(dir.resolve("regions.json"), jar, "regions.json");
		byte[] bin = lire(dir.resolve("regions_chunks.bin"), jar, "regions_chunks.bin");
		byte[] isoJson = lire(dir.resolve("iso_vers_pays.json"), "etats", "iso_vers_pays.json");

		JsonObject racine = JsonParser.parseString(new String(json, StandardCharsets.UTF_8)).getAsJsonObject();

		if (racine.has("grille") && racine.get("grille").isJsonObject()) {
			JsonObject gr = racine.getAsJsonObject("grille");

			CHUNK_X0 = gr.get("chunk_x0").getAsInt();
			CHUNK_Z0 = gr.get("chunk_z0").getAsInt();
			LARGEUR = gr.get("largeur").getAsInt();
			HAUTEUR = gr.get("hauteur").getAsInt();
		} else {
			// Without a "grille" object, the current map's defaults are restored, so a reload
			// after l3 does not keep the l3 size.
			CHUNK_X0 = -848;
			CHUNK_Z0 = -736;
			LARGEUR = 1696;
			HAUTEUR = 1696;
		}

		// Two bytes per cell. For the default 1696 x 1696 grid the file must hold 5,752,832 bytes.
		if (bin.length != LARGEUR * HAUTEUR * 2) {
			throw new IOException("regions_chunks.bin : taille " + bin.length
					+ ", attendu " + (LARGEUR * HAUTEUR * 2));
		}

		short[] g = new short[LARGEUR * HAUTEUR];

		ByteBuffer.wrap(bin)
				.order(ByteOrder.LITTLE_ENDIAN)
				.asShortBuffer()
				.get(g);

		Etats e = new Etats(g);

		Map<String, String> isoVersPays = new HashMap<>();
		JsonObject iso = JsonParser.parseString(new String(isoJson, StandardCharsets.UTF_8)).getAsJsonObject();

		for (Map.Entry<String, JsonElement> en : iso.entrySet()) {
			if (en.getValue().isJsonPrimitive()) {
				isoVersPays.put(en.getKey(), en.getValue().getAsString());
			}
		}

		// estL3 here reflects the LARGEUR just read. Entries under carte_l3 replace base entries
		// with the same key, and the carte_l3 object itself was skipped by the primitive check
		// above.
		if (estL3() && iso.has("carte_l3") && iso.get("carte_l3").isJsonObject()) {
			for (Map.Entry<String, JsonElement> en : iso.getAsJsonObject("carte_l3").entrySet()) {
				if (en.getValue().isJsonPrimitive()) {
					isoVersPays.put(en.getKey(), en.getValue().getAsString());
				}
			}
		}

		for (JsonElement el : racine.getAsJsonArray("regions")) {
			JsonObject o = el.getAsJsonObject();
			JsonObject cap = o.getAsJsonObject("capitale");
			JsonArray bb = o.getAsJsonArray("bbox_chunks");

			List<String> res = new ArrayList<>();

			for (JsonElement r : o.getAsJsonArray("ressources")) {
				res.add(r.getAsString());
			}

			JsonArray vs = o.getAsJsonArray("voisins");
			int[] voisins = new int[vs.size()];

			for (int i = 0; i < voisins.length; i++) {
				voisins[i] = vs.get(i).getAsInt();
			}

			// paysMod is null when the ISO code has no mapping, and such states are then left out
			// of parPaysMod. bbox_chunks are relative to the grid and are shifted by the origin
			// into world chunk coordinates.
			String isoCode = o.get("iso").getAsString();

			Etat etat = new Etat(
					o.get("id").getAsInt(),
					o.get("nom").getAsString(),
					o.get("pays").getAsString(),
					isoCode,
					isoVersPays.get(isoCode),
					o.get("chunks").getAsInt(),
					cap.get("x").getAsInt(),
					cap.get("z").getAsInt(),
					cap.get("nom").isJsonNull() ? null : cap.get("nom").getAsString(),
					o.get("cotiere").getAsBoolean(),
					// "montagne" si present, sinon deduit de "terrain"
					o.has("montagne")
							? o.get("montagne").getAsBoolean()
							: o.get("terrain").getAsString().contains("montagne"),
					o.get("terrain").getAsString(),
					Collections.unmodifiableList(res),
					voisins,
					bb.get(0).getAsInt() + CHUNK_X0,
					bb.get(1).getAsInt() + CHUNK_Z0,
					bb.get(2).getAsInt() + CHUNK_X0,
					bb.get(3).getAsInt() + CHUNK_Z0);

			e.parId.put(etat.id(), etat);

			if (etat.paysMod() != null) {
				e.parPaysMod.computeIfAbsent(etat.paysMod(), k -> new ArrayList<>()).add(etat);
			}
		}

		// The instance is replaced only after every region has parsed. If an exception is thrown,
		// get keeps returning the previous instance.
		instance = e;

		return e;
	}

	/**
	 * A file in the config directory takes precedence over the resource bundled under the given
	 * folder.
	 */
	private static byte[] lire(Path fichier, String dossierJar, String ressource) throws IOException {
		if (Files.exists(fichier)) {
			return Files.readAllBytes(fichier);
		}

		try (InputStream in = Etats.class.getResourceAsStream(
				"/assets/paxterritoires/" + dossierJar + "/" + ressource)) {
			if (in == null) {
				throw new IOException("Fichier des Etats introuvable : " + ressource);
			}

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);

			return out.toByteArray();
		}
	}

	public static Etats get() {
		if (instance == null) {
			throw new IllegalStateException("Etats.charger(...) n'a pas ete appele");
		}

		return instance;
	}

	public static boolean estCharge() {
		return instance != null;
	}

	/**
	 * Outside the grid the result is 0. Masking with 0xFFFF lets ids reach 65535 instead of
	 * turning negative.
	 */
	public int idDuChunk(int chunkX, int chunkZ) {
		int gx = chunkX - CHUNK_X0, gz = chunkZ - CHUNK_Z0;

		if (gx < 0 || gz < 0 || gx >= LARGEUR || gz >= HAUTEUR) {
			return 0;
		}

		return grille[gz * LARGEUR + gx] & 0xFFFF;
	}

	public int idDuChunk(ChunkPos c) {
		return idDuChunk(c.x, c.z);
	}

	/**
	 * Shifting right by 4 converts blocks to chunks and rounds negatives down, so block -1 falls
	 * in chunk -1.
	 */
	public int idDuBloc(BlockPos p) {
		return idDuChunk(p.getX() >> 4, p.getZ() >> 4);
	}

	/**
	 * Returns null for id 0 or for an id that has no Etat.
	 */
	public Etat etatDuChunk(ChunkPos c) {
		return parId.get(idDuChunk(c.x, c.z));
	}

	public Etat etatDuBloc(BlockPos p) {
		return parId.get(idDuBloc(p));
	}

	public Etat parId(int id) {
		return parId.get(id);
	}

	public Collection<Etat> tous() {
		return Collections.unmodifiableCollection(parId.values());
	}

	/** Liste des États d'un pays du mod. Vide {@code List.of()}
	 * si aucun État n'est attribué, jamais {@code null}. */
	public List<Etat> etatsDuPays(String paysMod) {
		return parPaysMod.getOrDefault(paysMod, List.of());
	}

	/** Chunks d'un État, via un index construit au premier appel.
	 * Id 0 ou inconnu : tableau vide. */
	public synchronized long[] chunksDe(int id) {
		// Makes one counting pass, then one fill pass, so each array is sized exactly. Grid values
		// above the largest known id are ignored. The spread grid is used, so water chunks are
		// included. The index is built once and kept.
		if (chunksParEtat == null) {
			// taille = plus grand id + 1
			int n = 0;

			for (Etat e : parId.values()) {
				n = Math.max(n, e.id());
			}

			int[] compte = new int[n + 1];

			for (short s : grille) {
				int v = s & 0xFFFF;

				if (v <= n) {
					compte[v]++;
				}
			}

			long[][] t = new long[n + 1][];

			// Slot 0 stays null, which makes id 0 return an empty array below.
			for (int i = 1; i <= n; i++) {
				t[i] = new long[compte[i]];
			}

			int[] pos = new int[n + 1];

			for (int gz = 0; gz < HAUTEUR; gz++) {
				for (int gx = 0; gx < LARGEUR; gx++) {
					int v = grille[gz * LARGEUR + gx] & 0xFFFF;

					if (v != 0 && v <= n) {
						t[v][pos[v]++] = ChunkPos.asLong(gx + CHUNK_X0, gz + CHUNK_Z0);
					}
				}
			}

			chunksParEtat = t;
		}

		return id > 0 && id < chunksParEtat.length && chunksParEtat[id] != null ? chunksParEtat[id] : new long[0];
	}

	/**
	 * Only a's neighbour list is searched, so the result is symmetric only if the data is.
	 */
	public boolean sontVoisins(int a, int b) {
		Etat e = parId.get(a);

		if (e == null) {
			return false;
		}

		for (int v : e.voisins()) {
			if (v == b) {
				return true;
			}
		}

		return false;
	}
}
