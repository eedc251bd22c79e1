package fr.beltavan.territoires.event;

import fr.beltavan.Hote;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Les projectiles qui ne chargent plus de chunks (paxchunks.toml) : un obus s'arrête à la limite des chunks des joueurs. */
class TirsSansChargementTest {

    @Test
    void lObusSArreteALaLimite() {
        // job 103 : Superb Warfare ne charge plus les chunks du vol ; l'obus ne tombe jamais.
        Hote hote = new Hote("paxchunks.toml", "projectilesChargentChunks = false\n");
        // The logs are 400 blocks from Alice, past the chunks loaded around her; 120 ticks is long
        // enough for a landing when loading is allowed.
        String s = hote.taper("connect Alice", "op Alice", "close", "/fill 398 63 -2 402 63 2 minecraft:oak_log", "tp 0 64 10",
                "fire superbwarfare:mortar_shell 400 63 0", "tick 120", "block 400 63 0");
        assertTrue(s.contains("[host] Alice fires superbwarfare:mortar_shell towards 400, 63, 0\n"), s); // tiré, pas refusé
        assertFalse(s.contains("lands at"), s);
        // The block query is the last command, so ending on an intact log shows nothing hit the
        // target.
        assertTrue(s.endsWith("[host] at 400, 63, 0: Block{minecraft:oak_log}[axis=y]"), s);
    }
}
