/*
 * Builds the JSON model of the war screen for one player and handles the actions that screen sends
 * back. `vue` assembles the global settings, the player's contract and one entry per enemy nation:
 * camp points, mercenaries, annexable and lost states, targets, capitulation data, war goals and
 * peace proposals. It then adds truces, the conflict list and selected conflict via `conflits`,
 * and ongoing captures. `ouvrir` and `rafraichir` serialize that model with `GSON` and send it
 * through `GuerreNet`. `action` dispatches on an action string and usually reopens the screen
 * afterwards. `SELECTION` is shared state: the "conflit" action writes a conflict id into it, and
 * `conflits` reads it on the next build.
 */
package fr.beltavan.guerre.war;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.beltavan.guerre.GConfig;
import fr.beltavan.guerre.PaxGuerre;
import fr.beltavan.guerre.network.GuerreNet;
import fr.beltavan.territoires.etats.Etat;
import fr.beltavan.territoires.etats.Etats;
import fr.beltavan.territoires.nation.Diplomacy;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.nation.Rank;
import fr.beltavan.territoires.util.Msg;
import fr.beltavan.territoires.util.Tr;

import java.time.ZonedDateTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** Modèle JSON de l'écran de guerre, et traitement des actions qu'il renvoie.
 *  Le reste de la logique (déclarer, accepter, conquérir…) est délégué à
 *  {@link GuerreService}. */
public final class GuerreVue {

    /**
     * Static holder only; no instance is ever created.
     */
    private GuerreVue() {}

    /**
     * One shared Gson instance serializes every view sent by `ouvrir` and `rafraichir`.
     */
    static final Gson GSON = new Gson();
    /** Conflit actuellement affiché, par joueur. */
    static final Map<UUID, Integer> SELECTION = new HashMap<>();

    /**
     * Modèle de vue du joueur pour l'écran de guerre.
     *
     * @param sp Joueur demandeur.
     * @return État JSON de guerre.
     */
    public static JsonObject vue(ServerPlayer sp) {
        NationData d = GuerreService.nations();
        Diplomacy dip = d.diplomacy();
        GuerreData g = GuerreService.data();
        // `moi` is the nation the player fights for, as resolved by `Mercenaires`; the exile
        // summary below and the justification actions use the player's own nation through
        // `ofPlayer` instead.
        Nation moi = Mercenaires.combattant(d, sp.getUUID());
        // Read once, so every countdown in the model is measured from the same instant.
        long now = System.currentTimeMillis();

        JsonObject o = new JsonObject();
        // Test mode is on whenever `testNation` is set; the capture duration then comes from
        // `testSecondes` instead of the config.
        boolean test = g.testNation != null;
        o.addProperty("test", test);
        o.addProperty("combat", GuerreService.creneauOuvert());
        ZonedDateTime t = Creneaux.maintenant();
        ZonedDateTime nx = Creneaux.prochainChangement(t);
        // Next slot change as a short French day name followed by zero-padded hours and minutes,
        // for example 21:05 after the day; it is an empty string when `prochainChangement` returns
        // null.
        o.addProperty("prochain", nx == null ? "" :
                nx.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.FRANCE) + " "
                        + String.format("%02d:%02d", nx.getHour(), nx.getMinute()));
        o.addProperty("capture", test ? g.testSecondes : GConfig.get(GConfig.CAPTURE_SECONDES));
        o.addProperty("fantocheCout", GConfig.get(GConfig.COUT_FANTOCHE));
        o.addProperty("reparationsMax", GConfig.get(GConfig.REPARATIONS_MAX));
        o.addProperty("reparationCout", GConfig.get(GConfig.COUT_REPARATION_PCT));
        o.addProperty("nation", moi == null ? "" : moi.officialName());
        // Both rank flags are false when the player has no combat nation.
        o.addProperty("negocie", moi != null && moi.atLeast(sp.getUUID(), Rank.MINISTRE));
        o.addProperty("chef", moi != null && moi.atLeast(sp.getUUID(), Rank.CHEF));
        o.addProperty("cessezMax", GConfig.get(GConfig.CESSEZ_HEURES_MAX));
        // The key is added only when `Exil.resume` returns non-null, so the client has to treat
        // "exil" as optional.
        String exl = Exil.resume(d, g, d.ofPlayer(sp.getUUID()));
        if (exl != null) o.addProperty("exil", exl);

        GuerreData.Contrat ctr = Mercenaires.contrat(sp.getUUID());
        if (ctr != null && moi != null) {
            // Remaining days are rounded up and clamped at 0: with 1.5 days left (129,600,000 ms),
            // (129,600,000 + 86,399,999) / 86,400,000 gives 2. A positive `parJour` labels the
            // player as a mercenary, otherwise as a volunteer.
            o.addProperty("contrat", Tr.f("Vous combattez pour %s comme %s (%s jour(s) restants) : /guerre contrat quitter pour rompre.",
                            moi.officialName(),
                            ctr.parJour > 0 ? Tr.f("mercenaire") : Tr.f("volontaire"),
                            Math.max(0, (ctr.fin() - now + 86_399_999L) / 86_400_000L)));
        }

        JsonArray wars = new JsonArray();
        Etats etats = Etats.get();
        // Without a combat nation the "guerres" array stays empty.
        if (moi != null) {
            for (UUID eid : dip.enemies(moi.id)) {
                Nation en = d.byId(eid);
                // Enemy ids that no longer resolve to a nation are skipped.
                if (en == null) continue;
                Diplomacy.War w = dip.war(moi.id, en.id);
                JsonObject x = new JsonObject();
                x.addProperty("id", en.id.toString());
                x.addProperty("nom", en.officialName());
                x.addProperty("couleur", en.color());
                // A war counts as effective once its start time has passed. `debutDans` is the
                // floored number of minutes until the start, and 0 when the war has started or has
                // no record.
                x.addProperty("effective", w != null && now >= w.startsAt());
                x.addProperty("debutDans", w == null ? 0 : Math.max(0,
                        (w.startsAt() - now) / 60000));
                // The player's side is the attacker only when its nation is the recorded declarer.
                x.addProperty("attaquant", w != null && w.declarer().equals(moi.id));
                // Le camp auquel je participe dans le conflit : les points et les
                // propositions se comptent par camp, pas nation par nation.
                Conflits.Conflit cf = Conflits.de(moi.id, en.id);
                // Camps are 0 and 1, so `1 - campMoi` is the other side. A negative camp, or no
                // conflict at all, makes every later choice fall back to the one-on-one
                // calculation between the two nations.
                int campMoi = Conflits.camp(cf, moi.id);
                // Les chefs de camp, seuls à négocier la paix.
                Nation chefMoi = cf != null && campMoi >= 0 ? Conflits.chef(d, cf, campMoi) : moi;
                Nation chefEn = cf != null && campMoi >= 0 ? Conflits.chef(d, cf, 1 - campMoi) : en;
                // Treating requires at least minister rank, and both this nation and the enemy
                // must be their camps' leaders. This flag also decides whether annexable states
                // are listed further down.
                boolean traite = moi.atLeast(sp.getUUID(), Rank.MINISTRE)
                        && chefMoi != null && chefEn != null
                        && chefMoi.id.equals(moi.id) && chefEn.id.equals(en.id);
                x.addProperty("traite", traite);
                x.addProperty("chefs", (chefMoi == null ? "?" : chefMoi.officialName()) + " · "
                        + (chefEn == null ? "?" : chefEn.officialName()));
                // The score is the camp net from `Conflits` when the player is in a camp,
                // otherwise the pairwise score from `GuerreService`.
                x.addProperty("score", cf != null && campMoi >= 0 ? Conflits.net(d, cf, campMoi) : GuerreService.score(moi, en));
                if (cf != null && campMoi >= 0) {
                    // Camp points are floored to whole numbers for display.
                    x.addProperty("ptsMoi", (int) Math.floor(Conflits.pointsCamp(d, cf, campMoi)));
                    x.addProperty("ptsEn", (int) Math.floor(Conflits.pointsCamp(d, cf, 1 - campMoi)));
                    x.addProperty("nbMoi", Conflits.membres(d, cf, campMoi).size());
                    x.addProperty("nbEn", Conflits.membres(d, cf, 1 - campMoi).size());
                }
                // Le détail des points motif par motif, pour chaque camp.
                JsonArray mes = new JsonArray();
                JsonArray ses = new JsonArray();
                // Each detail value is rounded down to one decimal: 12.37 becomes floor(123.7) /
                // 10 = 12.3.
                for (double p : cf != null && campMoi >= 0 ? Conflits.detailCamp(d, cf, campMoi) : Bareme.detail(moi, en))
                    mes.add(Math.floor(p * 10) / 10.0);
                for (double p : cf != null && campMoi >= 0 ? Conflits.detailCamp(d, cf, 1 - campMoi) : Bareme.detail(en, moi))
                    ses.add(Math.floor(p * 10) / 10.0);
                x.add("mesPoints", mes);
                x.add("sesPoints", ses);
                // Cessez-le-feu en cours : minutes restantes.
                long cfin = CessezLeFeu.fin(moi.id, en.id);
                // Minutes are rounded up with a floor of 1, so 90,001 ms left shows as 2. The key
                // is present only while the ceasefire end is positive.
                if (cfin > 0) x.addProperty("cessezDans", Math.max(1, (cfin - now + 59_999L) / 60_000L));
                // Pending ceasefire proposals are keyed by conflict id. The first element is the
                // proposing camp, so the second element is reported as sent when it matches the
                // player's camp, and as received otherwise.
                long[] cprop = cf == null ? null : g.cessezProp.get(cf.id);
                if (cprop != null && campMoi >= 0)
                    x.addProperty(cprop[0] == campMoi ? "cessezEnvoye" : "cessezRecu", cprop[1]);
                JsonArray mm = new JsonArray();
                JsonArray me = new JsonArray();
                // Mercenaires des deux camps ; le coût n'est montré que pour son propre camp.
                List<Nation> campM = cf != null && campMoi >= 0 ? Conflits.membres(d, cf, campMoi) : List.of(moi);
                List<Nation> campE = cf != null && campMoi >= 0 ? Conflits.membres(d, cf, 1 - campMoi) : List.of(en);
                for (Nation n : campM)
                    for (Object[] m : Mercenaires.de(d, g, n.id, now))
                        mm.add(m[0] + ((long) m[1] > 0 ? " (" + m[1] + " pax/j)" : " (" + Tr.f("volontaire") + ")"));
                for (Nation n : campE)
                    for (Object[] m : Mercenaires.de(d, g, n.id, now))
                        me.add((String) m[0]);
                // Appel à la coalition : nombre de nations appelables.
                if (moi.atLeast(sp.getUUID(), Rank.MINISTRE)) {
                    // A negative count means no coalition call is available, and both keys are
                    // then omitted.
                    int nbA = AppelCoalition.appelables(d, g, moi, en);
                    if (nbA >= 0) {
                        x.addProperty("appelNb", nbA);
                        x.addProperty("appelCoal", dip.coalitions().of(moi.id).name);
                    }
                }
                x.add("mercMoi", mm);
                x.add("mercEn", me);
                x.addProperty("enLigne", GuerreService.enLigne(en));
                JsonArray occ = new JsonArray();
                JsonArray perdus = new JsonArray();
                // États annexables de chaque membre du camp d'en face (pour qui traite
                // seulement), avec le nom du propriétaire s'il n'est pas l'ennemi direct.
                List<Nation> perdants = !traite ? List.<Nation>of()
                        : cf != null && campMoi >= 0 ? Conflits.membres(d, cf, 1 - campMoi) : List.<Nation>of();
                for (Nation perdant : perdants) for (int st : perdant.states) {
                    // States that `annexable` rejects are dropped. When the owner is not the
                    // direct enemy, its short name is appended after the state name.
                    if (!GuerreService.annexable(d, cf, moi, st)) continue;
                    Etat e = etats.parId(st);
                    JsonObject s = new JsonObject();
                    s.addProperty("id", st);
                    s.addProperty("nom", (e == null ? "?" : e.nom())
                            + (perdant.id.equals(en.id) ? "" : " · " + perdant.shortName()));
                    s.addProperty("cout", GuerreService.coutAnnexion(moi, perdant, st));
                    s.addProperty("horsBut", Regles.horsBut(moi, perdant, st));
                    s.addProperty("but", Regles.estBut(moi, perdant, st));
                    s.addProperty("occupe", g.occupations.containsKey(st));
                    s.addProperty("capitale", perdant.capitalState == st);
                    occ.add(s);
                }
                // Mes États occupés par cet ennemi.
                for (int st : moi.states) {
                    if (!en.id.equals(g.occupations.get(st))) continue;
                    Etat e = etats.parId(st);
                    JsonObject s = new JsonObject();
                    s.addProperty("id", st);
                    s.addProperty("nom", e == null ? "?" : e.nom());
                    perdus.add(s);
                }
                // États ennemis que je n'occupe pas : sur le front, ou accessibles
                // par débarquement.
                int front = 0, debarq = 0;
                // States the player already occupies are skipped. `Regles.front` returning 1
                // counts as front and 2 as landing; any other value counts as neither.
                for (int st : en.states) {
                    if (moi.id.equals(g.occupations.get(st))) continue;
                    int f = Regles.front(d, st, en, GuerreService.tenant(d, st), moi.id);
                    if (f == 1) front++;
                    else if (f == 2) debarq++;
                }
                x.addProperty("front", front);
                // Cible unique : la mienne, et celle de l'ennemi.
                if (GConfig.get(GConfig.CIBLE_UNIQUE)) {
                    int ci = Regles.cible(moi.id, en.id);
                    x.addProperty("cible", ci == 0 ? "" : Regles.nom(ci));
                    x.addProperty("cibleFigee", Regles.cibleFigee(moi.id, en.id));
                    int ce = Regles.cible(en.id, moi.id);
                    x.addProperty("cibleEnnemie", ce == 0 ? "" : Regles.nom(ce));
                }
                // Capitulation par points : seuil atteint dans un sens ou l'autre.
                x.addProperty("capitule", cf != null && campMoi >= 0 ? Regles.capituleCamp(d, cf, 1 - campMoi) : Regles.capitule(d, en, moi));
                x.addProperty("jeCapitule", cf != null && campMoi >= 0 ? Regles.capituleCamp(d, cf, campMoi) : Regles.capitule(d, moi, en));
                if (GConfig.get(GConfig.CAPITULATION)) {
                    JsonObject ci = new JsonObject();
                    int[] oc = Regles.occupes(g, en, moi.id);
                    // The enemy capital counts as taken when the enemy has one (non-zero) and any
                    // nation occupies it.
                    ci.addProperty("capitale", en.capitalState != 0 && g.occupations.containsKey(en.capitalState));
                    ci.addProperty("occupes", oc[0]);
                    // Percentage of the enemy's states, rounded up: 30% of 7 states gives (210 +
                    // 99) / 100 = 3.
                    ci.addProperty("besoin", (GConfig.get(GConfig.CAPITULATION_ETATS_PCT) * en.states.size() + 99) / 100);
                    ci.addProperty("seuil", GConfig.get(GConfig.CAPITULATION_POINTS));
                    x.add("capInfo", ci);
                }
                // Protection : minutes restantes, -1 = aucune.
                long prot = Regles.protection(d, moi, en);
                // A negative protection value means none and is sent as -1; otherwise minutes are
                // rounded up, so 1 ms left shows as 1.
                x.addProperty("protection", prot < 0 ? -1 : (prot + 59_999L) / 60_000L);
                // Zones accessibles seulement par débarquement.
                x.addProperty("debarquement", debarq);
                // Goals are keyed by (owner, target): `mb` holds the player's goals against this
                // enemy, and `eb` holds the enemy's goals against the player.
                GuerreData.Buts mb = g.buts.get(GuerreData.cle(moi.id, en.id));
                GuerreData.Buts eb = g.buts.get(GuerreData.cle(en.id, moi.id));
                if (mb != null && w != null) {
                    long lim = Regles.limiteButs(w);
                    // Goals stay editable only while they are unannounced and the war's goal
                    // deadline has not passed.
                    boolean modif = !mb.annonce && now < lim;
                    x.addProperty("butsModifiables", modif);
                    // The countdown is clamped to at least 1 even after the deadline, so it never
                    // reaches 0 or goes negative.
                    x.addProperty("butsDans", Math.max(1, (lim - now + 59_999L) / 60_000L));
                    JsonArray ids = new JsonArray();
                    for (int st : mb.etats) ids.add(st);
                    x.add("mesButs", ids);
                    x.addProperty("mesButsNoms", Regles.nomsEtats(mb.etats));
                    if (modif) {
                        JsonArray tous = new JsonArray();
                        List<Integer> ens = new ArrayList<>(en.states);
                        // Candidate states are sorted by name, with unknown states sorted as "?".
                        ens.sort(Comparator.comparing(st -> {
                            Etat e = etats.parId(st);
                            return e == null ? "?" : e.nom();
                        }));
                        for (int st : ens) {
                            // Seuls les États déjà visés ou encore possibles comme buts.
                            if (!mb.contient(st) && !Regles.butPossible(moi, st)) continue;
                            Etat e = etats.parId(st);
                            JsonObject s = new JsonObject();
                            s.addProperty("id", st);
                            s.addProperty("nom", e == null ? "?" : e.nom());
                            // The value is truncated to an int for display.
                            s.addProperty("valeur", (int) Regles.valeur(en, st));
                            s.addProperty("capitale", en.capitalState == st);
                            tous.add(s);
                        }
                        x.add("etatsEnnemi", tous);
                    }
                }
                if (eb != null && w != null) {
                    // Enemy goals are revealed only once announced, as an empty string when none
                    // were chosen. Until then, only the minutes left before the deadline are sent.
                    if (eb.annonce) x.addProperty("butsEnnemi", eb.etats.length == 0 ? "" : Regles.nomsEtats(eb.etats));
                    else x.addProperty("butsEnnemiDans", Math.max(1, (Regles.limiteButs(w) - now + 59_999L) / 60_000L));
                }
                x.add("occupes", occ);
                x.add("perdus", perdus);
                x.addProperty("etatsEnnemis", en.states.size());
                // Proposals use the same (sender, receiver) key: `recue` goes from the enemy to
                // the player, `envoyee` the other way.
                GuerreData.Proposition recue = g.propositions.get(GuerreData.cle(en.id, moi.id));
                GuerreData.Proposition envoyee = g.propositions.get(GuerreData.cle(moi.id, en.id));
                if (recue != null) x.add("recue", prop(recue, etats));
                if (envoyee != null) x.add("envoyee", prop(envoyee, etats));
                wars.add(x);
            }
        }
        o.add("guerres", wars);
        o.addProperty("butsMax", GConfig.get(GConfig.BUTS_MAX));
        o.addProperty("butPP", GConfig.get(GConfig.BUT_PP));
        o.addProperty("distDefense", GConfig.get(GConfig.DEFENSE_DISTANCE_FRONTIERE));
        o.addProperty("horsButPct", GConfig.get(GConfig.HORS_BUT_PCT));

        // Trêves en cours avec ma nation.
        JsonArray treves = new JsonArray();
        // Truce keys are nation UUID strings joined by "|". Expired truces and keys not containing
        // the player's nation id are skipped, and each other nation in a key yields one entry with
        // minutes left rounded up, at least 1.
        for (Map.Entry<String, Long> tr : g.treves.entrySet()) {
            if (moi == null || tr.getValue() <= now || !tr.getKey().contains(moi.id.toString())) continue;
            for (String part : tr.getKey().split("\\|")) {
                Nation autre = part.equals(moi.id.toString()) ? null : d.byId(UUID.fromString(part));
                if (autre == null) continue;
                JsonObject t0 = new JsonObject();
                t0.addProperty("nom", autre.officialName());
                t0.addProperty("fin", Math.max(1, (tr.getValue() - now + 59_999L) / 60_000L));
                treves.add(t0);
            }
        }
        o.add("treves", treves);
        // Adds the public conflict list and the selected conflict's detail.
        conflits(o, sp, d, g, moi);
        // Captures en cours.
        JsonArray caps = new JsonArray();
        // Captures are listed for every state in `GuerreData`, not only this player's wars. States
        // or nations that no longer resolve are skipped, and progress is floored to a percent, so
        // 0.456 gives 45.
        for (Map.Entry<Integer, GuerreData.Capture> en : g.captures.entrySet()) {
            Etat e = etats.parId(en.getKey());
            Nation n = d.byId(en.getValue().nation);
            if (e == null || n == null) continue;
            JsonObject c = new JsonObject();
            c.addProperty("etat", e.nom());
            c.addProperty("par", n.shortName());
            c.addProperty("pct", (int) Math.floor(en.getValue().progres * 100));
            caps.add(c);
        }
        o.add("captures", caps);
        return o;
    }

    /** Liste, conflit sélectionné, camps, issues : publics. */
    static void conflits(JsonObject o, ServerPlayer sp, NationData d, GuerreData g, Nation moi) {
        // Les actifs d'abord, puis les terminés, du plus récent au plus ancien.
        List<Conflits.Conflit> liste = new ArrayList<>(g.conflits);
        // Active conflicts come first. Among them the latest start comes first; among ended ones
        // the latest end comes first, because b is compared against a.
        liste.sort((a, b) -> a.actif() != b.actif() ? (a.actif() ? -1 : 1)
                : Long.compare(b.actif() ? b.debut : b.fin, a.actif() ? a.debut : a.fin));
        JsonArray arr = new JsonArray();
        for (Conflits.Conflit c : liste) {
            JsonObject x = new JsonObject();
            x.addProperty("id", c.id);
            Nation n1 = d.byId(c.declarant);
            Nation n2 = d.byId(c.cible);
            // Each side uses its short name, falling back to the name stored in the conflict when
            // the nation no longer exists.
            x.addProperty("titre", (n1 == null ? c.nom(c.declarant) : n1.shortName())
                    + " / " + (n2 == null ? c.nom(c.cible) : n2.shortName()));
            x.addProperty("actif", c.actif());
            // Flags the conflicts in which the player's combat nation holds a camp.
            x.addProperty("moi", moi != null && c.camps.containsKey(moi.id));
            arr.add(x);
        }
        o.add("conflits", arr);
        // The stored selection is used when it still resolves; otherwise the first conflict of the
        // sorted list is shown. With no conflicts, no "detail" key is added.
        Integer sel = SELECTION.get(sp.getUUID());
        Conflits.Conflit c = sel == null ? null : Conflits.parId(sel);
        if (c == null && !liste.isEmpty()) c = liste.get(0);
        if (c == null) return;
        JsonObject x = new JsonObject();
        x.addProperty("id", c.id);
        x.addProperty("declarant", c.nom(c.declarant));
        x.addProperty("cible", c.nom(c.cible));
        x.addProperty("debut", c.debut);
        x.addProperty("fin", c.fin);
        x.addProperty("buts", c.buts);
        JsonArray camps = new JsonArray();
        // Members of camps 0 and 1 are gathered from the values of `c.camps`. Their stats are
        // summed, and losses are added index by index over `Categories.IDS`.
        for (int camp = 0; camp < 2; camp++) {
            JsonObject k = new JsonObject();
            JsonArray noms = new JsonArray();
            int morts = 0, dirigeants = 0, captures = 0, liberations = 0;
            double points = 0;
            int[] pertes = new int[Categories.IDS.length];
            for (Map.Entry<UUID, Integer> en : c.camps.entrySet()) {
                if (en.getValue() != camp) continue;
                noms.add(c.nom(en.getKey()));
                Conflits.Stats s = c.stats.get(en.getKey());
                if (s != null) {
                    morts += s.morts;
                    dirigeants += s.dirigeants;
                    captures += s.captures;
                    liberations += s.liberations;
                    for (int i = 0; i < pertes.length; i++) pertes[i] += s.pertes[i];
                }
                // Points are added for every member, including members without a stats entry.
                points += Conflits.points(d, c, en.getKey());
            }
            k.add("noms", noms);
            k.addProperty("morts", morts);
            k.addProperty("dirigeants", dirigeants);
            k.addProperty("captures", captures);
            k.addProperty("liberations", liberations);
            k.addProperty("points", (int) Math.floor(points));
            JsonArray p = new JsonArray();
            for (int v : pertes) p.add(v);
            k.add("pertes", p);
            camps.add(k);
        }
        x.add("camps", camps);
        JsonArray issues = new JsonArray();
        // Each outcome is copied as an array of strings.
        for (String[] i : c.issues) {
            JsonArray a = new JsonArray();
            for (String s : i) a.add(s);
            issues.add(a);
        }
        x.add("issues", issues);
        o.add("detail", x);
    }

    /**
     * Turns a peace proposal into client form. State ids become names, with "?" for unknown
     * states; the puppet flag, reparations and time are copied as they are.
     */
    static JsonObject prop(GuerreData.Proposition p, Etats etats) {
        JsonObject o = new JsonObject();
        JsonArray noms = new JsonArray();
        for (int st : p.etats()) {
            Etat e = etats.parId(st);
            noms.add(e == null ? "?" : e.nom());
        }
        o.add("etats", noms);
        o.addProperty("fantoche", p.fantoche());
        o.addProperty("reparations", p.reparations());
        o.addProperty("quand", p.quand());
        return o;
    }

    /** Ouvre l'écran de guerre pour un joueur. */
    public static void ouvrir(ServerPlayer sp) {
        // The screen is not sent while the state map is not loaded; the player gets an error
        // message instead.
        if (!Etats.estCharge()) {
            sp.sendSystemMessage(Msg.error("Carte des États non chargée."));
            return;
        }
        GuerreNet.envoyer(sp, GSON.toJson(vue(sp)));
    }

    /** Rafraîchit l'écran de guerre du joueur. */
    public static void rafraichir(ServerPlayer sp) {
        // Silently does nothing while the map is unloaded or when `GuerreNet.client` reports no
        // client screen. The payload is marked with `maj` set to true.
        if (!Etats.estCharge() || !GuerreNet.client(sp)) return;
        JsonObject v = vue(sp);
        v.addProperty("maj", true);
        GuerreNet.envoyer(sp, GSON.toJson(v));
    }

    /** Traite une action envoyée par l'écran de guerre. */
    public static void action(ServerPlayer sp, String action, String arg) {
        // Actions are ignored until the server reference is set and the state map is loaded.
        if (GuerreService.server == null || !Etats.estCharge()) return;
        // A map request is answered before the `tropVite` check, so it is never throttled.
        if (action.equals("carte")) {
            GuerreCarte.envoyer(sp);
            return;
        }
        // A throttled action is dropped with no message and no refresh.
        if (GuerreService.tropVite(sp)) return;
        NationData d = GuerreService.nations();
        Nation moi = Mercenaires.combattant(d, sp.getUUID());
        // Any error is collected here, shown once after the switch, and then the screen is
        // reopened; only the map-related branches return early and skip that step.
        String err = null;
        try {
            switch (action) {
                // "ouvrir" does nothing by itself; the refresh at the end does the work.
                case "ouvrir" -> {
                }
                case "points" -> {
                    // A malformed UUID throws, and the catch below turns that into the generic
                    // invalid-request error.
                    Nation enx = d.byId(UUID.fromString(arg));
                    if (moi == null || enx == null) err = "Nation introuvable.";
                    else {
                        Etats etats = Etats.get();
                        GuerreData g = GuerreService.data();
                        sp.sendSystemMessage(Msg.info(Tr.f("Points de contrôle de %s :", enx.officialName())));
                        for (int st : enx.states) {
                            Etat e = etats.parId(st);
                            int[] p = GuerreService.point(st);
                            UUID occ = g.occupations.get(st);
                            String fr1 = "";
                            // The front label is computed only for states the player does not
                            // occupy: 1 means front, 2 means landing, anything else means off the
                            // front.
                            if (occ == null || !moi.id.equals(occ)) {
                                int f = Regles.front(d, st, enx, GuerreService.tenant(d, st), moi.id);
                                fr1 = f == 1 ? Tr.f(" · front")
                                        : f == 2 ? Tr.f(" · débarquement")
                                        : Tr.f(" · hors front");
                            }
                            // Each line shows the state name, the two values returned by
                            // `GuerreService.point`, and any occupation and front labels.
                            sp.sendSystemMessage(Msg.info(Tr.f("%s : %s %s%s", e == null ? "?" : e.nom(),
                                    p[0], p[1],
                                    (occ == null ? ""
                                            : moi.id.equals(occ) ? Tr.f(" (occupé par vous)")
                                            : Tr.f(" (occupé)")) + fr1)));
                        }
                        sp.sendSystemMessage(Msg.info(Tr.f("Vos points de contrôle : « /guerre points » ; le chef les déplace avec « /guerre point » (en paix).")));
                    }
                }
                case "accepter", "refuser" -> {
                    // The argument is "nationId|when"; `quand` is -1 when the second part is
                    // absent, and a non-numeric part throws into the catch.
                    String[] parts = arg.split("\\|");
                    Nation de = d.byId(UUID.fromString(parts[0]));
                    long quand = parts.length > 1 ? Long.parseLong(parts[1]) : -1;
                    if (moi == null || de == null) err = "Nation introuvable.";
                    else err = action.equals("accepter")
                            ? GuerreService.accepter(sp, moi, de, quand)
                            : GuerreService.refuser(sp, moi, de);
                }
                case "blanche" -> {
                    Nation att = d.byId(UUID.fromString(arg));
                    if (moi == null || att == null) err = "Nation introuvable.";
                    else err = GuerreService.imposerBlanche(sp, moi, att);
                }
                case "proposer" -> {
                    // Expects a JSON object with "ennemi", "etats", "fantoche" and "reparations";
                    // a missing field or a wrong type throws a runtime exception, which is
                    // reported as an invalid request.
                    JsonObject j = JsonParser.parseString(arg).getAsJsonObject();
                    Nation en = d.byId(UUID.fromString(j.get("ennemi").getAsString()));
                    if (moi == null || en == null) err = "Nation introuvable.";
                    else {
                        JsonArray a = j.getAsJsonArray("etats");
                        int[] etats = new int[a.size()];
                        for (int i = 0; i < etats.length; i++) etats[i] = a.get(i).getAsInt();
                        err = GuerreService.proposer(sp, moi, en, etats,
                                j.get("fantoche").getAsBoolean(), j.get("reparations").getAsInt());
                        if (err == null) sp.sendSystemMessage(Msg.ok("Proposition de paix envoyée."));
                    }
                }
                case "pointDefense" -> err = GuerreService.placerPoint(sp, false);
                case "buts", "butsCarte" -> {
                    JsonObject j = JsonParser.parseString(arg).getAsJsonObject();
                    Nation cible = d.byId(UUID.fromString(j.get("ennemi").getAsString()));
                    if (moi == null || cible == null) err = "Nation introuvable.";
                    else {
                        JsonArray a = j.getAsJsonArray("etats");
                        // At most 200 state ids are read; any extra ids are ignored.
                        int[] ids = new int[Math.min(a.size(), 200)];
                        for (int i = 0; i < ids.length; i++) ids[i] = a.get(i).getAsInt();
                        err = Regles.fixerButs(sp, moi, cible, ids);
                        // The map variant shows its error, resends the map and returns, so the war
                        // screen is not reopened.
                        if (action.equals("butsCarte")) {
                            if (err != null) sp.sendSystemMessage(Msg.error(err));
                            GuerreCarte.envoyer(sp);
                            return;
                        }
                        if (err == null) sp.sendSystemMessage(Msg.ok(Tr.f("Buts de guerre enregistrés : %s.",
                                ids.length == 0 ? Tr.f("aucun") : Regles.nomsEtats(ids))));
                    }
                }
                case "justifier", "annulerJustif" -> {
                    JsonObject j = JsonParser.parseString(arg).getAsJsonObject();
                    Nation riv = d.byId(UUID.fromString(j.get("cible").getAsString()));
                    // Sur la nation réelle du joueur, pas celle pour laquelle il combat.
                    moi = d.ofPlayer(sp.getUUID());
                    if (moi == null || riv == null) err = "Nation introuvable.";
                    else if (action.equals("justifier")) {
                        JsonArray a = j.getAsJsonArray("etats");
                        // At most 50 state ids are read for a justification.
                        int[] ids = new int[Math.min(a.size(), 50)];
                        for (int i = 0; i < ids.length; i++) ids[i] = a.get(i).getAsInt();
                        err = Regles.justifier(sp, moi, riv, ids);
                    } else {
                        err = Regles.annulerJustif(sp, moi, riv);
                        if (err == null) sp.sendSystemMessage(Msg.ok(Tr.f("Revendications contre %s abandonnées.", riv.officialName())));
                    }
                    // Both justification actions always report their error, resend the map and
                    // return without reopening the war screen.
                    if (err != null) sp.sendSystemMessage(Msg.error(err));
                    GuerreCarte.envoyer(sp);
                    return;
                }
                case "cibler", "ciblerCarte" -> {
                    JsonObject jc = JsonParser.parseString(arg).getAsJsonObject();
                    Nation enc = d.byId(UUID.fromString(jc.get("ennemi").getAsString()));
                    if (moi == null || enc == null) err = "Nation introuvable.";
                    else err = Regles.cibler(sp, moi, enc, jc.get("etat").getAsInt());
                    // Only the map variant returns early; plain "cibler" falls through to the
                    // shared error report and screen refresh.
                    if (action.equals("ciblerCarte")) {
                        if (err != null) sp.sendSystemMessage(Msg.error(err));
                        GuerreCarte.envoyer(sp);
                        return;
                    }
                }
                // Appel à la coalition.
                case "appelCoalition" -> {
                    Nation eap = d.byId(UUID.fromString(arg));
                    err = (moi == null || eap == null) ? "Nation introuvable."
                            : AppelCoalition.appeler(sp, moi, eap);
                }
                // Stores the id without checking it; `conflits` falls back to the first conflict
                // if the id does not resolve. A non-numeric argument throws into the catch.
                case "conflit" -> SELECTION.put(sp.getUUID(), Integer.parseInt(arg));
                case "cessez", "cessezAccepter", "cessezRefuser" -> {
                    JsonObject jcf = JsonParser.parseString(arg).getAsJsonObject();
                    Nation ecf = d.byId(UUID.fromString(jcf.get("ennemi").getAsString()));
                    if (moi == null || ecf == null) err = "Nation introuvable.";
                    else if (action.equals("cessez")) err = CessezLeFeu.proposer(sp, moi, ecf, jcf.get("heures").getAsInt());
                    else if (action.equals("cessezAccepter")) err = CessezLeFeu.accepter(sp, moi, ecf);
                    else err = CessezLeFeu.refuser(sp, moi, ecf);
                }
                case "carte" -> {
                    GuerreCarte.envoyer(sp);
                    return;
                }
                default -> err = "Action inconnue.";
            }
        } catch (RuntimeException e) {
            // Any runtime failure in parsing or in the delegated calls becomes this single generic
            // message.
            err = "Requête invalide.";
        }
        if (err != null) sp.sendSystemMessage(Msg.error(err));
        // A failure while rebuilding the screen is logged instead of propagating out of the action
        // handler.
        try {
            ouvrir(sp);
        } catch (RuntimeException e) {
            PaxGuerre.LOGGER.error("Écran de guerre", e);
        }
    }
}
