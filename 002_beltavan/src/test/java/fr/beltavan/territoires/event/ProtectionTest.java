package fr.beltavan.territoires.event;

import fr.beltavan.Hote;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Qui bâtit sur les terres de la France : un étranger refusé, puis admis par un permis limité dans le temps
 *  et à un État, par l'exil de son gouvernement ou par le contournement d'un admin ; une parcelle achetée
 *  fermée aux autres citoyens. */
class ProtectionTest {

    @Test
    void permisExilContournementEtParcelle() {
        Hote hote = new Hote();
        hote.taper("connect Alice", "close", "connect Bob", "connect Carol", "op Alice", "as Alice", "/nation creer france",
                "tp 0 64 0", "/nation revendiquer", "/nation inviter Carol", "as Carol", "/nation rejoindre france");
        // job 52 : le titre à l'entrée sur les terres de la France ; job 49 : l'étranger n'y bâtit pas.
        String s = hote.taper("as Bob", "tp 300 64 300", "tick 20", "tp 2 64 2", "tick 20", "place 2 64 3 stone");
        // Bob comes from far outside and ticks once on each side of the border, so the title fires
        // on crossing.
        assertTrue(s.contains("[subtitle -> Bob] Champagne · Démocratie · Nation étrangère\n[title -> Bob] République française"), s);
        assertTrue(s.contains("[action bar -> Bob] Territoire protégé : République française\n[host] stone at 2, 64, 3: refused"), s);
        // job 45 : un permis d'une heure en Champagne seulement, puis échu.
        s = hote.taper("as Alice", "/trust Bob 1h ici", "as Bob", "place 2 64 3 stone", "place -100 64 46 stone");
        assertTrue(s.contains("[chat -> Bob] [Pax] République française vous accorde un permis de construire en Champagne (pendant 1 h 0 min)."), s);
        assertTrue(s.contains("[host] Bob places minecraft:stone at 2, 64, 3"), s);
        // -100, 64, 46 lies in France's capital state, outside the Champagne permit, so it stays
        // refused.
        assertTrue(s.contains("stone at -100, 64, 46: refused"), s);
        // 72000 ticks is one hour at 20 per second, so the one-hour permit has expired.
        assertTrue(hote.taper("tick 72000", "place 2 64 4 stone").contains("stone at 2, 64, 4: refused"));

        // job 20 : un gouvernement en exil, seulement privé de sa capitale, bâtit dans la région accordée.
        s = hote.taper("/nation creer belgique", "as Alice", "/exil inviter belgique", "as Bob", "/nation abandonner",
                "as Alice", "/exil inviter belgique", "as Bob", "/exil accepter", "as Alice", "tp 0 64 0", "/exil region ajouter",
                "as Bob", "place 2 64 4 stone", "place -100 64 46 stone");
        // The first invitation fails while Belgium still holds its capital. Bob abandons it and
        // the second invitation succeeds.
        assertTrue(s.contains("[chat -> Alice] Royaume de Belgique n'est ni fantoche ni privée de sa capitale : pas de gouvernement en exil."), s);
        assertTrue(s.contains("[chat -> Bob] [Pax] 🏛 Le gouvernement de Royaume de Belgique s'installe en exil chez République française."), s);
        assertTrue(s.contains("[host] Bob places minecraft:stone at 2, 64, 4"), s);
        // The exiled government builds only in the granted region, so the capital state stays
        // closed to it.
        assertTrue(s.contains("stone at -100, 64, 46: refused"), s);
        // job 50 : le contournement d'un opérateur.
        s = hote.taper("op Bob", "/nation admin contournement", "place -100 64 46 stone");
        assertTrue(s.contains("[chat -> Bob] [Pax] Contournement des protections : activé."), s);
        assertTrue(s.contains("[host] Bob places minecraft:stone at -100, 64, 46"), s);

        // job 51 : une parcelle de 128 blocs de côté au plus ; achetée, elle est fermée aux autres citoyens.
        s = hote.taper("as Alice", "tp -100 64 40", "/parcelle coin", "tp 41 64 42", "/parcelle coin", "tp 2 64 2",
                "/parcelle coin", "tp 6 64 6", "/parcelle coin", "/nation admin compte Alice 500", "press Prix", "type 100",
                "press Mettre", "press Acheter", "as Carol", "place 4 64 4 stone", "place 8 64 8 stone");
        // From x -100 to 41 is 141 blocks, over 128, so that pair is refused; the corners at 2, 2
        // and 6, 6 then form Parcelle 1.
        assertTrue(s.contains("Une parcelle fait au plus 128 × 128 blocs."), s);
        assertTrue(s.contains("Vous achetez « Parcelle 1 » pour 100 pax : vous seul (et"), s);
        // 4, 4 is inside the parcel and 8, 8 outside, so Carol, a citizen, is refused only inside
        // it.
        assertTrue(s.contains("[action bar -> Carol] Parcelle « Parcelle 1 » de Alice\n[host] stone at 4, 64, 4: refused"), s);
        assertTrue(s.contains("[host] Carol places minecraft:stone at 8, 64, 8"), s);
    }
}
