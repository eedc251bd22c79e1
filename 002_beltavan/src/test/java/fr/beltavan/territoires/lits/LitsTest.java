package fr.beltavan.territoires.lits;

import fr.beltavan.Hote;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Un lit enregistré au clic, proposé sur l'écran de mort ; la réapparition au lit choisi ou dans la
 *  capitale. */
class LitsTest {

    @Test
    void reapparaitreAuLitOuALaCapitale() {
        Hote hote = new Hote("paxcamps.toml", "distancePointMin = 100\n");
        // The iron floor at -110..-90, 30..50 leaves the capital with no natural ground, which
        // decides where the capital respawn lands.
        String s = hote.taper("connect Alice", "close", "connect Bob", "op Alice", "as Alice", "/nation creer france",
                "/fill -10 63 -10 10 63 10 minecraft:stone", "place 5 64 5 red_bed", "use 5 64 5", "/lits nommer 1 Maison",
                "/fill -110 63 30 -90 63 50 minecraft:iron_block", "tp 0 64 -8", "as Bob", "hit Alice 30");
        assertTrue(s.contains("[chat -> Alice] [Pax] Lit enregistré (1/3) : vous pourrez le choisir à votre mort."), s);
        assertTrue(s.contains("  | Réapparaître à :\n  | Maison  Capitale (au has…"), s);
        s = hote.taper("press Maison");
        assertTrue(s.contains("[respawn -> Alice] 6, 64, 4"), s); // à côté du lit
        s = hote.taper("hit Alice 30", "press Capitale");
        // job 119 : à Paris, sans sol naturel à ciel ouvert dans l'Île-de-France (du fer), posée sur le sol
        assertTrue(s.contains("[respawn -> Alice] -100, 64, 40"), s);
        // Trois lits au plus : le quatrième en remplace un au choix ; un lit se retire de la liste.
        s = hote.taper("as Alice", "place 5 64 0 red_bed", "use 5 64 0", "place 0 64 5 red_bed", "use 0 64 5",
                "place -5 64 5 red_bed", "use -5 64 5", "/lits remplacer 1", "/lits supprimer 3", "/lits supprimer 3", "/lits");
        // The fourth bed goes over the three-bed limit, so the list is offered for a choice.
        assertTrue(s.contains("[chat -> Alice] [Pax] Vous avez déjà 3 lits. Remplacer : [1. Maison] [2. Lit 2] [3. Lit 3]"), s);
        assertTrue(s.contains("[chat -> Alice] [Pax] « Maison » remplacé par le nouveau lit."), s);
        // After the first removal only two beds remain, so the second "supprimer 3" finds nothing.
        assertTrue(s.contains("[chat -> Alice] [Pax] « Lit 3 » retiré de vos lits.\n[chat -> Alice] [Pax] Pas de lit n° 3."), s);
        // The replacement bed at -5 64 5 takes slot 1 with a default name. Its respawn point is
        // the block beside it.
        assertTrue(s.contains("[chat -> Alice] [Pax] Vos lits (2/3) :\n[chat -> Alice]  1. Lit 1  -5, 64, 4"), s);
        // job 119 : le bouton du camp de guerre, grisé les 30 s qui suivent la mort, se presse dès qu'elles sont passées.
        s = hote.taper("/guerre test 3", "tick 100", "/fill -185 63 55 -175 63 65 minecraft:stone", "/give Alice paxterritoires:poste_commandement 1",
                "place -180 64 60 paxterritoires:poste_commandement", "tp -150 64 150", "as Bob", "hit Alice 30", "tick 600", "press ⛺");
        assertTrue(s.contains("[respawn -> Alice] -181, 64, 59"), s);
    }
}
