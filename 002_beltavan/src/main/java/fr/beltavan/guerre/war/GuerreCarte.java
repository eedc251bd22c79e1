package fr.beltavan.guerre.war;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import fr.beltavan.guerre.GConfig;
import fr.beltavan.guerre.network.GuerreNet;
import fr.beltavan.territoires.etats.Etat;
import fr.beltavan.territoires.etats.Etats;
import fr.beltavan.territoires.nation.Diplomacy;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.nation.Rank;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Payload JSON de la carte de guerre envoyé au client : bits par état,
 * ennemis, revendications et justifications adverses.
 */
public final class GuerreCarte {
	private GuerreCarte() {}

	public static final int MON_BUT = 1;
	public static final int BUT_ENNEMI = 2;
	public static final int FRONT = 4, DEBARQUEMENT = 8, HORS_FRONT = 16;
	public static final int OCCUPE_PAR_MOI = 32, OCCUPE_PAR_ENNEMI = 64, ENNEMI = 128;
	/** Capture en cours menée par moi. */
	public static final int CAPTURE_PAR_MOI = 256;
	/** Ma cible unique chez l'ennemi. */
	public static final int CIBLE = 512;
	/** Cible de l'ennemi sur une de mes provinces. */
	public static final int CIBLE_ENNEMIE = 1024;
	/** État ajoutable à mes buts de guerre. */
	public static final int BUT_POSSIBLE = 2048;
	/** Revendicable sur un rival (visible du ministre). */
	public static final int REVENDICABLE = 4096;
	/** Couvert par ma justification contre un rival. */
	public static final int JUSTIFIE = 8192;
	/** Visé par la justification d'une autre nation contre la mienne. */
	public static final int CONTRE_MOI = 16384;

	/** Dernier payload envoyé, par joueur – rien ne repart si rien n'a bougé. */
	private static final Map<UUID, String> ENVOYES = new HashMap<>();

	/**
	 * Builds the map payload for one player. It is sent with "actif" false when the player is
	 * neither fighting nor involved in a claim.
	 */
	static JsonObject json(ServerPlayer sp) {
		NationData d = GuerreService.nations();
		Diplomacy dip = d.diplomacy();
		GuerreData g = GuerreService.data();
		Nation moi = Mercenaires.combattant(d, sp.getUUID());
		// ma propre nation, hors contrat de mercenaire
		Nation propre = d.ofPlayer(sp.getUUID());

		JsonObject o = new JsonObject();
		if (moi == null) { o.addProperty("actif", false); return o; }
		boolean enGuerre = !dip.enemies(moi.id).isEmpty();
		long now = System.currentTimeMillis();
		boolean negocie = moi.atLeast(sp.getUUID(), Rank.MINISTRE);
		o.addProperty("guerre", enGuerre);
		o.addProperty("ministre", negocie);
		o.addProperty("butsMax", GConfig.get(GConfig.BUTS_MAX));
		o.addProperty("butPP", GConfig.get(GConfig.BUT_PP));

		// The LinkedHashMap keeps enemy states in the order they were first added, so the output
		// array follows that order. Index -1 means no enemy or no rival; -1 in slot 3 means no
		// capture.
		Map<Integer, int[]> etats = new LinkedHashMap<>(); // id → [flags, idx ennemi, valeur, progression capture, idx rival]
		JsonArray ennemis = new JsonArray();
		int idx = 0;
		for (UUID eid : dip.enemies(moi.id)) {
			Nation en = d.byId(eid);
			if (en == null) continue;
			Diplomacy.War w = dip.war(moi.id, en.id);
			GuerreData.Buts mb = g.buts.get(GuerreData.cle(moi.id, en.id));
			GuerreData.Buts eb = g.buts.get(GuerreData.cle(en.id, moi.id));

			JsonObject e = new JsonObject();
			e.addProperty("id", en.id.toString());
			e.addProperty("nom", en.shortName());
			e.addProperty("effective", w != null && now >= w.startsAt());
			// mes buts restent modifiables tant qu'ils ne sont pas annoncés et avant la limite
			boolean modif = negocie && mb != null && w != null && !mb.annonce
				&& now < Regles.limiteButs(w);
			e.addProperty("modifiable", modif);
			// cible unique : modifiable tant qu'elle n'est pas figée
			boolean unique = GConfig.get(GConfig.CIBLE_UNIQUE);
			// 0 when the single-target rule is off.
			int maCible = unique ? Regles.cible(moi.id, en.id) : 0;
			int saCible = unique ? Regles.cible(en.id, moi.id) : 0;
			e.addProperty("cibleUnique", unique);
			e.addProperty("peutCibler", unique && negocie
				&& (maCible == 0 || !Regles.cibleFigee(moi.id, en.id)));
			e.addProperty("cible", maCible);
			if (mb != null && w != null) {
				// décompte en minutes entières, arrondi au supérieur
				long min = Math.max(1, (Regles.limiteButs(w) - now + 59_999) / 60_000);
				e.addProperty("dans", min);
				JsonArray ids = new JsonArray();
				int valeur = mb.etats.length;
				for (int st : mb.etats) ids.add(st);
				e.add("buts", ids);
				e.addProperty("valeur", valeur);
				e.addProperty("annonce", mb.annonce);
			}
			ennemis.add(e);

			// bits des provinces ennemies
			for (int st : en.states) {
				int f = ENNEMI;
				// déjà occupée par moi ? plus de frontière à pousser
				UUID occ = g.occupations.get(st);
				if (moi.id.equals(occ)) f |= OCCUPE_PAR_MOI;
				else {
					int frontier = Regles.front(d, st, en, GuerreService.tenant(d, st), moi.id);
					// Front code 1 means a land front, 2 a landing, and anything else counts as
					// off the front.
					f |= frontier == 1 ? FRONT : frontier == 2 ? DEBARQUEMENT : HORS_FRONT;
				}
				if (mb != null && mb.contient(st)) f |= MON_BUT;
				if (st == maCible) f |= CIBLE;
				if (modif && Regles.butPossible(moi, st)) f |= BUT_POSSIBLE;
				// Slot 1 is this enemy's position in the enemies array. The value is truncated to
				// int.
				etats.put(st, new int[]{f, idx, (int) Regles.valeur(en, st), -1, -1});
			}
			// MES provinces : occupées par lui / son but / sa cible sur moi
			for (int st : moi.states) {
				int f = 0;
				if (en.id.equals(g.occupations.get(st))) f |= OCCUPE_PAR_ENNEMI;
				if (eb != null && eb.annonce && eb.contient(st)) f |= BUT_ENNEMI;
				if (st == saCible) f |= CIBLE_ENNEMIE;
				final int fFin = f;
				final int[] cur = etats.computeIfAbsent(st, k -> new int[]{0, -1, 0, -1, -1});
				cur[0] |= fFin;
				// The enemy index is set only when this enemy affects the province. With several
				// enemies, the last matching one wins.
				if ((fFin & (BUT_ENNEMI | CIBLE_ENNEMIE | OCCUPE_PAR_ENNEMI)) != 0) cur[1] = idx;
			}
			idx++;
		}
		// revendications de ma propre nation : seul le ministre voit les cibles possibles
		JsonArray rivaux = propre == null ? new JsonArray()
			: revendications(d, dip, g, propre, propre.atLeast(sp.getUUID(), Rank.MINISTRE),
				now, etats);

		// justifications d'autres nations contre la mienne, hors guerre déclarée
		JsonArray contre = new JsonArray();
		int ci = 0;
		for (var je : g.justifs.entrySet()) {
			String k = je.getKey();
			int sep = k.indexOf('>');
			// Keys have the form "attacker>target". Only keys aimed at my own nation are kept, and
			// a malformed UUID in the key is skipped.
			if (sep < 0 || propre == null || !k.substring(sep + 1).equals(propre.id.toString())) continue;
			Nation par;
			try {
				par = d.byId(UUID.fromString(k.substring(0, sep)));
			} catch (IllegalArgumentException ex) { continue; }
			if (par == null || dip.war(par.id, propre.id) != null) continue; // déjà en guerre
			GuerreData.Justif j = je.getValue();
			JsonObject c = new JsonObject();
			c.addProperty("nom", par.shortName());
			c.addProperty("prete", j.prete);
			c.addProperty("dans", Math.max(1, (j.fin - now + 59_999) / 60_000));
			c.addProperty("nb", j.etats.length);
			contre.add(c);
			for (int st : j.etats) {
				final int[] cur = etats.computeIfAbsent(st, x -> new int[]{0, -1, 0, -1, -1});
				cur[0] |= CONTRE_MOI;
				// Slot 4 is shared with rival claims. Justifications are processed after
				// revendications, so their index replaces a rival index on the same state.
				cur[4] = ci;
			}
			ci++;
		}
		boolean actif = enGuerre || !rivaux.isEmpty() || !contre.isEmpty();
		o.addProperty("actif", actif);
		// When inactive, the payload carries only the flags set so far and no state list.
		if (!actif) return o;
		o.add("rivaux", rivaux);
		o.add("contreMoi", contre);

		// progression des captures en cours, en pourcentage
		for (var c : g.captures.entrySet()) {
			final int[] cur = etats.get(c.getKey());
			if (cur == null) continue;
			// The progress fraction becomes a floored percentage, so 0.457 gives 45. Captures on
			// states not already in the map are ignored.
			cur[3] = (int) Math.floor(c.getValue().progres * 100);
			if (moi.id.equals(c.getValue().nation)) cur[0] |= CAPTURE_PAR_MOI;
		}
		JsonArray arr = new JsonArray();
		Etats.get(); // s'assure que les états sont chargés
		for (var en : etats.entrySet()) {
			int[] v = en.getValue();
			// centroïde envoyé seulement pour les états ennemis, occupés, ciblés ou en capture
			int[] p = (en.getValue()[0] & (ENNEMI | OCCUPE_PAR_ENNEMI | CAPTURE_PAR_MOI | CIBLE_ENNEMIE)) != 0
					|| en.getValue()[3] >= 0
				? GuerreService.point(en.getKey()) : new int[]{0, 0};
			JsonArray a = new JsonArray();
			a.add(en.getKey());
			a.add(v[0]);
			a.add(v[1]);
			a.add(v[2]);
			a.add(v[3]);
			a.add(p[0]);
			a.add(p[1]);
			a.add(v[4]); // index du rival ou de la justification (-1 sinon)
			arr.add(a);
		}
		o.add("etats", arr);
		o.add("ennemis", ennemis);
		return o;
	}

	/** Envoi forcé de la carte au joueur. */
	public static void envoyer(ServerPlayer sp) {
		envoyer(sp, true);
	}

	/** {@code force} : envoie même si rien n'a changé depuis le dernier envoi. */
	static void envoyer(ServerPlayer sp, boolean force) {
		// client sans le canal carte : rien à envoyer
		if (!GuerreNet.carte(sp)) return;
		// sans guerre : on ne RÉENVOIE que pour dire «c'est fini» (panneau à effacer)
		JsonObject o = json(sp);
		String s = GuerreVue.GSON.toJson(o);
		// An inactive payload goes out only if an active one was cached for this player, so the
		// client can clear its panel; after that the cache entry is dropped and later inactive
		// payloads are skipped unless forced.
		if (!o.get("actif").getAsBoolean() && !ENVOYES.containsKey(sp.getUUID()) && !force) return;
		if (!force && s.equals(ENVOYES.get(sp.getUUID()))) return;
		// Only active payloads are cached. Removing the entry on an inactive send is what stops a
		// second "finished" message.
		if (o.get("actif").getAsBoolean()) ENVOYES.put(sp.getUUID(), s);
		else ENVOYES.remove(sp.getUUID());
		GuerreNet.envoyerCarte(sp, s);
	}

	/**
	 * Sends unforced to every online player, so only changed payloads go out.
	 */
	static void tous() {
		for (ServerPlayer sp : GuerreService.server.getPlayerList().getPlayers()) {
			envoyer(sp, false);
		}
	}

	/** Un joueur part : son dernier payload est oublié. */
	static void oublier(UUID joueur) {
		ENVOYES.remove(joueur);
	}

	/** Vide le cache des payloads envoyés. */
	static void vider() {
		ENVOYES.clear();
	}

	static JsonArray revendications(NationData d, Diplomacy dip, GuerreData g,
			Nation moi, boolean ministre, long now, Map<Integer, int[]> etats) {
		JsonArray out = new JsonArray();
		// No claims are possible when war goals are disabled or when my nation is a vassal.
		if (GConfig.get(GConfig.BUTS_MAX) <= 0) return out;
		if (dip.vassals().overlord(moi.id) != null) return out;
		Etats et = Etats.get();
		boolean cote = false;
		Set<Integer> voisins = new HashSet<>();
		for (int x : moi.states) {
			Etat m = et.parId(x);
			if (m != null) { cote |= m.cotiere(); for (int v : m.voisins()) voisins.add(v); }
		}
		int ri = 0;
		for (Nation n : d.all()) {
			if (n.id.equals(moi.id) || n.states.isEmpty()) continue;
			// pas de revendication sur une nation déjà en guerre avec moi
			if (dip.war(moi.id, n.id) != null) continue;
			if (dip.vassals().linked(moi.id, n.id)) continue;
			// ni sur un vassal
			if (dip.vassals().overlord(n.id) != null) continue;
			GuerreData.Justif j = g.justifs.get(GuerreData.cle(moi.id, n.id));
			List<Integer> possibles = new ArrayList<>();
			// états frontaliers, ou côtiers si j'ai une côte : calculés pour le
			// ministre ou si une justification existe
			if (ministre || j != null) for (int st : n.states) {
				Etat e = et.parId(st);
				if (e != null && (voisins.contains(st) || (cote && e.cotiere()))) possibles.add(st);
			}
			if (possibles.isEmpty() && j == null) continue;
			JsonObject r = new JsonObject();
			r.addProperty("id", n.id.toString());
			r.addProperty("nom", n.shortName());
			// Duration is in minutes: 2 for a test nation, otherwise the configured hours × 60.
			r.addProperty("duree", GuerreService.estTest(n) ? 2
				: GConfig.get(GConfig.JUSTIFICATION_HEURES) * 60); // minutes
			if (j != null) {
				JsonArray ids = new JsonArray();
				for (int st : j.etats) ids.add(st);
				r.add("justif", ids);
				r.addProperty("prete", j.prete);
				// A ready justification stays valid for the configured number of days after its
				// end. For example, 3 days adds 259 200 000 ms.
				long cible = j.prete ? j.fin + GConfig.get(GConfig.JUSTIFICATION_VALIDITE_JOURS) * 86_400_000L
					: j.fin;
				r.addProperty("dans", Math.max(1, (cible - now + 59_999) / 60_000));
			}
			out.add(r);
			// marquage des états revendicables, pour le ministre seulement
			if (ministre) for (int st : possibles) {
				final int[] cur = etats.computeIfAbsent(st, k -> new int[]{0, -1, 0, -1, -1});
				cur[0] |= REVENDICABLE;
				// Justified states are marked after the possible ones, so the same rival index
				// ends up in slot 4 either way.
				cur[4] = ri;
			}
			if (j != null) for (int st : j.etats) {
				final int[] cur = etats.computeIfAbsent(st, k -> new int[]{0, -1, 0, -1, -1});
				cur[0] |= JUSTIFIE;
				cur[4] = ri;
			}
			ri++;
		}
		return out;
	}
}
