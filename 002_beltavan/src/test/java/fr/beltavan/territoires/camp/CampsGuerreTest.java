package fr.beltavan.territoires.camp;

import fr.beltavan.Hote;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Camp de guerre : le poste de commandement posé sur le front, puis la réapparition choisie sur l'écran de mort. */
class CampsGuerreTest {

    // job 105
    @Test
    void reapparitionAuCamp() {
        // With distancePointMin = 100, the post at -40 64 -30 is refused near Champagne's control
        // point. With attenteSecondes = 0, the camp button works right after death.
        Hote hote = new Hote("paxcamps.toml", "distancePointMin = 100\nattenteSecondes = 0\n");
        // The /fill lays stone at y 63 around -180 60, so the post placed at y 64 has ground
        // beneath it.
        hote.taper("connect Alice", "op Alice", "close", "/nation creer france", "/guerre test 3", "tick 100",
                "/fill -185 63 55 -175 63 65 minecraft:stone", "/give Alice paxterritoires:poste_commandement 1");
        String s = hote.taper("place -40 64 -30 paxterritoires:poste_commandement");
        assertTrue(s.contains("Trop près du point de contrôle de Champagne"), s);
        s = hote.taper("place -180 64 60 paxterritoires:poste_commandement", "/guerre camp");
        assertTrue(s.contains("⛺ Camp de guerre établi à Île-de-France (-180 64 60)"), s);
        // job 21 : l'état du camp ; job 136 : l'attente de 0 s, lue dans paxcamps.toml.
        assertTrue(s.contains("[chat -> Alice] [Pax] ⛺ Camp de guerre : Île-de-France (-180 64 60). Réapparition possible 0 s après la mort."), s);
        // Alice moves away from the camp, then takes 30 damage, which kills her and opens the
        // death screen with both respawn choices.
        s = hote.taper("tp -150 64 150", "hit Alice 30");
        assertTrue(s.contains("[screen] You Died!") && s.contains("⛺ Camp de guerre  Capitale"), s);
        s = hote.taper("press ⛺");
        // The respawn point is one block off the post at -180 64 60, not the post block itself.
        assertTrue(s.contains("[respawn -> Alice] -181, 64, 59"), s);
        // Un camp par nation ; détruit par un ennemi, il lui vaut des points et interdit un nouveau camp une heure.
        s = hote.taper("/give Alice paxterritoires:poste_commandement 1", "place -178 64 62 paxterritoires:poste_commandement",
                "connect Bob", "as Alice", "/nation admin ajouter Bob allemagne", "as Bob", "break -180 64 60", "as Alice",
                "place -178 64 62 paxterritoires:poste_commandement");
        // The second post is placed while the first still stands, so it is refused. It is placed
        // again after Bob, made German by the admin, breaks the first, and then the one-hour wait
        // applies.
        assertTrue(s.contains("[chat -> Alice] [Pax] Votre nation a déjà un camp de guerre (Île-de-France, -180 64 60) : cassez-le d'abord."), s);
        assertTrue(s.contains("[action bar -> Bob] +10 points de guerre : camp de guerre de République française détruit"), s);
        assertTrue(s.contains("[chat -> Alice] [Pax] Votre dernier camp a été détruit : nouveau camp possible dans 60 min."), s);
    }
}
