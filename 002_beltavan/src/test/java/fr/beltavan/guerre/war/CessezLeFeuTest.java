package fr.beltavan.guerre.war;

import fr.beltavan.Hote;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Deux nations en guerre (déclarée dans l'onglet Diplomatie, préavis levé par /guerre forcer), puis
 *  le cessez-le-feu depuis l'écran de guerre de chaque chef (le client local passe de l'une à l'autre en
 *  se reconnectant le premier) : proposé, refusé, proposé par l'autre camp et accepté ; sa durée plafonnée
 *  par le fichier du serveur, sa fin au bout des ticks d'une heure. */
class CessezLeFeuTest {

    /**
     * Alice and Carol swap the single local client by reconnecting, so every quit and connect
     * sequence here decides whose screen the presses land on.
     */
    @Test
    void proposerRefuserAccepterPuisFin() {
        // Réglages du serveur : guerre ouverte, sans justification préalable ni créneau de combat ; 1 h de cessez-le-feu au plus.
        Hote hote = new Hote("paxterritoires-server.toml", "guerreActive = true\n",
                "paxguerre-server.toml", "justificationObligatoire = false\ncreneaux = []\ncessezLeFeuHeuresMax = 1\n");
        // The claim at 0 64 0 is made before Germany exists. The PP grant funds France's actions.
        hote.taper("connect Alice", "connect Carol", "op Alice", "as Alice", "close", "/nation creer france",
                "tp 0 64 0", "/nation revendiquer", "as Carol", "/nation creer allemagne", "as Alice",
                "/nation admin pp france 200");
        // Buttons are pressed by part of their label, so renaming a Diplomacy button breaks these
        // steps.
        String s = hote.taper("/nation", "press Dipl", "press Déclarer ri", "press Déclarer la");
        assertTrue(s.contains("[chat -> Carol] [Pax] ⚔ République française déclare la guerre à République fédérale d'Allemagne !"), s);
        // job 26 : hors de tout créneau de combat, le territoire ennemi reste protégé, même en guerre.
        s = hote.taper("as Carol", "place 121 64 -120 stone", "as Alice", "/guerre forcer france allemagne", "tick 100",
                "/guerre statut", "break 121 64 -120");
        // The status must report combat closed, since the refusal rests on that.
        assertTrue(s.contains("[chat -> Alice] [Pax] Combats fermés."), s);
        assertTrue(s.contains("[host] minecraft:stone at 121, 64, -120: refused"), s);
        s = hote.taper("/guerre", "press 🏳 Proposer");
        // The file caps the proposal at 1 h.
        assertTrue(s.contains("[chat -> Carol] [Pax] 🏳 République française vous propose un cessez-le-feu de 1 h"), s); // 24 h sans plafond
        // La cheffe allemande prend le client local : elle refuse, puis propose à son tour (après la demi-seconde
        // que le serveur exige entre deux actions de guerre).
        s = hote.taper("quit Alice", "quit Carol", "connect Carol", "close", "connect Alice", "as Carol", "/guerre",
                "press Refuser", "tick 10", "press 🏳 Proposer");
        assertTrue(s.contains("[chat -> Alice] [Pax] République fédérale d'Allemagne refuse votre cessez-le-feu."), s);
        assertTrue(s.contains("[chat -> Alice] [Pax] 🏳 République fédérale d'Allemagne vous propose un cessez-le-feu de 1 h"), s);
        // Accepté sur l'écran de la cheffe française ; échu au bout d'une heure de jeu.
        s = hote.taper("quit Carol", "quit Alice", "connect Alice", "close", "connect Carol", "as Alice", "/guerre", "press Accepter");
        assertTrue(s.contains("[chat -> Carol] [Pax] 🏳 Cessez-le-feu de 1 h entre République fédérale d'Allemagne et République française"), s);
        assertTrue(s.contains("Cessez-le-feu : aucun combat entre les deux") && s.contains("fin dans 1 h 0 min."), s);
        // 66000 ticks is 3300 s, 55 min, still inside the one-hour truce.
        assertFalse(hote.taper("tick 66000").contains("Fin du cessez-le-feu")); // 55 min
        // 6100 more ticks bring the total to 3605 s, just past the hour.
        s = hote.taper("tick 6100");
        assertTrue(s.contains("[chat -> Carol] [Pax] Fin du cessez-le-feu entre République française et République fédérale d'Allemagne : les combats reprennent."), s);
    }
}
