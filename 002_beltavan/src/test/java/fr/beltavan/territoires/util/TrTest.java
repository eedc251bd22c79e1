package fr.beltavan.territoires.util;

import java.util.List;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Aller-retour de Tr : ce que le serveur code se relit à l'identique et se lit comme le format appliqué. */
class TrTest {

    @Test
    void formatEtArgumentsSeRelisent() {
        String s = Tr.f("Vous dirigez %s depuis sa capitale (%s États).", "République française", 2);
        assertTrue(Tr.encoded(s));
        assertFalse(Tr.encoded("texte brut"));
        assertEquals(List.of(new Tr.Part(null, "Vous dirigez %s depuis sa capitale (%s États).",
                List.of("République française", "2"))), Tr.parse(s));
        assertEquals("Vous dirigez République française depuis sa capitale (2 États).", Tr.plain(s));
        assertEquals(Tr.plain(s), Tr.c(s).getString());
        // Texte brut autour d'un segment, argument en trop ignoré.
        String t = "[Pax] " + Tr.f("Chef : %s", "Alice", "Bob") + " !";
        List<Tr.Part> p = Tr.parse(t);
        assertEquals(3, p.size());
        assertEquals("[Pax] ", p.get(0).raw());
        assertEquals(List.of("Alice"), p.get(1).args());
        assertEquals("[Pax] Chef : Alice !", Tr.plain(t));
        assertEquals("brut", Tr.plain("brut"));
    }

    @Test
    void argumentsCodesEmboitesMarquesEtPourcents() {
        String marques = "a\u2060b\u2061c\u2062d\u2063e\u2064f";
        String dedans = Tr.f("%s a rejoint %s.", "Bob", Tr.f("la %s", marques));
        String s = Tr.f("Taux %s à 50 %% : %s", "100%", dedans);
        Tr.Part p = Tr.parse(s).get(0);
        assertEquals("Taux %s à 50 %% : %s", p.fmt());
        assertEquals(List.of("100%", dedans), p.args());
        Tr.Part q = Tr.parse(p.args().get(1)).get(0);
        assertEquals(List.of("Bob", Tr.f("la %s", marques)), q.args());
        assertEquals(marques, Tr.parse(q.args().get(1)).get(0).args().get(0));
        // Lu par le joueur : les marques (invisibles) d'un argument brut ne comptent pas.
        assertEquals("Taux 100% à 50 % : Bob a rejoint la abcdef.", Tr.plain(s).replaceAll("\\p{Cf}", ""));
        // Marque et « % » isolé dans le format, « %s » sans argument : gardés tels quels.
        String r = Tr.f("x\u2062y % z %s");
        assertEquals("x\u2062y % z %s", Tr.parse(r).get(0).fmt());
        assertEquals("x\u2062y % z %s", Tr.plain(r));
    }
}
