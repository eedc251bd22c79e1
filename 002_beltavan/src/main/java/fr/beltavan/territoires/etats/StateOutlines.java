/*
 * Builds block-coordinate outlines of one state from the chunk-id grid. Each of the state's chunks
 * that borders another id emits directed unit edges, and these edges are chained into closed
 * rings. Collinear points are dropped, and rings are split by signed area into outer contours and
 * holes, with each hole attached to an outer contour. Results are cached per state id, and the
 * cache is emptied whenever `of` receives a different `Etats` instance.
 */
package fr.beltavan.territoires.etats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StateOutlines {

	private StateOutlines() {
	}

	/** Une piece = un contour exterieur + ses trous (anneaux en blocs). */
	public record Piece(int[] outer, List<int[]> holes) {
	}

	private static final Map<Integer, List<Piece>> CACHE = new HashMap<>();

	/** Carte dont viennent les contours du cache. */
	private static Etats source;

	/** Contours (en coordonnees de blocs, x,z) d'un etat — calcules une fois par carte chargee. */
	public static synchronized List<Piece> of(Etats g, int stateId) {
		// This is an identity comparison, so passing a new map object clears every cached state,
		// even when its contents are equal.
		if (g != source) {
			CACHE.clear();
			source = g;
		}

		return CACHE.computeIfAbsent(stateId, id -> compute(g, id));
	}

	private static long key(int x, int z) {
		// x fills the high 32 bits and z the low 32 bits, so a negative z survives. For x=1 and
		// z=-1 the key is 0x1FFFFFFFF, and `(int)(k>>32)` and `(int)k` give back 1 and -1.
		return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
	}

	static List<Piece> compute(Etats g, int id) {
		Etat e = g.parId(id);

		if (e == null) {
			return List.of();
		}

		// Marge autour de la bbox de l'etat.
		final int m = 4;

		int x0 = e.minChunkX() - m, z0 = e.minChunkZ() - m;

		int x1 = e.maxChunkX() + m, z1 = e.maxChunkZ() + m;

		// sommet (x,z) -> segments sortants du contour (graphe oriente)
		Map<Long, List<long[]>> out = new HashMap<>();

		int edges = 0;

		for (int x = x0; x <= x1; x++) {
			for (int z = z0; z <= z1; z++) {
				if (g.idDuChunk(x, z) != id) {
					continue;
				}

				// The edges run top, right, bottom, left, which gives clockwise rings in
				// x-right/z-down space. For a lone chunk at 0,0 the ring is
				// (0,0),(1,0),(1,1),(0,1), which has area +1.
				if (g.idDuChunk(x, z - 1) != id) {
					add(out, x, z, x + 1, z);
					edges++;
				}

				if (g.idDuChunk(x + 1, z) != id) {
					add(out, x + 1, z, x + 1, z + 1);
					edges++;
				}

				if (g.idDuChunk(x, z + 1) != id) {
					add(out, x + 1, z + 1, x, z + 1);
					edges++;
				}

				if (g.idDuChunk(x - 1, z) != id) {
					add(out, x, z + 1, x, z);
					edges++;
				}
			}
		}

		List<int[]> rings = new ArrayList<>();

		while (!out.isEmpty()) {
			long start = out.keySet().iterator().next();

			List<Integer> pts = new ArrayList<>();

			long cur = start;

			int px = (int) (start >> 32), pz = (int) start, dx = 0, dz = 0;

			// The guard stops the walk after at most edges+4 steps, even if it never returns to
			// start.
			int guard = edges + 4;

			do {
				List<long[]> nx = out.get(cur);

				if (nx == null || nx.isEmpty()) {
					break;
				}

				// sommet partage : droite d'abord, puis tout droit, puis gauche
				long[] pick = nx.get(0);
				// `turn` is the cross product of the previous step and the candidate step. Ties
				// keep the earlier candidate. On the first step dx and dz are 0, so every score is
				// 1 and index 0 wins.
				if (nx.size() > 1) {
					int best = Integer.MIN_VALUE;

					for (long[] c : nx) {
						int cdx = (int) (c[0] - px), cdz = (int) (c[1] - pz);

						int turn = dx * cdz - dz * cdx;

						int score = turn > 0 ? 2 : turn == 0 ? 1 : 0;

						if (score > best) {
							best = score;
							pick = c;
						}
					}
				}

				// Each edge is consumed once, and a vertex is dropped once it has no edges left,
				// so the outer while ends after every edge is used.
				nx.remove(pick);

				if (nx.isEmpty()) {
					out.remove(cur);
				}

				pts.add(px);
				pts.add(pz);

				dx = (int) (pick[0] - px);
				dz = (int) (pick[1] - pz);
				px = (int) pick[0];
				pz = (int) pick[1];

				cur = key(px, pz);
			} while (cur != start && --guard > 0);

			int[] ring = simplify(pts);

			// Six ints means at least three vertices.
			if (ring.length >= 6) {
				rings.add(ring);
			}
		}

		// contours exterieurs (aire signee > 0) ; trous ranges dans la piece
		// dont la cellule-test (extremite du trou, decalee) est en interieur
		List<int[]> outers = new ArrayList<>(), holes = new ArrayList<>();

		// Outer contours have positive area. Hole rings run the opposite way and so come out
		// negative.
		for (int[] r : rings) {
			(area(r) > 0 ? outers : holes).add(r);
		}

		List<Piece> pieces = new ArrayList<>();

		for (int[] o : outers) {
			pieces.add(new Piece(toBlocks(o), new ArrayList<>()));
		}

		for (int[] h : holes) {
			for (int i = 0; i < outers.size(); i++) {
				// The hole's first vertex, shifted half a chunk diagonally each way, is tested
				// against the outer contours. The first outer contour that contains it takes the
				// hole, and a hole that matches none is dropped.
				if (inside(outers.get(i), h[0] + 0.5, h[1] + 0.5) || inside(outers.get(i), h[0] - 0.5, h[1] - 0.5)) {
					pieces.get(i).holes().add(toBlocks(h));
					break;
				}
			}
		}

		return pieces;
	}

	private static void add(Map<Long, List<long[]>> out, int ax, int az, int bx, int bz) {
		out.computeIfAbsent(key(ax, az), k -> new ArrayList<>(2))
				.add(new long[] { bx, bz });
	}

	/** Supprime les points colineaires (les virages a 90 deg sont conserves). */
	private static int[] simplify(List<Integer> p) {
		int n = p.size() / 2;

		List<Integer> r = new ArrayList<>();

		for (int i = 0; i < n; i++) {
			int ax = p.get(((i - 1 + n) % n) * 2), az = p.get(((i - 1 + n) % n) * 2 + 1);

			int bx = p.get(i * 2), bz = p.get(i * 2 + 1);

			int cx = p.get(((i + 1) % n) * 2), cz = p.get(((i + 1) % n) * 2 + 1);

			// The cross product is zero on a straight run, so (0,0),(1,0),(2,0) drops (1,0).
			if ((bx - ax) * (cz - bz) - (bz - az) * (cx - bx) != 0) {
				r.add(bx);
				r.add(bz);
			}
		}

		int[] a = new int[r.size()];

		for (int i = 0; i < a.length; i++) {
			a[i] = r.get(i);
		}

		return a;
	}

	static double area(int[] r) {
		double s = 0;

		int n = r.length / 2;

		for (int i = 0; i < n; i++) {
			int j = (i + 1) % n;

			// This is the shoelace formula. Doubles avoid int overflow on the products.
			s += (double) r[i * 2] * r[j * 2 + 1] - (double) r[j * 2] * r[i * 2 + 1];
		}

		return s / 2;
	}

	static boolean inside(int[] r, double x, double z) {
		boolean in = false;

		int n = r.length / 2;

		for (int i = 0, j = n - 1; i < n; j = i++) {
			double xi = r[i * 2], zi = r[i * 2 + 1], xj = r[j * 2], zj = r[j * 2 + 1];

			// This is an even-odd ray cast. The division only runs when zi and zj differ, so it
			// never divides by zero.
			if (((zi > z) != (zj > z)) && (x < (xj - xi) * (z - zi) / (zj - zi) + xi)) {
				in = !in;
			}
		}

		return in;
	}

	private static int[] toBlocks(int[] r) {
		int[] b = new int[r.length];

		for (int i = 0; i < r.length; i++) {
			// Chunk corners become block corners: one chunk is 16 blocks.
			b[i] = r[i] * 16;
		}

		return b;
	}
}
