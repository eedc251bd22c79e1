package fr.beltavan.guerre.war;

import fr.beltavan.Hote;
import org.junit.jupiter.api.Test;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import static org.junit.jupiter.api.Assertions.*;

/** Les créneaux de combat suivent l'horloge du serveur : un créneau qui commence dans une heure s'ouvre
 *  au fil des ticks. */
class CreneauxTest {

    // job 26
    @Test
    void unCreneauSOuvreAuFilDesTicks() {
        // The slot starts 60 to 61 min from now once truncated to the minute. It is closed at
        // launch and open after 70 min, well before it ends an hour later.
        ZonedDateTime debut = ZonedDateTime.now(ZoneId.of("Europe/Paris")).plusMinutes(61).truncatedTo(ChronoUnit.MINUTES);
        DateTimeFormatter hm = DateTimeFormatter.ofPattern("HH:mm");
        // job 37 : les créneaux lus dans paxguerre-server.toml.
        Hote hote = new Hote("paxguerre-server.toml",
                "creneaux = [\"tous " + debut.format(hm) + "-" + debut.plusHours(1).format(hm) + "\"]\n");
        // "close" dismisses the screen shown on connection so that the command reaches the chat.
        String s = hote.taper("connect Alice", "close", "/guerre statut");
        assertTrue(s.contains("Combats fermés. Prochain créneau : "), s);
        // The next slot is printed as HH:mm followed by a full stop.
        assertTrue(s.contains(debut.format(hm) + "."), s);
        // 84000 ticks at 20 per second is 4200 s, 70 min. The slot must open by server ticks, not
        // by wall-clock time.
        s = hote.taper("tick 84000", "/guerre statut"); // 70 min de jeu
        assertTrue(s.contains("[chat -> Alice] [Pax] Combats ouverts."), s);
    }
}
