/*
 * Translates state ids between the current map and the "l3" map, so that an id recorded on one map
 * resolves on whichever map Etats has loaded. Both lookup tables are read from a bundled JSON
 * resource on the first conversion and kept in static fields. carteChargee reports "actuelle"
 * until Etats is loaded.
 */
package fr.beltavan.territoires.etats;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.beltavan.territoires.PaxTerritoires;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Conversion des identifiants de Etats entre la carte chargee et l'autre. */
public final class ChangementCarte {

	public static final String ACTUELLE = "actuelle";
	public static final String L3 = "l3";

	private static Map<Integer, Integer> versL3;
	private static Map<Integer, Integer> versActuelle;

	private ChangementCarte() {
	}

	public static String carteChargee() {
		return Etats.estCharge() && Etats.estL3() ? L3 : ACTUELLE;
	}

	/** Convertit un id d'Etat exprime sur la carte {@code depuis} vers la carte chargee. */
	public static synchronized int convertir(int etatId, String depuis) {
		// Only versL3 is checked, but charger assigns both maps before reading anything. A missing
		// or unreadable resource therefore leaves both maps empty, and every cross-map conversion
		// then returns 0.
		if (versL3 == null) {
			charger();
		}

		String carteChargee = carteChargee();

		if (depuis.equals(carteChargee)) {
			return etatId;
		}

		// If the source is l3, the loaded map is the current one, so the l3-to-current table
		// applies. Any other source uses the current-to-l3 table. An id absent from the table
		// yields 0.
		var map = L3.equals(depuis) ? versActuelle : versL3;

		return map.getOrDefault(etatId, 0);
	}

	private static void charger() {
		versL3 = new HashMap<>();
		versActuelle = new HashMap<>();

		try (InputStream in = ChangementCarte.class
				.getResourceAsStream("/assets/paxterritoires/etats_l3/correspondance.json")) {
			if (in == null) {
				return;
			}

			JsonObject o = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
					.getAsJsonObject();

			o.getAsJsonObject("actuelle_vers_l3")
					.entrySet()
					.forEach(e -> versL3.put(Integer.parseInt(e.getKey()), e.getValue().getAsInt()));

			o.getAsJsonObject("l3_vers_actuelle")
					.entrySet()
					.forEach(e -> versActuelle.put(Integer.parseInt(e.getKey()), e.getValue().getAsInt()));
		} catch (Exception e) {
			PaxTerritoires.LOGGER.error("Correspondance des cartes illisible", e);
		}
	}
}
