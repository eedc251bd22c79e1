/*
 * Drives the client arena displays through a Hote. Each test types launcher lines that feed server
 * payloads, then checks the printed screen or HUD text, and in one case the recorded draw calls.
 * The host started in demarrer, with Alice connected, is shared by every test in the class, so
 * each test sends the payloads it needs.
 */
package beltavan.arenaaffichage;

import fr.beltavan.Hote;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Les payloads du serveur d'arène, envoyés par le mot « arena » du lanceur : encodés, décodés,
 *  traités côté client, puis le texte dessiné. */
class ArenaAffichageTest {

    static Hote hote;

    @BeforeAll
    static void demarrer() {
        hote = new Hote();
        hote.taper("connect Alice");
    }

    // job 1
    @Test
    void classementDansLOrdreDuServeurAvecLaLigneDuJoueur() {
        // The number after "classement" acts as the player's zero-based row: 1 picks Alice, the
        // second entry, hence "You: 2 of 3"; -1 later gives not ranked.
        String s = hote.taper("arena classement 1 Bob:10:4:22 Alice:8:2:15 Carla:5:1:7");
        assertTrue(s.contains("[screen] Classement"), s);
        int bob = s.indexOf("1  Bob  10  4  22"), alice = s.indexOf("2  Alice  8  2  15"), carla = s.indexOf("3  Carla  5  1  7");
        assertTrue(bob > 0 && bob < alice && alice < carla, s);
        assertTrue(s.contains("You: 2 of 3"), s);
        // Reads the text and fill lists of the client's last render, finds the y of Alice's row,
        // and expects a fill of the tested colour that spans it.
        Object g = hote.appeler(hote.appeler(null, "net.minecraft.client.Minecraft", "getInstance"), null, "renderScreen");
        float yAlice = 0;
        for (Object t : (List<?>) hote.appeler(g, null, "texts"))
            if (hote.appeler(t, null, "text").equals("Alice")) yAlice = (float) hote.appeler(t, null, "y");
        boolean marquee = false;
        for (Object f : (List<?>) hote.appeler(g, null, "fills"))
            marquee |= (int) hote.appeler(f, null, "color") == 0x502A6E8A
                    && (float) hote.appeler(f, null, "y0") < yAlice && (float) hote.appeler(f, null, "y1") > yAlice;
        assertTrue(marquee);
    }

    @Test
    void classementLongDefileEtClassementVide() {
        StringBuilder l = new StringBuilder("arena classement -1");
        for (int i = 1; i <= 14; i++) l.append(" J").append(i).append(":1:0:0");
        String s = hote.taper(l.toString());
        assertTrue(s.contains("10  J10") && !s.contains("11  J11"), s);
        // With 14 entries only rows 1 to 10 fit; one scroll step moves the view to rows 4 through
        // 13.
        s = hote.taper("scroll -1");
        assertTrue(s.contains("4  J4") && s.contains("13  J13") && !s.contains("3  J3"), s);
        assertTrue(s.contains("You: not ranked yet"), s);

        s = hote.taper("arena classement -1");
        assertTrue(s.contains("[screen] Classement") && s.contains("No games played yet."), s);
    }

    // jobs 2 et 3
    @Test
    void departPuisVictoireEfface() {
        String s = hote.taper("arena depart 5 10 12", "hud");
        assertTrue(s.contains("STARTING IN") && s.contains("05"), s);
        s = hote.taper("arena depart 0 10 12", "hud");
        assertTrue(s.contains("LET THE GAMES BEGIN") && s.contains("12 tributes"), s);

        // A victory sent after a countdown replaces it: the HUD shows the winner, kills and
        // tributes, and no longer the countdown.
        s = hote.taper("arena depart 5 10 12", "arena victoire Bob 7 12", "hud");
        assertTrue(s.contains("WINNER") && s.contains("Bob") && s.contains("7 kills  ·  12 tributes"), s);
        assertFalse(s.contains("STARTING IN"), s);
    }

    @Test
    void victoireDiscreteEnUneBande() {
        String s = hote.taper("arena victoire Carla 1 8 discret", "hud");
        assertTrue(s.contains("★ Carla wins the Tribute Island  ·  1 kills"), s);
        assertFalse(s.contains("WINNER"), s);
    }
}
