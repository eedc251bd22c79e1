package fr.beltavan.territoires.command;

import fr.beltavan.Hote;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** La vie d'une nation à trois : les rangs et ce qu'ils permettent, la TNT, les téléportations, l'exclusion,
 *  la direction transmise, le départ du dernier membre et la dissolution. */
class MembresTest {

    @Test
    void rangsTeleportationsEtDissolution() {
        Hote hote = new Hote();
        // Carol joins without a rank, so she is a plain citizen in the next checks.
        hote.taper("connect Alice", "close", "connect Bob", "connect Carol", "as Alice", "/nation creer france",
                "/nation inviter Bob", "/nation inviter Carol", "as Bob", "/nation rejoindre france", "as Carol",
                "/nation rejoindre france");
        // jobs 41, 42, 46 : une citoyenne ne nomme pas, ne dissout pas, ne règle pas la TNT ; elle la lit.
        String s = hote.taper("/nation rang Bob ministre", "/nation dissoudre", "/nation tnt oui", "/nation tnt");
        assertTrue(s.contains("[chat -> Carol] [Pax] Seul le chef peut nommer les ministres."), s);
        assertTrue(s.contains("[chat -> Carol] [Pax] Seul le chef peut dissoudre la nation."), s);
        assertTrue(s.contains("[chat -> Carol] [Pax] Seuls le chef et les ministres règlent la TNT."), s);
        // A citizen may read the TNT setting. The default forbids TNT in the territory.
        assertTrue(s.contains("[chat -> Carol] [Pax] TNT interdite dans votre territoire."), s);
        // Ministre, Bob règle la TNT (les membres en sont prévenus) mais n'exclut pas.
        s = hote.taper("as Alice", "/nation rang Bob ministre", "as Bob", "/nation tnt oui", "/nation exclure Carol");
        // Carol receives the appointment, so rank changes go to every member.
        assertTrue(s.contains("[chat -> Carol] [Pax] Bob est nommé ministre."), s);
        assertTrue(s.contains("[chat -> Carol] [Pax] Bob autorise la TNT dans le territoire (sauf dans les parcelles des citoyens)."), s);
        assertTrue(s.contains("[chat -> Bob] [Pax] Seul le chef peut exclure."), s);

        // job 44 : 5 s immobile pour la capitale (un pas l'annule), puis l'attente ; la ville ; le spawn chez soi seulement.
        s = hote.taper("tp 0 64 0", "/nation capitale", "tp 1 64 0", "tick 20", "/nation capitale", "tick 100",
                "/nation capitale", "/nation ville", "/nation ville paris", "tick 100", "tp 300 64 300", "/nation spawn");
        // Moving one block during the 5 s wait (100 ticks) cancels it. The second try waits 100
        // ticks and arrives. The third falls inside the wait, reported as 29 min.
        assertTrue(s.contains("[chat -> Bob] [Pax] Téléportation annulée : vous avez bougé."), s);
        assertTrue(s.contains("[chat -> Bob] [Pax] Bienvenue à la capitale."), s);
        assertTrue(s.contains("[chat -> Bob] [Pax] Téléportation possible dans 29 min."), s);
        assertTrue(s.contains("[chat -> Bob] [Pax] Villes de votre nation : Paris (paris)."), s);
        assertTrue(s.contains("[chat -> Bob] [Pax] Bienvenue à Paris."), s);
        // At 300 64 300 Bob is off the national territory, so /nation spawn is refused.
        assertTrue(s.contains("[chat -> Bob] [Pax] Placez-vous sur le territoire de votre nation."), s);

        // jobs 41, 40 : exclusion, direction transmise, départs ; le dernier membre dissout la nation.
        s = hote.taper("as Alice", "/nation exclure Carol", "/nation chef Bob", "/nation quitter", "as Bob", "/nation quitter");
        // Alice excludes Carol, hands leadership to Bob and leaves. Bob, then the only member,
        // leaves, and the nation is dissolved.
        assertTrue(s.contains("[chat -> Carol] [Pax] Vous avez été exclu de République française."), s);
        assertTrue(s.contains("[chat -> Bob] [Pax] Alice a quitté la nation. Chef : Bob."), s);
        assertTrue(s.contains("[chat -> Bob] [Pax] Vous avez quitté République française, qui est dissoute : ses territoires sont libres."), s);
        // job 42 : la cheffe dissout la sienne.
        s = hote.taper("as Carol", "/nation creer allemagne", "/nation dissoudre", "/nation liste");
        // Carol, chief of a nation she alone belongs to, dissolves it directly without leaving.
        assertTrue(s.contains("[chat -> Carol] [Pax] République fédérale d'Allemagne a été dissoute par son chef."), s);
        assertTrue(s.contains("Aucune nation pour l'instant."), s);
    }
}
