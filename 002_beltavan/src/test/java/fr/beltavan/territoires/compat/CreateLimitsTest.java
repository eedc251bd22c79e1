package fr.beltavan.territoires.compat;

import fr.beltavan.Hote;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Les plafonds de Create : un roulement mécanique assemble les blocs posés dessus, sauf au-delà du plafond des
 *  foreuses (25 par défaut). */
class CreateLimitsTest {

    @Test
    void unRoulementRefuseUneMachineAuDelaDuPlafond() {
        // job 109
        Hote hote = new Hote();
        // The fill range is inclusive, from z 0 to 25, so it places 26 drills, one above the limit
        // of 25.
        String s = hote.taper("connect Alice", "close", "op Alice", "place 0 64 0 create:mechanical_bearing",
                "/fill 0 65 0 0 65 25 create:mechanical_drill", "use 0 64 0");
        assertTrue(s.contains("[action bar -> Alice] Trop de « Mechanical Drill » sur cette machine : 26 (maximum 25 sur Pax Imperia)."), s);
        // 25 foreuses : la machine s'assemble, ses blocs quittent le monde avec elle.
        s = hote.taper("break 0 65 25", "use 0 64 0", "break 0 65 3");
        assertFalse(s.contains("Trop de"), s);
        // The drill at 0 65 3 left the world with the assembled machine, so breaking there finds
        // nothing.
        assertTrue(s.contains("[host] nothing at 0, 65, 3"), s);
    }
}
