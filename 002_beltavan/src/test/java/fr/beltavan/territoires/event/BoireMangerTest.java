package fr.beltavan.territoires.event;

import fr.beltavan.Hote;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Boire et manger : une bière de Kaleidoscope Tavern, la ration militaire. */
class BoireMangerTest {

    @Test
    void biereEtRation() {
        Hote hote = new Hote();
        // The beer must keep the tavern's tipsy effect, add nausea, and lose its regeneration.
        String s = hote.taper("connect Alice", "close", "op Alice", "/give Alice kaleidoscope_tavern:beer 1", "eat");
        // job 122 : l'ivresse de la taverne est gardée, la nausée s'y ajoute ; la régénération de la bière est annulée.
        assertTrue(s.contains("[host] Alice drinks Beer: food 20, effects kaleidoscope_tavern:slightly_tipsy, minecraft:nausea"), s);
        // job 90 : la ration se mange, il n'en reste rien en main.
        s = hote.taper("/give Alice paxterritoires:ration_militaire 1", "eat", "eat");
        // The second "eat" finds an empty hand, proving the ration was eaten whole.
        assertTrue(s.contains("[host] Alice eats ") && s.endsWith("[host] Alice: nothing to eat or drink in hand"), s);
    }
}
