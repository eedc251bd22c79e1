package fr.beltavan.territoires.anticheat;

import fr.beltavan.Hote;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** L'anti-triche : le client rapporte ses mods à la connexion ; un mod interdit le fait déconnecter. */
class AntiTricheTest {

    // job 136 : la liste des mods interdits, lue dans paxterritoires-anticheat-server.toml.
    @Test
    void unModInterditDeconnecte() {
        // The config given to this host bans only journeymap. The disconnect is expected on
        // connecting, before any command is typed.
        Hote hote = new Hote("paxterritoires-anticheat-server.toml", "modsInterdits = [\"journeymap\"]\n");
        String s = hote.taper("connect Alice");
        assertTrue(s.contains("[disconnect -> Alice] Mod interdit sur ce serveur : journeymap."), s);
    }
}
