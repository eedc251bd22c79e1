package fr.beltavan.guerre.war;

import fr.beltavan.Hote;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Deux nations en guerre (déclarée dans l'onglet Diplomatie, préavis levé par /guerre forcer), puis
 *  le cessez-le-feu : proposé et accepté depuis l'écran de guerre de la cheffe française ; pour le
 *  camp allemand, dont le client n'a pas d'écran sur cet hôte, les appels que fait GuerreVue. */
class CessezLeFeuTest {

    static final String CLF = "fr.beltavan.guerre.war.CessezLeFeu";

    /** Appelle une méthode (statique si la cible est nulle) d'une classe du programme, même non publique. */
    static Object appel(Object cible, String classe, String nom, Object... args) throws Exception {
        Class<?> k = cible != null ? cible.getClass()
                : Class.forName(classe, true, Thread.currentThread().getContextClassLoader());
        for (; k != null; k = k.getSuperclass())
            for (Method m : k.getDeclaredMethods())
                if (m.getName().equals(nom) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(cible, args);
                }
        throw new NoSuchMethodException(nom);
    }

    static void regler(String classe, String valeur, Object v) throws Exception {
        var f = Class.forName(classe, true, Thread.currentThread().getContextClassLoader()).getField(valeur);
        appel(f.get(null), null, "set", v);
    }

    @Test
    void proposerRefuserAccepterPuisFin() throws Exception {
        // Réglages du serveur : guerre ouverte, sans justification préalable ni créneau de combat.
        Hote hote = new Hote("paxterritoires-server.toml", "guerreActive = true\n",
                "paxguerre-server.toml", "justificationObligatoire = false\ncreneaux = []\n");
        hote.taper("connect Alice", "connect Carol", "op Alice", "as Alice", "close", "/nation creer france",
                "tp 0 64 0", "/nation revendiquer", "as Carol", "/nation creer allemagne", "as Alice",
                "/nation admin pp france 200");
        String s = hote.taper("/nation", "press Dipl", "press Déclarer ri", "press Déclarer la");
        assertTrue(s.contains("[chat -> Carol] [Pax] ⚔ République française déclare la guerre à République fédérale d'Allemagne !"), s);
        // job 26 : hors de tout créneau de combat, le territoire ennemi reste protégé, même en guerre.
        s = hote.taper("as Carol", "place 121 64 -120 stone", "as Alice", "/guerre forcer france allemagne", "tick 100",
                "/guerre statut", "break 121 64 -120");
        assertTrue(s.contains("[chat -> Alice] [Pax] Combats fermés."), s);
        assertTrue(s.contains("[host] minecraft:stone at 121, 64, -120: refused"), s);
        s = hote.taper("/guerre", "press 🏳 Proposer");
        assertTrue(s.contains("[chat -> Carol] [Pax] 🏳 République française vous propose un cessez-le-feu de 24 h"), s);
        assertTrue(s.contains("Cessez-le-feu de 24 h proposé : en attente"), s);

        Object server = hote.appeler(null, "net.neoforged.neoforge.server.ServerLifecycleHooks", "getCurrentServer");
        Object d = appel(null, "fr.beltavan.territoires.nation.NationData", "get", server);
        Object fr = appel(d, null, "byCountry", "france"), de = appel(d, null, "byCountry", "allemagne");
        UUID idFr = (UUID) hote.appeler(fr, null, "id"), idDe = (UUID) hote.appeler(de, null, "id");
        Object liste = appel(server, null, "getPlayerList");
        Object alice = appel(liste, null, "getPlayerByName", "Alice"), carol = appel(liste, null, "getPlayerByName", "Carol");

        assertEquals("Votre proposition attend déjà une réponse.", appel(null, CLF, "proposer", alice, fr, de, 24));
        assertEquals("L'ennemi vous propose déjà un cessez-le-feu : acceptez-le ou refusez-le.",
                appel(null, CLF, "proposer", carol, de, fr, 12));
        int debut = hote.sortie.size();
        assertNull(appel(null, CLF, "refuser", carol, de, fr));
        assertTrue(String.join("\n", hote.sortie.subList(debut, hote.sortie.size()))
                .contains("[chat -> Alice] [Pax] République fédérale d'Allemagne refuse votre cessez-le-feu."));
        assertEquals("Cette proposition n'existe plus.", appel(null, CLF, "accepter", carol, de, fr));
        assertEquals("Seuls le chef et les ministres négocient un cessez-le-feu.", appel(null, CLF, "proposer", carol, fr, de, 12));
        assertEquals("Durée d'un cessez-le-feu : de 1 à 72 heures.",
                ((String) appel(null, CLF, "proposer", carol, de, fr, 73)).replaceAll("\\p{Cf}", ""));
        regler("fr.beltavan.guerre.GConfig", "CESSEZ_HEURES_MAX", 0);
        assertEquals("Pas de cessez-le-feu sur ce serveur.", appel(null, CLF, "proposer", carol, de, fr, 12));
        regler("fr.beltavan.guerre.GConfig", "CESSEZ_HEURES_MAX", 72);
        assertEquals(false, appel(null, CLF, "actif", idFr, idDe));

        // Proposé par l'Allemagne, accepté sur l'écran de la cheffe française.
        assertNull(appel(null, CLF, "proposer", carol, de, fr, 12));
        s = hote.taper("screen");
        assertTrue(s.contains("L'ennemi propose un cessez-le-feu de 12 h"), s);
        Thread.sleep(350); // l'écran refuse deux actions à moins de 300 ms d'intervalle
        s = hote.taper("press Accepter");
        assertTrue(s.contains("[chat -> Carol] [Pax] 🏳 Cessez-le-feu de 12 h entre République fédérale d'Allemagne et République française"), s);
        assertTrue(s.contains("Cessez-le-feu : aucun combat entre les deux") && s.contains("fin dans 12 h"), s);
        long fin = (long) appel(null, CLF, "fin", idDe, idFr);
        assertTrue(Math.abs(fin - System.currentTimeMillis() - 12 * 3_600_000L) < 60_000L);
        assertEquals(true, appel(null, CLF, "actif", idDe, idFr));
        assertEquals(true, appel(null, CLF, "partout", d, idFr));
        assertEquals("Un cessez-le-feu est déjà en cours.", appel(null, CLF, "proposer", carol, de, fr, 12));

        // Échu : le suivi périodique l'annonce et l'oublie.
        @SuppressWarnings("unchecked")
        Map<Integer, Long> cessez = (Map<Integer, Long>) hote.appeler(appel(null, "fr.beltavan.guerre.war.GuerreService", "data"), null, "cessez");
        cessez.replaceAll((k, v) -> System.currentTimeMillis() - 1);
        s = hote.taper("tick 100");
        assertTrue(s.contains("[chat -> Carol] [Pax] Fin du cessez-le-feu entre République française et République fédérale d'Allemagne : les combats reprennent."), s);
        assertTrue(cessez.isEmpty());
        assertEquals(false, appel(null, CLF, "partout", d, idFr));
    }
}
