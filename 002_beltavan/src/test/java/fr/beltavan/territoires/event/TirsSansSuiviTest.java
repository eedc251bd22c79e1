package fr.beltavan.territoires.event;

import fr.beltavan.Hote;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Sans les tirs à longue distance (paxterritoires-server.toml) : hors de la distance de simulation des joueurs, les
 *  chunks que Superb Warfare charge pour l'obus ne font pas avancer ses entités ; l'obus s'y fige. */
class TirsSansSuiviTest {

    @Test
    void lObusSeFigeHorsDeLaSimulation() {
        // job 103 : LongShots ne porte plus l'obus au-delà des 10 chunks de la distance de simulation.
        Hote hote = new Hote("paxterritoires-server.toml", "tirsLongueDistance = false\n");
        // The setup is the same as with tracking on; only the config line differs, so the intact
        // log is down to tirsLongueDistance.
        String s = hote.taper("connect Alice", "op Alice", "close", "/fill 398 63 -2 402 63 2 minecraft:oak_log", "tp 0 64 10",
                "fire superbwarfare:mortar_shell 400 63 0", "tick 120", "block 400 63 0");
        assertTrue(s.contains("[host] Alice fires superbwarfare:mortar_shell towards 400, 63, 0\n"), s); // tiré, pas refusé
        assertFalse(s.contains("lands at"), s);
        // endsWith checks only the answer to the final block query.
        assertTrue(s.endsWith("[host] at 400, 63, 0: Block{minecraft:oak_log}[axis=y]"), s);
    }
}
