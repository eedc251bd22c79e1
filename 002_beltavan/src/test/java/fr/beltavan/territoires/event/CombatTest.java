package fr.beltavan.territoires.event;

import fr.beltavan.Hote;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Les règles de Territoires sur les combats de la guerre contre l'ennemi du banc d'essai (/guerre test),
 *  dont Bob est citoyen : le mode combat après un coup, le rapport de force et le raid. */
class CombatTest {

    @Test
    void modeCombatPuisRapportDeForceEtRaid() {
        // A slot covering the whole day lets combat happen whatever the clock says.
        Hote hote = new Hote("paxterritoires-server.toml", "guerreActive = true\n",
                "paxguerre-server.toml", "creneaux = [\"tous 00:00-23:59\"]\n");
        hote.taper("connect Alice", "op Alice", "close", "connect Bob", "as Alice", "/nation creer france", "/guerre test 3",
                "tick 100", "/nation admin ajouter Bob allemagne");
        // job 99 : un coup échangé entre ennemis, et plus de construction pendant 30 s (à Paris, chez Alice).
        String s = hote.taper("as Bob", "hit Alice 2", "as Alice", "tp -100 64 40", "place -98 64 38 stone");
        assertTrue(s.contains("[action bar -> Alice] ⚔ Mode combat : pas de construction pendant 30 s"), s);
        assertTrue(s.contains("[action bar -> Bob] ⚔ Mode combat : pas de construction pendant 30 s"), s);
        assertTrue(s.contains("[action bar -> Alice] ⚔ Mode combat : construction impossible encore 30 s"), s);
        assertTrue(s.contains("[host] stone at -98, 64, 38: refused"), s);
        // 620 ticks is 31 s at 20 ticks per second, just past the 30 s lock.
        assertTrue(hote.taper("tick 620", "place -98 64 38 stone").contains("[host] Alice places minecraft:stone at -98, 64, 38"));

        // job 100 : sans défenseur connecté, 1 attaquant contre 0 dépasse 2 contre 1 : la prise est suspendue.
        s = hote.taper("quit Bob", "as Alice", "/guerre test aller 1", "/nation", "press Carte", "press Ma position",
                "press ⚔ Attaquer", "close", "tick 200");
        assertTrue(s.contains("[action bar -> Alice] ⚖ Rapport de force : 1 attaquants contre 0 défenseur(s) de Allemagne"
                + " (2 contre 1 au plus) : combats suspendus"), s);
        assertFalse(s.contains("Prise de Champagne"), s);
        // Bob revient : 1 contre 1, le raid s'ouvre ; il repart, le raid compte son pic de défenseurs.
        s = hote.taper("connect Bob", "as Alice", "tick 100");
        assertTrue(s.contains("[chat -> Bob] ⚔ Raid de France sur Allemagne : se déconnecter n'arrête plus les combats"), s);
        assertTrue(s.contains("[boss bar -> Alice] Prise de Champagne par France : 6 %"), s);
        // The raid keeps its peak of one defender, so Bob leaving no longer suspends the capture.
        s = hote.taper("quit Bob", "as Alice", "tick 100");
        assertTrue(s.contains("[boss bar -> Alice] Prise de Champagne par France : 40 %"), s);
        assertFalse(s.contains("Rapport de force"), s);
        // Dix minutes sans combat finissent le raid : de retour au point, la prise est de nouveau suspendue.
        s = hote.taper("tp -100 64 40", "tick 12100", "/guerre test aller 1", "tick 200");
        assertTrue(s.contains("⚖ Rapport de force : 1 attaquants contre 0 défenseur(s)"), s);
    }
}
