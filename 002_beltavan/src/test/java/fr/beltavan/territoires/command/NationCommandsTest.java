package fr.beltavan.territoires.command;

import fr.beltavan.Hote;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Deux joueurs fondent une nation, s'invitent et la rejoignent, la consultent et l'agrandissent,
 *  y fixent le spawn national, avec les refus que la commande donne en chemin. */
class NationCommandsTest {

    @Test
    void deuxJoueursFondentEtRejoignentUneNation() {
        Hote hote = new Hote();
        // job 39
        String s = hote.taper("connect Alice", "connect Bob", "as Alice", "/nation creer espagne");
        // espagne is not among the playable countries listed at startup.
        assertTrue(s.contains("[chat -> Alice] [Pax] Pays inconnu."), s);
        s = hote.taper("/nation creer france");
        assertTrue(s.contains("[chat -> Bob] [Pax] Une nouvelle nation est née : République française"), s);
        assertTrue(s.contains("[chat -> Alice] [Pax] Vous dirigez République française depuis sa capitale."), s);

        // Without an invitation, Bob cannot join. He cannot found France either, since France is
        // already played.
        s = hote.taper("as Bob", "/nation rejoindre france", "/nation creer france");
        assertTrue(s.contains("[chat -> Bob] [Pax] Vous n'avez pas d'invitation de cette nation."), s);
        assertTrue(s.contains("[chat -> Bob] [Pax] France est déjà jouée."), s);
        s = hote.taper("as Alice", "/nation inviter Bob");
        assertTrue(s.contains("[chat -> Bob] [Pax] Vous êtes invité à rejoindre République française. Tapez /nation rejoindre france"), s);
        assertTrue(s.contains("[chat -> Alice] [Pax] Invitation envoyée à Bob."), s);
        s = hote.taper("as Bob", "/nation rejoindre allemagne", "/nation rejoindre france");
        assertTrue(s.contains("[chat -> Bob] [Pax] Cette nation n'existe pas."), s);
        assertTrue(s.contains("[chat -> Alice] [Pax] Bob a rejoint République française."), s);

        // job 43 : la fiche de la nation et la liste des nations.
        s = hote.taper("/nation info france", "/nation liste", "/nation revendiquer");
        assertTrue(s.contains("■ République française\n Régime : Démocratie\n Chef : Alice\n Membres (2) : Alice, Bob\n"
                + " Territoire : 1 État, dont 0 / 6 étrangers (180 chunks)"), s);
        assertTrue(s.contains("Capitale : Île-de-France · X -100 · Z 40"), s);
        assertTrue(s.contains("Nations (1) :\n ■ République française · Démocratie · 2 membres · 1 État"), s);
        // Bob is a plain member, so he cannot claim.
        assertTrue(s.contains("[chat -> Bob] [Pax] Seuls le chef et les ministres peuvent modifier le territoire."), s);
        // La cheffe, à l'apparition (0 64 0) : la Champagne, voisine de sa capitale (10 PP : ses 72 chunks en font 18 en L3).
        s = hote.taper("as Alice", "tp 0 64 0", "/nation revendiquer", "/nation revendiquer", "/nation info");
        // The second claim of the same State is refused as already owned.
        assertTrue(s.contains("[chat -> Alice] [Pax] Champagne revendiqué pour 10 PP."), s);
        assertTrue(s.contains("[chat -> Alice] [Pax] Champagne : Cet État est déjà à votre nation."), s);
        assertTrue(s.contains("Territoire : 2 États"), s);

        // job 38 : la touche N ouvre l'écran de la nation, mais pas par-dessus un autre écran (l'identité RP).
        assertFalse(hote.taper("key N").contains("[screen]"));
        // Alice has not closed the screen opened at her connection, so the first key N opens
        // nothing. After close it opens the nation screen.
        s = hote.taper("close", "key N");
        assertTrue(s.contains("[screen] Nation\n  | République franç") && s.contains("Chef  Alice"), s);
        // job 44 : le spawn national se fixe debout sur le sol, pas en l'air.
        s = hote.taper("/nation spawn", "op Alice", "/fill -1 63 -1 1 63 1 minecraft:stone", "/nation spawn");
        // Alice has no ground under her at 0 64 0, so the first spawn is refused. The stone filled
        // at y 63 lets the second one set it.
        assertTrue(s.contains("[chat -> Alice] [Pax] Tenez-vous sur le sol."), s);
        assertTrue(s.contains("[chat -> Alice] [Pax] Spawn national fixé ici (0 64 0) : réapparition sans lit et /nation capitale y mènent."), s);

        // job 47 : faute de PP, la Bourgogne attend ; job 48 : revendiquée depuis la carte, là où elle se tient.
        s = hote.taper("op Alice", "/nation admin pp france 1", "tp 24 64 136", "/nation revendiquer",
                "/nation admin pp france 100", "press Carte", "press Ma position", "press Revendiquer", "close");
        // With 1 PP the 10 PP claim of Bourgogne is refused. After pp 100, the map's Revendiquer
        // at her position succeeds and is announced to Bob.
        assertTrue(s.contains("[chat -> Alice] [Pax] Il faut 10 PP pour revendiquer Bourgogne (vous en avez 1)."), s);
        assertTrue(s.contains("[chat -> Bob] [Pax] Alice a revendiqué Bourgogne (10 PP). Territoire : 3 États"), s);
        // Un État d'un autre pays sans droit de revendication ; la capitale reste tant qu'il y a d'autres États.
        s = hote.taper("tp -56 64 -152", "/nation revendiquer", "/nation abandonner 1", "/nation abandonner 3");
        // Brabant belongs to another country. Index 1 is the capital, Île-de-France, which is kept
        // while other States remain. Index 3 is Bourgogne, the third State claimed.
        assertTrue(s.contains("[chat -> Alice] [Pax] Brabant : Cet État est hors de votre pays"), s);
        assertTrue(s.contains("Île-de-France : Impossible d'abandonner l'État-capitale tant que la nation a d'autres États."), s);
        assertTrue(s.contains("[chat -> Bob] [Pax] Alice a abandonné Bourgogne."), s);
    }
}
