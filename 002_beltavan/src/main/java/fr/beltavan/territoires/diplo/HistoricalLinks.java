package fr.beltavan.territoires.diplo;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.country.CountryDef;
import fr.beltavan.territoires.country.CountryRegistry;
import fr.beltavan.territoires.decision.DecisionDef;
import fr.beltavan.territoires.decision.DecisionRegistry;
import fr.beltavan.territoires.etats.Etat;
import fr.beltavan.territoires.etats.Etats;
import fr.beltavan.territoires.focus.FocusDef;
import fr.beltavan.territoires.focus.FocusEffect;
import fr.beltavan.territoires.focus.FocusRegistry;
import fr.beltavan.territoires.focus.FocusTree;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.util.Tr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lien historique ENTRE DEUX PAYS = condition pour fusionner (si FUSION_HISTORY activé).
 * Ces liens ressortent des assets :
 *   1. frontière directe (États voisins appartenant aux deux pays)
 *   2. l'un pose une revendication de territoire de l'autre (effets de focus)
 *   3. rattachement configuré (pays secondaire → parent)
 *   4. décision en commun (pays et membres d'une décision, ou effet « core » listant des pays)
 * S'y ajoutent les paires listées dans FUSION_EXTRA_LINKS.
 */
public final class HistoricalLinks {

    private HistoricalLinks() {}

    /** Cache recalculé si les sources (décisions, arbre de focus commun, chargement des États) changent. */
    private static Map<String, Set<String>> cache;
    private static Object cacheKey;

    /**
     * Null never links, and a country is always linked to itself. The extra pairs are read from
     * config on every call, so they take effect without rebuilding the cache.
     */
    public static boolean linked(String a, String b) {
        if (a == null || b == null) return false;
        if (a.equals(b)) return true;
        for (String s : Config.strings(Config.FUSION_EXTRA_LINKS)) {
            // Entries look like "A+B". They match in either order, spaces are trimmed, and
            // anything without exactly one '+' is ignored.
            String[] p = s.trim().split("\\+");
            if (p.length != 2) continue;
            if ((p[0].trim().equals(a) && p[1].trim().equals(b))
                    || (p[0].trim().equals(b) && p[1].trim().equals(a))) return true;
        }
        // A country with no computed links gets an empty set.
        return links().getOrDefault(a, Set.of()).contains(b);
    }

    /** Message d'erreur si le lien n'existe PAS (et que l'exigence historique est active), sinon null. */
    public static String fusionBlocked(String big, String small) {
        // null means the fusion is allowed, either because the rule is off or because a link
        // exists.
        if (!Config.get(Config.FUSION_HISTORY)) return null;
        if (linked(big, small)) return null;
        var a = CountryRegistry.get(big);
        var b = CountryRegistry.get(small);
        // An id unknown to the registry is shown as the raw id.
        return Tr.f("Fusion impossible : %s et %s n'ont aucun lien historique (ni frontière, ni revendication, ni nation commune à former).",
                a == null ? big : a.name(), b == null ? small : b.name());
    }

    // --------------------------------------------------------------- analyse des assets

    private static synchronized Map<String, Set<String>> links() {
        Object key = List.of(DecisionRegistry.all(), FocusRegistry.treeFor("commun"),
                Etats.estCharge());
        if (cache != null && key.equals(cacheKey)) return cache;
        Map<String, Set<String>> m = new HashMap<>();
        List<String> ids = new ArrayList<>();
        for (CountryDef c : CountryRegistry.all()) ids.add(c.id());
        // 2. revendications des arbres de focus (y compris secondaires)
        for (CountryDef c : CountryRegistry.all()) {
            // A secondary country is linked to its parent. link ignores a null or empty parent.
            if (c.secondary()) link(m, c.id(), c.parent()); // 3. rattachement au parent
            FocusTree tree = FocusRegistry.treeFor(c.id());
            if (tree == null) continue;
            for (FocusDef f : tree.nodes)
                for (FocusEffect e : f.effects()) claims(m, c.id(), e);
        }
        // 4. décisions en commun
        for (DecisionDef d : DecisionRegistry.all()) {
            // participants : countries + members ; si le groupe n'est pas vide,
            // les pays requis (requirements) s'y ajoutent
            Set<String> group = new HashSet<>(d.countries());
            group.addAll(d.members());
            // Required countries join only a non-empty group.
            if (!group.isEmpty())
                for (DecisionDef.Requirement r : d.requirements()) group.add(r.country());
            List<String> g = new ArrayList<>(group);
            // Every pair in the group is linked: 4 countries give 6 pairs.
            for (int i = 0; i < g.size(); i++)
                for (int j = i + 1; j < g.size(); j++) link(m, g.get(i), g.get(j));
            // effets « core » listant des pays : liés entre eux et aux pays de la décision
            for (FocusEffect e : d.effects()) {
                if (!(e.type().equals("core") && e.value().startsWith("pays:"))) continue;
                // substring(5) drops the "pays:" prefix, so "pays:A, B" yields A and B after
                // trimming.
                String[] p = e.value().substring(5).split(",");
                for (int i = 0; i < p.length; i++) for (int j = i + 1; j < p.length; j++) link(m, p[i].trim(), p[j].trim());
                // Only the decision's countries, not its members, are linked to the listed ones.
                for (String c : d.countries()) for (String x : p) link(m, c, x.trim());
            }
        }
        // 1. frontière directe : État d'un pays voisin d'un État d'un autre
        if (Etats.estCharge()) {
            var g = Etats.get();
            Map<Integer, Set<String>> owners = new HashMap<>();
            for (CountryDef c : CountryRegistry.all()) {
                // Secondary countries use their home states, and one state can belong to several
                // countries.
                List<Etat> list = c.secondary()
                        ? NationData.homeEtats(c) : g.etatsDuPays(c.id());
                for (var e : list) owners.computeIfAbsent(e.id(), k -> new HashSet<>()).add(c.id());
            }
            for (var en : owners.entrySet()) {
                var e = g.parId(en.getKey());
                if (e == null) continue;
                for (int v : e.voisins()) {
                    Set<String> other = owners.get(v);
                    if (other == null) continue;
                    for (String a : en.getValue()) for (String b : other) if (!a.equals(b)) link(m, a, b);
                }
            }
        }
        // The cache is published only after the map is fully built.
        cache = m;
        cacheKey = key;
        return m;
    }

    /** Notre pays revendique les États (ou le core) d'un autre. */
    private static void claims(Map<String, Set<String>> m, String country, FocusEffect e) {
        if (!((e.type().equals("claim_right") || e.type().equals("core")) && e.value().startsWith("pays:"))) return;
        for (String o : e.value().substring(5).split(","))
            link(m, country, o.trim());
    }

    /**
     * Links are stored both ways, so a lookup from either side finds them. Self, null and empty
     * ids are ignored.
     */
    private static void link(Map<String, Set<String>> m, String a, String b) {
        if (a == null || b == null || a.isEmpty() || b.isEmpty() || a.equals(b)) return;
        m.computeIfAbsent(a, k -> new HashSet<>()).add(b);
        m.computeIfAbsent(b, k -> new HashSet<>()).add(a);
    }
}
