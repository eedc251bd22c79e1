package fr.beltavan.territoires;

import fr.beltavan.Hote;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Le démarrage : les quatre mods, leurs données (pays, carte des États) et leurs commandes. */
class PaxTerritoiresTest {

    @Test
    void demarreAvecLesQuatreModsLeursDonneesEtLeursCommandes() {
        Hote hote = new Hote();
        // The load lines are read from hote.sortie, which already holds them when the host is
        // constructed and before anything is typed.
        String s = String.join("\n", hote.sortie);
        for (String mod : new String[]{"paxterritoires", "paxguerre", "paxsbw", "paxarenaaffichage"})
            assertTrue(s.contains("[host] mod " + mod + " loaded"), s);
        assertTrue(s.contains("[host] server started, commands: 32"), s); // 27 du programme, 5 de l'hôte (/give, /fill, /gamemode, /weather, /reload)
        // jobs 43 et 136 : les pays jouables, ceux du datapack pax_countries ; /guerre statut lit la carte des États.
        s = hote.taper("connect Alice", "/nation pays", "/guerre statut");
        assertTrue(s.contains("Pays jouables :") && s.contains("(france) · libre") && s.contains("(allemagne) · libre")
                && s.contains("(belgique) · libre") && s.contains("(suisse) · libre"), s);
        assertTrue(s.contains("Aucune guerre en cours."), s);
        // This guards against all three commands at once. The contains checks above could still
        // pass if one command printed an unknown-command line or a host error.
        assertFalse(s.contains("Unknown") || s.contains("[host] error"), s);
    }
}
