package fr.beltavan.territoires.mixin;

import fr.beltavan.Hote;
import org.junit.jupiter.api.Test;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import static org.junit.jupiter.api.Assertions.*;

/** Une vraie guerre entre la France (Alice) et l'Allemagne (Carol), dans un créneau de combat de dix minutes
 *  qui s'ouvre au démarrage : la cible choisie sur la carte reste choisie quand le créneau se ferme. */
class CibleDeGuerreTest {

    // job 112 : GuerreCibleMixin
    @Test
    void laCibleSurvitALaFinDuCreneau() {
        // Paris time, cut to the minute, so the "HH:mm" window starts no later than now and is
        // already open.
        ZonedDateTime debut = ZonedDateTime.now(ZoneId.of("Europe/Paris")).truncatedTo(ChronoUnit.MINUTES);
        DateTimeFormatter hm = DateTimeFormatter.ofPattern("HH:mm");
        // The ten-minute slot is built from the current time, so combat is open as soon as the
        // host starts.
        Hote hote = new Hote("paxterritoires-server.toml", "guerreActive = true\n", "paxguerre-server.toml",
                "justificationObligatoire = false\ncreneaux = [\"tous " + debut.format(hm) + "-" + debut.plusMinutes(10).format(hm) + "\"]\n");
        hote.taper("connect Alice", "connect Carol", "op Alice", "as Alice", "close", "/nation creer france", "tp 0 64 0",
                "/nation revendiquer", "as Carol", "/nation creer allemagne", "as Alice", "/nation admin pp france 200",
                "/nation", "press Dipl", "press Déclarer ri", "press Déclarer la", "/guerre forcer france allemagne", "tick 100", "close");
        String s = hote.taper("tp 120 64 -120", "/nation", "press Carte", "press Ma position", "press ⚔ Attaquer", "close");
        assertTrue(s.contains("⚔ Cible choisie contre République fédérale d'Allemagne : Rhénanie (jusqu'à la fin du créneau)"), s);
        // 12 000 ticks are 10 minutes, which takes the clock past the end of the slot.
        s = hote.taper("tick 12000", "close", "/guerre statut", "/nation", "press Carte");
        assertTrue(s.contains("[chat -> Alice] [Pax] Combats fermés."), s);
        assertTrue(s.contains("  | ⚔ Cible contre Allemagne :\n  | Rhénanie"), s);
    }
}
