package fr.beltavan.territoires.event;

import fr.beltavan.Hote;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Les canaux de chat : ce qu'un joueur tape va au canal choisi ; l'espion admin lit la nation. */
class NationChatTest {

    // job 127
    @Test
    void canaux() {
        Hote hote = new Hote();
        hote.taper("connect Alice", "close", "connect Bob", "connect Carol", "as Bob", "/nation creer france",
                "/nation inviter Carol", "as Carol", "/nation rejoindre france");
        // Alice has no nation, so her switch is refused and her "Bonjour" stays global, reaching
        // Bob and Carol.
        String s = hote.taper("/chat nation", "as Alice", "/chat nation", "type Bonjour", "as Carol", "type Réunion ce soir");
        assertTrue(s.contains("[chat -> Alice] [Pax] Il faut une nation pour ce canal."), s);
        assertTrue(s.contains("[chat -> Bob] <Alice> Bonjour") && s.contains("[chat -> Carol] <Alice> Bonjour"), s);
        assertTrue(s.contains("[chat -> Bob] [Nation] [France] Carol : Réunion ce soir"), s);
        // A nation-channel message must never reach a player outside that nation.
        assertFalse(s.contains("[chat -> Alice] [Nation]"), s);
        s = hote.taper("op Alice", "as Alice", "/chat espion", "as Carol", "/ca Alliés ?", "/chat global", "type Salut");
        assertTrue(s.contains("[chat -> Alice] [Espion · France] [Alliés] [France] Carol : Alliés ?"), s);
        assertTrue(s.contains("[chat -> Carol] (Aucun allié en ligne : seule votre nation a reçu le message.)"), s);
        // In the global channel the nation tag comes before the sender's name.
        assertTrue(s.contains("[chat -> Alice] <[France] Carol> Salut"), s);
        // Un seul message dans un autre canal (/cg) ne fait pas quitter le canal nation.
        s = hote.taper("/chat nation", "/cg Bonsoir", "/chat");
        assertTrue(s.contains("[chat -> Alice] <[France] Carol> Bonsoir"), s);
        assertTrue(s.contains("[chat -> Carol] [Pax] Canal actuel : nation (votre nation seulement)."), s);
    }
}
