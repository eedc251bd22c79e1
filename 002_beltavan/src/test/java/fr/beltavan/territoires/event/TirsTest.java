package fr.beltavan.territoires.event;

import fr.beltavan.Hote;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Un obus de Superb Warfare tiré loin des joueurs : la contre-batterie signale le tireur, Superb Warfare garde chargés
 *  les chunks de son vol, et il tombe à 25 chunks de là. */
class TirsTest {

    @Test
    void lObusSignaleSonTireurEtTombeHorsDesChunksDesJoueurs() {
        Hote hote = new Hote();
        // 400 blocks is 25 chunks of 16. Bob connects only so someone receives the shooter
        // payload.
        hote.taper("connect Alice", "op Alice", "close", "connect Bob", "as Alice", "/fill 398 63 -2 402 63 2 minecraft:oak_log", "tp 0 64 10");
        // job 96 : le tir d'un obus de mortier signale Alice aux clients de la dimension.
        String s = hote.taper("fire superbwarfare:mortar_shell 400 63 0");
        assertTrue(s.contains("[payload -> Bob] paxterritoires:shooter\n[host] Alice fires superbwarfare:mortar_shell towards 400, 63, 0"), s);
        // job 103 : l'obus vole au-delà des chunks chargés autour des joueurs et tombe sur les bûches, qui sautent.
        s = hote.taper("tick 120", "block 400 63 0");
        // The shell lands at 398, the edge of the log row, yet the aimed block at 400 also turns
        // to air.
        assertTrue(s.contains("[host] superbwarfare:mortar_shell lands at 398, 63, 0"), s);
        assertTrue(s.endsWith("[host] at 400, 63, 0: Block{minecraft:air}"), s);
    }
}
