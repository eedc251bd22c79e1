package fr.beltavan.guerre.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.beltavan.guerre.network.GuerreNet;
import fr.beltavan.territoires.client.NationScreenBase;
import fr.beltavan.territoires.client.PaxTerritoiresClient;
import fr.beltavan.territoires.client.ui.FlatButton;
import fr.beltavan.territoires.client.ui.Theme;
import fr.beltavan.territoires.network.NationViewPayload;
import fr.beltavan.territoires.util.Tr;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

/** Onglet Guerre : guerres en cours, préavis, propositions de paix. */
public final class GuerreScreen extends Screen {
    private JsonObject v;
    private String selId = "";
    private final Set<Integer> choix = new LinkedHashSet<>();
    private boolean fantoche;
    private int reparations;

    /** Lignes de texte {y, texte, couleur} posées par init() et dessinées par dessiner(). */
    private final List<Object[]> lignes = new ArrayList<>();
    private int scoreY = -1;   // ordonnée de la barre de l'avance
    private int score;
    /** Vue « buts de guerre » : sélection des régions-cibles. */
    private boolean modeButs;
    private final Set<Integer> butsChoix = new LinkedHashSet<>();
    private String butsPour = "";
    private int pageButs;       // page de la grille des buts de guerre
    /** 0 = toutes les guerres de la nation, 1 = tous les conflits du monde. */
    private int onglet;
    private int pageConflits;   // page de la liste des conflits
    /** Tableau du bilan d'un conflit (libellé, col. attaquants, col. défenseurs, couleur du libellé). */
    private final List<Object[]> tableau = new ArrayList<>();
    private int colA, colB;     // abscisses des colonnes du tableau
    private int defil;          // défilement partagé des zones de texte (molette)
    private int largeur = 200;  // largeur courante pour rompre les lignes longues
    private int bas;            // bas de pile du contenu (pour le défilement)
    private int debutContenu = -1; // 1er widget du panneau droit, décalé au défilement
    private boolean guide;      // panneau « comment ça marche » ouvert
    private boolean traiteOuvert; // assemblage du traité de paix affiché
    /** Durée du prochain cessez-le-feu proposé, en heures (gardée entre les constructions). */
    private int cessezH = 24;

    public GuerreScreen(String json) {
        super(Component.literal(t("Guerre")));
        v = JsonParser.parseString(json).getAsJsonObject();
    }

    static String t(String fr, Object... a) {
        try { return I18n.exists(fr) ? I18n.get(fr, a) : String.format(fr, a); }
        catch (RuntimeException e) { return fr; }
    }

    void maj(String json) {
        v = JsonParser.parseString(json).getAsJsonObject();
        rebuildWidgets();
    }

    private JsonObject guerre() {
        JsonArray g = v.getAsJsonArray("guerres");
        for (JsonElement e : g) {
            if (e.getAsJsonObject().get("id").getAsString().equals(selId)) return e.getAsJsonObject();
        }
        if (!g.isEmpty()) {
            selId = g.get(0).getAsJsonObject().get("id").getAsString();
            choix.clear(); fantoche = false; reparations = 0;
            return g.get(0).getAsJsonObject();
        }
        return null;
    }

    private static void action(String a, String arg) {
        PacketDistributor.sendToServer(new GuerreNet.Action(a, arg));
    }

    @Override
    protected void init() {
        lignes.clear();
        tableau.clear();
        scoreY = -1;
        debutContenu = -1;
        bas = 0;
        // Barre d'onglets commune à tout le panneau nation.
        if (onglets()) {
            NationScreenBase.addTabs(this, font, width, -3, t -> {
                if (t != -3) {
                    if (t == -1) this.minecraft.setScreen(null);
                    NationScreenBase.openTab(this.minecraft, t);
                }
            });
        }
        int gw = Math.min(150, width / 4);
        addRenderableWidget(new FlatButton(width - gw - 8, haut() - 28, gw, 16,
                guide ? t("← Retour") : t("? Comment ça marche"), FlatButton.Style.NORMAL,
                () -> { guide = !guide; defil = 0; rebuildWidgets(); }));
        // Vue « Comment ça marche » : remplace le panneau droit, rien d'autre.
        if (guide) {
            addRenderableWidget(new FlatButton(width / 2 - 50, height - 24, 100, 18, t("Fermer"),
                    FlatButton.Style.NORMAL, this::onClose));
            largeur = width - 30;
            int py = haut() + 2;
            for (String[] e : GUIDE) {
                if (!e[0].isEmpty()) py = ligne(py, t(e[0]), -993654, 11);
                py = ligne(py, (e[0].isEmpty() ? "• " : "") + t(e[1]), -1514804, 14);
            }
            defiler(py);
            return;
        }
        // Bascule entre les guerres de la nation et tous les conflits.
        if (!modeButs) {
            addRenderableWidget(new FlatButton(width - 10 - Math.min(170, width / 3), height - 26,
                    Math.min(170, width / 3), 20,
                    onglet == 0 ? t("Toutes les guerres") : t("Mes guerres"),
                    FlatButton.Style.NORMAL, () -> { onglet = 1 - onglet; defil = 0;
                        rebuildWidgets(); }));
        }
        // ── 2e onglet : tous les conflits du monde (défilement + bilan défilable) ─────
        if (onglet == 1 && !modeButs) {
            addRenderableWidget(new FlatButton(width / 2 - 50, height - 26, 100, 20, t("Fermer"),
                    FlatButton.Style.NORMAL, this::onClose));
            initToutes();
            return;
        }
        // ── Vue « buts de guerre » : grille des régions ennemies à sélectionner ─────
        if (modeButs) {
            JsonObject wb = guerre();
            if (wb == null || !wb.has("etatsEnnemi") || !wb.get("butsModifiables").getAsBoolean()) {
                modeButs = false; // plus rien à choisir : on revient au panneau normal
            } else { initButs(wb); return; }
        }
        int left = 10, top = haut();
        int lw = Math.min(170, width / 3);
        JsonArray g = v.getAsJsonArray("guerres");
        JsonObject w = guerre();
        // Colonne 1 : liste des guerres.
        int y = top;
        for (JsonElement e : g) {
            JsonObject x = e.getAsJsonObject();
            String id = x.get("id").getAsString();
            String lab = (id.equals(selId) ? "▶ " : "") + x.get("nom").getAsString()
                    + " (" + signe(x.get("score").getAsInt()) + ")";
            addRenderableWidget(new FlatButton(left, y, lw, 20, lab, FlatButton.Style.NORMAL,
                    () -> { defil = 0; selId = id; choix.clear(); traiteOuvert = false; fantoche = false;
                        reparations = 0; rebuildWidgets(); }));
            y += 22;
            if (y > height - 60) break;
        }
        addRenderableWidget(new FlatButton(width / 2 - 50, height - 26, 100, 20, t("Fermer"),
                FlatButton.Style.NORMAL, this::onClose));
        if (w != null)
        addRenderableWidget(new FlatButton(left, height - 26, lw, 20, t("Points de contrôle"),
                FlatButton.Style.NORMAL, () -> { action("points", selId); onClose(); }));
        if (w == null) return;
        // Colonne 2 : détail du conflit sélectionné.
        int x0 = left + lw + 12, pw = width - x0 - 10;
        int py = top;
        largeur = pw;
        debutContenu = renderables.size();
        boolean negocie = v.get("negocie").getAsBoolean();
        boolean traite = w.has("traite") ? w.get("traite").getAsBoolean() : negocie;
        score = w.get("score").getAsInt();
        if (!w.get("effective").getAsBoolean())
            py = ligne(py, t("Préavis : les combats commencent dans %s min.", w.get("debutDans").getAsLong()), -2056112, 14);
        else
            py = ligne(py, t("En guerre contre %s (%s joueur(s) connecté(s)).", w.get("nom").getAsString(), w.get("enLigne").getAsInt()), -1, 14);
        if (v.has("contrat")) py = ligne(py, v.get("contrat").getAsString(), -7357297, 12);
        if (v.has("exil")) for (String l : v.get("exil").getAsString().split("\n"))
            py = ligne(py, l, -7357297, 12);
        if (w.has("capitule") && w.get("capitule").getAsBoolean() && traite && !traiteOuvert)
            py = ligne(py, t("⚑ L'ennemi a capitulé : bouton « Imposer la paix » plus bas ↓"), -11654, 12);
        else if (w.has("jeCapitule") && w.get("jeCapitule").getAsBoolean())
            py = ligne(py, t("⚑ Votre camp a capitulé : l'ennemi va imposer sa paix."), -36752, 12);
        scoreY = py; // la barre de l'avance y est tracée par dessiner()
        py += 18;
        if (w.has("ptsMoi"))
            py = ligne(py, t("Votre camp (%s nation(s)) : %s points · camp ennemi (%s) : %s points",
                    w.get("nbMoi").getAsInt(), w.get("ptsMoi").getAsInt(),
                    w.get("nbEn").getAsInt(), w.get("ptsEn").getAsInt()), -1, 12);
        // Mode traité : assemblage « Imposer la paix » (capitulation) ou « Proposer la paix »
        // (pourparlers ouverts).
        boolean recue = w.has("recue");
        boolean ouvert = traiteOuvert && traite && !recue;
        if (ouvert) {
            addRenderableWidget(new FlatButton(x0, py, Math.min(220, pw), 20,
                    t("← Retour aux combats"), FlatButton.Style.NORMAL,
                    () -> { traiteOuvert = false; defil = 0; rebuildWidgets(); }));
            py += 26;
        }
        // Tout le bloc « combats » est masqué à l'ouverture du traité.
        if (!ouvert) {
        // Cessez-le-feu : les combats sont suspendus (aucun kill, capture ni point).
        if (w.has("cessezDans")) {
            py = ligne(py, t("🏳 Cessez-le-feu : aucun combat entre les deux camps, fin %s.",
                    dans(w.get("cessezDans").getAsLong())), -7357297, 12);
        } else if (w.has("cessezRecu")) {
            py = ligne(py, t("🏳 L'ennemi propose un cessez-le-feu de %s h (pas de combats ni de"
                    + " points, occupations conservées).", w.get("cessezRecu").getAsInt()), -7357297, 12);
            if (traite) {
                addRenderableWidget(new FlatButton(x0, py, 120, 20, t("Accepter"),
                        FlatButton.Style.PRIMARY, () -> actionCessez("cessezAccepter", 0)));
                addRenderableWidget(new FlatButton(x0 + 126, py, 120, 20, t("Refuser"),
                        FlatButton.Style.DANGER, () -> actionCessez("cessezRefuser", 0)));
                py += 24;
            }
        } else if (w.has("cessezEnvoye")) {
            py = ligne(py, t("🏳 Cessez-le-feu de %s h proposé : en attente de réponse.",
                    w.get("cessezEnvoye").getAsInt()), -5592406, 12);
        } else if (traite && v.has("cessezMax") && v.get("cessezMax").getAsInt() > 0) {
            int cmax = v.get("cessezMax").getAsInt();
            cessezH = Math.min(cessezH, cmax); // jamais au-dessus du plafond du camp
            addRenderableWidget(new FlatButton(x0, py, Math.min(260, pw - 64), 20,
                    t("🏳 Proposer un cessez-le-feu : %s h", cessezH), FlatButton.Style.NORMAL,
                    () -> actionCessez("cessez", cessezH)));
            addRenderableWidget(new FlatButton(x0 + Math.min(260, pw - 64) + 4, py, 56, 20, t("Durée"),
                    FlatButton.Style.NORMAL, () -> {
                int[] d = {12, 24, 48, 72, 168};
                int nxt = d[0];
                for (int h : d) if (h > cessezH && h <= cmax) { nxt = h; break; }
                cessezH = Math.min(nxt, cmax);
                rebuildWidgets();
            }));
            py += 24;
        }
        // Appel de la coalition aux armes (à l'initiateur, s'il reste des membres à appeler).
        if (w.has("appelNb")) {
            int nbA = w.get("appelNb").getAsInt();
            if (nbA > 0) {
                addRenderableWidget(new FlatButton(x0, py, Math.min(360, pw), 20,
                        t("📯 Appeler la coalition aux armes (%s membre(s))", nbA),
                        FlatButton.Style.PRIMARY, () -> action("appelCoalition", selId)));
                py += 24;
            } else py = ligne(py, t("📯 Coalition « %s » : tous les membres disponibles ont été"
                    + " appelés.", lisible(w.get("appelCoal").getAsString())), -5592406, 12);
        }
        JsonArray mp = w.getAsJsonArray("mesPoints"), sp = w.getAsJsonArray("sesPoints");
        py = ligne(py, t("Vous : kills %s · véhicules %s · captures %s · occupation %s", n(mp, 0), n(mp, 1), n(mp, 2), n(mp, 3)), -6625894, 11);
        py = ligne(py, t("Ennemi : kills %s · véhicules %s · captures %s · occupation %s", n(sp, 0), n(sp, 1), n(sp, 2), n(sp, 3)), -25958, 14);
        py = ligne(py, t("Front : %s État(s) ennemi(s) attaquable(s) · %s par débarquement", w.get("front").getAsInt(), w.get("debarquement").getAsInt()), -4144960, 12);
        // UNE cible par créneau, choisie sur la carte tant qu'elle n'est pas figée.
        if (w.has("cible")) {
            String cible = w.get("cible").getAsString();
            if (!cible.isEmpty()) {
                py = ligne(py, t("⚔ Cible de ce créneau : %s", cible)
                        + (w.get("cibleFigee").getAsBoolean()
                                ? t(" (figée jusqu'à la fin du créneau)")
                                : t(" (modifiable jusqu'à l'ouverture des combats)")), -48060, 12);
            } else py = ligne(py, t("⚔ Aucune cible : une seule région attaquable par créneau."
                    + " Choisissez-la sur la carte (« Attaquer cette région »)."), -48060, 12);
            if (negocie && onglets() && (cible.isEmpty() || !w.get("cibleFigee").getAsBoolean())) {
                addRenderableWidget(new FlatButton(x0, py, Math.min(220, pw), 20,
                        t("Choisir la région sur la carte"), FlatButton.Style.PRIMARY,
                        () -> { minecraft.setScreen(null); NationScreenBase.openTab(minecraft, -1); }));
                py += 22;
            }
            String ce = w.get("cibleEnnemie").getAsString();
            if (!ce.isEmpty()) {
                py = ligne(py, t("⚠ L'ennemi attaque %s : défendez son point de contrôle !", ce), -36752, 12);
                if (negocie) {
                    py = ligne(py, t("Vous pouvez placer son point de défense où vous voulez dans"
                            + " la région (à l'air libre, à %s blocs au moins de la frontière, une"
                            + " fois par créneau) : allez-y, puis :",
                            v.has("distDefense") ? v.get("distDefense").getAsInt() : 160), -4144960, 11);
                    addRenderableWidget(new FlatButton(x0, py, Math.min(220, pw), 20,
                            t("Placer le point de défense ici"), FlatButton.Style.PRIMARY,
                            () -> action("pointDefense", "")));
                    py += 22;
                }
            }
        }
        // Capitulations.
        if (w.has("capitule") && w.get("capitule").getAsBoolean())
            py = ligne(py, t("⚑ %s a capitulé : votre paix lui sera imposée.", w.get("nom").getAsString()), -11654, 12);
        else if (w.has("capInfo")) {
            JsonObject ci = w.getAsJsonObject("capInfo");
            int seuil = ci.get("seuil").getAsInt();
            py = ligne(py, t("Capitulation de l'ennemi : capitale %s · États occupés %s/%s",
                    ci.get("capitale").getAsBoolean() ? t("occupée") : t("libre"),
                    ci.get("occupes").getAsInt(), ci.get("besoin").getAsInt())
                    + (seuil > 0 ? t(" · ou points nets %s/%s", score, seuil) : ""), -4144960, 12);
        }
        if (w.has("jeCapitule") && w.get("jeCapitule").getAsBoolean())
            py = ligne(py, t("⚑ Votre nation a capitulé : l'ennemi peut vous imposer sa paix."), -36752, 12);
        // Paix blanche : possible quand l'attaquant n'a rien pris.
        long prot = w.has("protection") ? w.get("protection").getAsLong() : -1;
        if (prot == 0 && negocie) {
            FlatButton bl = new FlatButton(x0, py, Math.min(300, pw), 20, t("Imposer la paix blanche (l'attaquant n'a rien pris)"),
                    FlatButton.Style.DANGER, () -> action("blanche", selId));
            addRenderableWidget(bl);
            py += 22;
        } else if (prot > 0) py = ligne(py, t("S'il n'occupe toujours rien, vous pourrez imposer la paix blanche %s.", dans(prot)), -4144960, 12);
        // Buts de guerre (propres à cette guerre, ouvrent leur sélection).
        if (w.has("mesButs")) {
            if (w.get("butsModifiables").getAsBoolean() && negocie) {
                FlatButton bb = new FlatButton(x0, py, Math.min(300, pw), 20,
                        t("Buts de guerre (%s) · annonce %s",
                                w.getAsJsonArray("mesButs").size(), dans(w.get("butsDans").getAsLong())),
                        FlatButton.Style.NORMAL, () -> ouvrirButs(w));
                addRenderableWidget(bb);
                py += 22;
            } else {
                String mb = w.get("mesButsNoms").getAsString();
                py = ligne(py, mb.isEmpty() ? t("Vos buts de guerre : aucun (annexions à %s %% du prix).", v.get("horsButPct").getAsInt())
                        : t("Vos buts de guerre : %s", mb), -2039648, 12);
            }
        }
        if (w.has("butsEnnemi")) {
            String eb = w.get("butsEnnemi").getAsString();
            py = ligne(py, eb.isEmpty() ? t("L'ennemi n'a aucun but de guerre.")
                    : t("Buts de guerre de l'ennemi : %s", eb), -36752, 12);
        } else if (w.has("butsEnnemiDans"))
            py = ligne(py, t("L'ennemi choisit ses buts de guerre (annonce %s).", dans(w.get("butsEnnemiDans").getAsLong())), -36752, 12);
        // Mercenaires et volontaires engagés dans cette guerre.
        JsonArray mm = w.has("mercMoi") ? w.getAsJsonArray("mercMoi") : new JsonArray();
        JsonArray me = w.has("mercEn") ? w.getAsJsonArray("mercEn") : new JsonArray();
        if (!mm.isEmpty())
            py = ligne(py, t("Mercenaires et volontaires de votre camp : %s", joindre(mm)), -6625894, 12);
        if (!me.isEmpty())
            py = ligne(py, t("Mercenaires et volontaires ennemis : %s", joindre(me)), -25958, 12);
        if (negocie)
            py = ligne(py, t("Engager un joueur d'une nation en paix : /guerre recruter"
                    + " <joueur> <pax par jour> [jours] (0 pax = volontaire)."), -9408400, 12);
        // Résultats : États perdus.
        JsonArray perdus0 = w.getAsJsonArray("perdus");
        StringBuilder pl0 = new StringBuilder();
        for (JsonElement e : perdus0) pl0.append(pl0.length() == 0 ? "" : ", ").append(e.getAsJsonObject().get("nom").getAsString());
        py = ligne(py + 2, perdus0.isEmpty() ? t("Aucun de vos États n'est occupé.")
                : t("Vos États occupés par l'ennemi : %s", pl0),
                perdus0.isEmpty() ? -5592406 : -36752, 14);
        if (traite && !recue) {
            boolean impose0 = w.has("capitule") && w.get("capitule").getAsBoolean();
            py += 4;
            addRenderableWidget(new FlatButton(x0, py, Math.min(260, pw), 20,
                    impose0 ? t("⚑ Imposer la paix…") : t("🕊 Proposer la paix…"),
                    impose0 ? FlatButton.Style.PRIMARY : FlatButton.Style.NORMAL,
                    () -> { traiteOuvert = true; defil = 0; rebuildWidgets(); }));
            py += 24;
            py = ligne(py, impose0 ? t("L'ennemi a capitulé : choisissez ce que vous lui imposez.")
                    : t("Mettre fin à la guerre : choisissez vos exigences, payées avec l'avance de"
                    + " votre camp. L'ennemi peut refuser ; les combats continuent en attendant."), -5592406, 12);
        }
        } // fin du bloc « combats » masqué par le traité
        py += 2;
        // Mode traité : les exigences que votre camp peut réclamer.
        JsonArray occ = w.getAsJsonArray("occupes");
        if (ouvert) py = ligne(py, t("Traité de paix : États que votre camp peut exiger : %s", occ.size())
                + (!occ.isEmpty() ? t(" (cliquez pour les exiger)") : ""), -11654, 12);
        int bw = Math.min(260, pw), max = 40, n = 0;
        for (JsonElement e : ouvert ? occ : new JsonArray()) {
            if (n++ >= max) {
                py = ligne(py, t("… et %s autre(s)", occ.size() - max), -5592406, 12);
                break;
            }
            JsonObject s = e.getAsJsonObject();
            int id = s.get("id").getAsInt();
            String lab = (choix.contains(id) ? "☑ " : "☐ ") + s.get("nom").getAsString()
                    + (s.get("capitale").getAsBoolean() ? t(" (capitale)") : "")
                    + (s.has("but") && s.get("but").getAsBoolean() ? t(" (but)") : "")
                    + (s.has("occupe") && !s.get("occupe").getAsBoolean() ? t(" (non occupé)") : "")
                    + (s.has("horsBut") && s.get("horsBut").getAsBoolean() ? t(" (hors but)") : "")
                    + "  −" + s.get("cout").getAsInt();
            FlatButton b = new FlatButton(x0, py, bw, 20, lab, FlatButton.Style.NORMAL,
                    () -> { if (!choix.remove(id)) choix.add(id); rebuildWidgets(); });
            b.active = traite && w.get("recue") == null;
            addRenderableWidget(b);
            py += 22;
        }
        if (ouvert) {
        int cf = v.get("fantocheCout").getAsInt(), rmax = v.get("reparationsMax").getAsInt();
        FlatButton f = new FlatButton(x0, py, bw, 20,
                (fantoche ? "☑ " : "☐ ") + t("Faire de l'ennemi votre fantoche") + "  −" + cf,
                FlatButton.Style.NORMAL, () -> { fantoche = !fantoche; rebuildWidgets(); });
        addRenderableWidget(f);
        py += 22;
        addRenderableWidget(new FlatButton(x0, py, bw, 20,
                t("Réparations : %s %% du trésor ennemi", reparations) + "  −" + (reparations * v.get("reparationCout").getAsInt()),
                FlatButton.Style.NORMAL, () -> { reparations = reparations >= rmax ? 0 : Math.min(rmax, reparations + 10); rebuildWidgets(); }));
        py += 24;
        int cout = cout(w);
        py = ligne(py, t("Coût des exigences : %s / vos points nets %s", cout, score), cout > score ? -36752 : -6625894, 12);
        boolean impose = w.has("capitule") && w.get("capitule").getAsBoolean();
        FlatButton p = new FlatButton(x0, py, Math.min(180, pw), 20,
                impose ? t("Imposer cette paix") : t("Proposer cette paix"), FlatButton.Style.PRIMARY, () -> {
                    JsonObject o = new JsonObject();
                    o.addProperty("ennemi", selId);
                    JsonArray a = new JsonArray();
                    for (int etat : choix) a.add(etat);
                    o.add("etats", a);
                    o.addProperty("fantoche", fantoche);
                    o.addProperty("reparations", reparations);
                    action("proposer", o.toString());
                    traiteOuvert = false;
                });
        p.active = cout <= score && (cout > 0 || !choix.isEmpty());
        addRenderableWidget(p);
        py += 24;
        } // fin du bloc assemblage du traité
        if (w.has("envoyee"))
            py = ligne(py, t("Votre proposition attend une réponse : %s", resume(w.getAsJsonObject("envoyee"))), -2039648, 14);
        if (w.has("recue")) {
            py = ligne(py, t("%s vous propose la paix : %s", w.get("nom").getAsString(), resume(w.getAsJsonObject("recue"))), -11654, 14);
            if (traite) {
                long quand = w.getAsJsonObject("recue").get("quand").getAsLong();
                FlatButton acc = new FlatButton(x0, py, 90, 20, t("Accepter"), FlatButton.Style.PRIMARY,
                        () -> action("accepter", selId + "|" + quand));
                acc.active = v.has("chef") && v.get("chef").getAsBoolean();
                addRenderableWidget(acc);
                addRenderableWidget(new FlatButton(x0 + 96, py, 90, 20, t("Refuser"), FlatButton.Style.DANGER,
                        () -> action("refuser", selId + "|" + w.getAsJsonObject("recue").get("quand").getAsLong())));
                py += 24;
            }
        }
        if (!traite)
            py = ligne(py, t("Le traité de paix est négocié par les chefs des deux camps : %s.",
                    w.has("chefs") ? w.get("chefs").getAsString() : "?"), -5592406, 12);
        defiler(py);
    }

    private void actionCessez(String a, int h) {
        JsonObject o = new JsonObject();
        o.addProperty("ennemi", selId);
        o.addProperty("heures", h);
        action(a, o.toString());
    }

    /** Un texte encodé traduisible (voir Tr) se rend localisé ; le reste passe tel quel. */
    static String lisible(String s) {
        return Tr.encoded(s)
                ? Tr.c(s).getString() : s;
    }

    /** Concatène les éléments d'un tableau JSON, séparés par des virgules. */
    static String joindre(JsonArray a) {
        StringBuilder sb = new StringBuilder();
        for (JsonElement e : a)
            sb.append(sb.length() == 0 ? "" : ", ").append(e.getAsString());
        return sb.toString();
    }

    /** Guide de jeu (fr) : {titre ou "", texte}. */
    static final String[][] GUIDE = {
        {"1. Revendiquer", "Onglet Carte : cliquez une région d'une nation voisine (à votre frontière terrestre ou maritime), puis « Revendiquer ». 3 régions au plus, 10 PP chacune. La justification prend 12 h et la nation visée est prévenue."},
        {"2. Déclarer la guerre", "Onglet Diplomatie : déclarez cette nation rivale, puis déclarez-lui la guerre (100 PP). Vos revendications deviennent vos buts de guerre, annoncés à tout le serveur. Un préavis précède les combats."},
        {"3. Attaquer", "À chaque créneau de combat, choisissez UNE région ennemie sur le front (Carte : « Attaquer cette région »). Une fois prise, choisissez la suivante. L'ennemi sait où vous attaquez."},
        {"4. Défendre", "Si l'ennemi vous vise, placez le point de défense de la région où vous voulez (à 160 blocs au moins de la frontière, une fois par créneau) et tenez-le avec vos joueurs."},
        {"5. Capturer", "Restez sur le point de contrôle (5 min) sans défenseur ennemi : la région est occupée. Reprendre ses propres régions est toujours possible."},
        {"6. Points de guerre", "Kills, véhicules détruits, captures et occupation rapportent des points à tout votre camp (vous et vos alliés)."},
        {"7. La paix", "Qui négocie : seulement les deux chefs de camp, le premier attaquant et le défenseur principal. Les alliés se battent et rapportent des points à leur camp, mais ne signent pas."},
        {"", "Avec quoi : l'avance de votre camp (points de guerre de votre camp moins ceux du camp ennemi). Chaque exigence coûte des points, et le total ne peut pas dépasser cette avance. Sans avance, vous ne pouvez rien exiger."},
        {"", "Ce qu'on peut exiger : un de vos buts de guerre, même non occupé : 10 points (capitale 30). Une autre région, seulement si votre camp l'occupe : 15 points (capitale 45), le double pour l'attaquant puisque ce n'était pas un but. Faire de l'ennemi votre fantoche : 60 points. Des réparations : 2 points par %% de son trésor, 50 %% au plus. Chaque nation vaincue garde au moins une région."},
        {"", "Comment : onglet Guerre, « Proposer la paix… », cochez vos exigences, puis « Proposer cette paix ». Le chef ennemi accepte ou refuse ; s'il refuse, la guerre continue et vous pourrez reproposer plus tard."},
        {"", "Capitulation : si le camp ennemi a sa capitale occupée et la moitié de ses régions occupées (ou 600 points de retard), il capitule. Le bouton devient « Imposer la paix… » : votre traité s'applique sans son accord."},
        {"", "Paix blanche : si l'attaquant n'a pris aucune région après 14 jours de guerre, le chef du camp défenseur peut l'imposer (personne ne gagne rien). Toute paix termine la guerre pour toutes les nations des deux camps."},
        {"", "Cessez-le-feu : un chef de camp propose une pause (12 h à 3 jours), l'autre l'accepte. Pas de combats ni de points entre les deux camps pendant ce temps ; occupations et points acquis sont conservés."},
        {"", "Mercenaires et volontaires : /guerre recruter <joueur> <pax par jour> [jours] engage un joueur d'une nation en paix (ou sans nation), payé chaque jour par le trésor (0 = volontaire). Il combat pour vous sans que sa nation entre en guerre ; ses kills, captures et pertes comptent pour votre camp."},
        {"", "Coalition à l'attaque : quand votre nation déclare une guerre, son chef ou un ministre peut appeler toute sa coalition aux armes (bouton 📯 dans la guerre, ou /guerre appel lancer <nation>). Chaque membre a 48 h pour rejoindre la guerre, sans revendication et sans limite de nombre, sauf s'il est en trêve, en pacte ou allié avec la cible. La cible peut alors appeler ses propres alliés."},
        {"", "Gouvernement en exil : une nation vaincue (fantoche, ou privée de sa capitale) peut être accueillie par une nation amie (/exil inviter <nation>). L'hôte lui accorde des régions (/exil region ajouter, en s'y tenant) où ses membres construisent et ouvrent tout, sauf les parcelles privées. Le gouvernement en exil garde sa nation et peut continuer ses guerres."},
        {"8. Après la guerre", "Trêve de 7 jours entre les deux camps. Les dégâts se réparent seuls, sauf dans les régions annexées."},
    };

    private int ligne(int py, String txt, int col, int pas) {
        txt = lisible(txt);
        List<String> morceaux = new ArrayList<>();
        for (FormattedCharSequence l : font.split(Component.literal(txt), Math.max(40, largeur))) {
            StringBuilder sb = new StringBuilder();
            l.accept((i, style, cp) -> { sb.appendCodePoint(cp); return true; });
            morceaux.add(sb.toString());
        }
        if (morceaux.isEmpty()) morceaux.add("");
        for (int i = 0; i < morceaux.size(); i++)
            lignes.add(new Object[]{py + i * 10, morceaux.get(i), col});
        return py + pas + (morceaux.size() - 1) * 10;
    }

    /** Bas de la zone visible du panneau droit (au-dessus de la barre du bas). */
    private int zoneBas() { return height - 32; }

    /** Clôt une colonne de contenu : recale le défilement, décale les boutons posés depuis
     *  {@code debutContenu} et masque ceux qui sortent de la zone visible. */
    private void defiler(int fin) {
        bas = fin;
        int max = Math.max(0, fin - zoneBas());
        defil = Math.max(0, Math.min(defil, max));
        if (debutContenu >= 0) for (int i = debutContenu; i < renderables.size(); i++)
            if (renderables.get(i) instanceof AbstractWidget wd) {
                wd.setY(wd.getY() - defil);
                wd.visible = wd.getY() >= haut() - 2
                        && wd.getY() + wd.getHeight() <= zoneBas();
            }
        if (scoreY >= 0) scoreY -= defil;
    }

    /** Indicateurs ▲▼ quand la zone dépasse. */
    private void indiceDefil(GuiGraphics g) {
        if (bas > zoneBas()) {
            int x = width - 14;
            if (defil > 0) g.drawString(font, "▲", x, haut() - 2, -5592406);
            if (bas - defil > zoneBas()) g.drawString(font, "▼", x, zoneBas() - 9, -5592406);
        }
    }

    /** Molette = défilement de la zone de texte. */
    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if ((!modeButs || guide) && bas > zoneBas() && sy != 0.0) {
            defil = Math.max(0, defil - (int) Math.signum(sy) * 24);
            rebuildWidgets();
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    /** Date locale dd/MM/yyyy HH:mm. */
    static String date(long ms) {
        return DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")
                .format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()));
    }

    static final String[] CATEGORIES = {"Véhicules légers", "Blindés légers", "Chars",
            "Artillerie et DCA", "Hélicoptères", "Avions", "Navires", "Drones",
            "Autres véhicules"};

    /** Libellé d'un règlement issu d'un conflit archivé. */
    static String issue(JsonArray i) {
        String type = i.get(0).getAsString();
        if (type.equals("paix")) {
            List<String> parts = new ArrayList<>();
            if (!i.get(3).getAsString().isEmpty())
                parts.add(t("annexion de %s", i.get(3).getAsString()));
            if (!i.get(4).getAsString().isEmpty()) parts.add(t("fantoche"));
            if (!i.get(5).getAsString().equals("0"))
                parts.add(t("réparations %s %%", i.get(5).getAsString()));
            return t("Paix imposée par %s à %s", i.get(1).getAsString(), i.get(2).getAsString())
                    + (parts.isEmpty() ? "" : " : " + String.join(" · ", parts));
        }
        if (type.equals("capitulation")) {
            List<String> parts = new ArrayList<>();
            if (!i.get(3).getAsString().isEmpty())
                parts.add(t("annexion de %s", i.get(3).getAsString()));
            if (!i.get(4).getAsString().isEmpty()) parts.add(t("fantoche"));
            if (!i.get(5).getAsString().equals("0"))
                parts.add(t("réparations %s %%", i.get(5).getAsString()));
            return t("Capitulation de %s devant %s", i.get(2).getAsString(), i.get(1).getAsString())
                    + (parts.isEmpty() ? "" : " : " + String.join(" · ", parts));
        }
        if (type.equals("blancheImposee"))
            return t("Paix blanche imposée par %s à %s, qui n'avait pris aucun État",
                    i.get(1).getAsString(), i.get(2).getAsString());
        return type.equals("blanche")
                ? t("Paix blanche entre %s et %s", i.get(1).getAsString(), i.get(2).getAsString())
                : t("%s a disparu (nation dissoute)", i.get(1).getAsString());
    }

    /** Onglet 2 : tous les conflits du monde. */
    private void initToutes() {
        int left = 10, top = haut();
        int lw = Math.min(170, width / 3);
        JsonArray cs = v.has("conflits") ? v.getAsJsonArray("conflits") : new JsonArray();
        JsonObject det = v.has("detail") ? v.getAsJsonObject("detail") : null;
        int sel = det == null ? -1 : det.get("id").getAsInt();
        int rows = Math.max(1, (height - top - 60) / 22);
        int pages = Math.max(1, (cs.size() + rows - 1) / rows);
        pageConflits = Math.max(0, Math.min(pageConflits, pages - 1));
        int y = top;
        for (int i = pageConflits * rows; i < Math.min(cs.size(), (pageConflits + 1) * rows); i++) {
            JsonObject c = cs.get(i).getAsJsonObject();
            int id = c.get("id").getAsInt();
            String lab = (id == sel ? "▶ " : "") + (c.get("actif").getAsBoolean() ? "⚔ " : "")
                    + c.get("titre").getAsString();
            // Titre trop long : tronqué avec « … ».
            FlatButton b = new FlatButton(left, y, lw, 20,
                    font.width(lab) > lw - 12 ? font.plainSubstrByWidth(lab, lw - 20) + "…" : lab,
                    FlatButton.Style.NORMAL, () -> { defil = 0; action("conflit", String.valueOf(id)); });
            addRenderableWidget(b);
            y += 22;
        }
        if (pages > 1) {
            FlatButton prev = new FlatButton(left, height - 50, lw / 2 - 2, 20, "▲",
                    FlatButton.Style.NORMAL, () -> { pageConflits--; rebuildWidgets(); });
            prev.active = pageConflits > 0;
            addRenderableWidget(prev);
            FlatButton next = new FlatButton(left + lw / 2 + 2, height - 50, lw / 2 - 2, 20, "▼",
                    FlatButton.Style.NORMAL, () -> { pageConflits++; rebuildWidgets(); });
            next.active = pageConflits < pages - 1;
            addRenderableWidget(next);
        }
        if (det == null) return;
        int x0 = left + lw + 12, pw = width - x0 - 10;
        int py = top;
        largeur = pw;
        colA = x0 + Math.min(170, pw / 2);
        colB = colA + Math.min(90, pw / 4);
        long fin = det.get("fin").getAsLong();
        py = ligne(py, t("%s contre %s", det.get("declarant").getAsString(),
                det.get("cible").getAsString()), -11654, 12);
        py = ligne(py, fin == 0 ? t("En cours depuis le %s", date(det.get("debut").getAsLong()))
                : t("Du %s au %s", date(det.get("debut").getAsLong()), date(fin)), -5592406, 12);
        String buts = det.get("buts").getAsString();
        py = ligne(py, buts.isEmpty() ? t("Buts de guerre : aucun ou pas encore annoncés.")
                : t("Buts de guerre : %s", buts), -2039648, 14);
        JsonArray camps = det.getAsJsonArray("camps");
        JsonObject ca = camps.get(0).getAsJsonObject(), cb = camps.get(1).getAsJsonObject();
        py = ligne(py, t("Attaquants : %s", noms(ca)), -36752, 11);
        py = ligne(py, t("Défenseurs : %s", noms(cb)), -6625894, 15);
        // En-tête puis lignes du tableau.
        tableau.add(new Object[]{py, "", t("Attaquants"), t("Défenseurs"), -1}); py += 12;
        tableau.add(new Object[]{py, t("Morts"), ca.get("morts").getAsString(),
                cb.get("morts").getAsString(), -2039584}); py += 10;
        tableau.add(new Object[]{py, t("  dont dirigeants"), ca.get("dirigeants").getAsString(),
                cb.get("dirigeants").getAsString(), -5592406}); py += 11;
        JsonArray pa = ca.getAsJsonArray("pertes"), pb = cb.getAsJsonArray("pertes");
        int ta = 0, tb = 0;
        for (int i = 0; i < CATEGORIES.length && i < pa.size(); i++) {
            ta += pa.get(i).getAsInt();
            tb += pb.get(i).getAsInt();
        }
        tableau.add(new Object[]{py, t("Véhicules perdus"), String.valueOf(ta), String.valueOf(tb),
                -2039584}); py += 10;
        for (int i = 0; i < CATEGORIES.length && i < pa.size(); i++) {
            int a = pa.get(i).getAsInt(), b = pb.get(i).getAsInt();
            if (a == 0 && b == 0) continue;
            tableau.add(new Object[]{py, "  " + t(CATEGORIES[i]), String.valueOf(a),
                    String.valueOf(b), -5592406}); py += 10;
        }
        py += 1;
        tableau.add(new Object[]{py, t("États capturés"), ca.get("captures").getAsString(),
                cb.get("captures").getAsString(), -2039584}); py += 10;
        tableau.add(new Object[]{py, t("États libérés"), ca.get("liberations").getAsString(),
                cb.get("liberations").getAsString(), -2039584}); py += 10;
        tableau.add(new Object[]{py, t("Points de guerre"), ca.get("points").getAsString(),
                cb.get("points").getAsString(), -11654}); py += 15;
        for (JsonElement e : det.getAsJsonArray("issues")) {
            for (FormattedCharSequence l : font.split(Component.literal(issue(e.getAsJsonArray())), pw)) {
                StringBuilder sb = new StringBuilder();
                l.accept((i, style, cp) -> { sb.appendCodePoint(cp); return true; });
                py = ligne(py, sb.toString(), -6625894, 10);
            }
            py += 2;
        }
        defiler(py);
    }

    /** Noms d'un camp séparés par des virgules. */
    static String noms(JsonObject camp) {
        StringBuilder sb = new StringBuilder();
        for (JsonElement e : camp.getAsJsonArray("noms"))
            sb.append(sb.length() == 0 ? "" : ", ").append(e.getAsString());
        return sb.toString();
    }

    private void ouvrirButs(JsonObject w) {
        String id = w.get("id").getAsString();
        if (!id.equals(butsPour)) { // sélection amorcée sur les buts actuels, pas d'emblée vide
            butsChoix.clear();
            for (JsonElement e : w.getAsJsonArray("mesButs")) butsChoix.add(e.getAsInt());
            butsPour = id;
            pageButs = 0;
        }
        modeButs = true;
        rebuildWidgets();
    }

    /** Somme des valeurs des régions actuellement cochées dans la vue des buts de guerre. */
    private int valeurButs(JsonObject w) {
        int total = 0;
        for (JsonElement e : w.getAsJsonArray("etatsEnnemi")) {
            JsonObject s = e.getAsJsonObject();
            if (butsChoix.contains(s.get("id").getAsInt())) total += s.get("valeur").getAsInt();
        }
        return total;
    }

    private void initButs(JsonObject w) {
        int max = v.get("butsMax").getAsInt();
        // Le nombre maximum s'affiche et bloque l'enregistrement au-delà.
        int total = butsChoix.size();
        int pp = v.has("butPP") ? v.get("butPP").getAsInt() : 0;
        int top0 = haut();
        largeur = width - 20;
        int ty = ligne(top0, t("Buts de guerre contre %s : %s / %s régions à votre frontière"
                        + " (terrestre ou maritime) · %s PP par région.",
                w.get("nom").getAsString(), total, max, pp),
                total > max ? -36752 : -11654, 12);
        ty = ligne(ty, t("Annonce à tout le serveur %s. Annexer un autre État coûtera %s %%"
                        + " du prix.",
                dans(w.get("butsDans").getAsLong()), v.get("horsButPct").getAsInt()), -5592406, 12);
        // Haut de la grille, sous les lignes d'en-tête.
        int top = ty - 30 + 6;
        // Grille de boutons : on remplit les colonnes de haut en bas, puis vers la droite,
        // avec ◀▶ pour paginer.
        JsonArray tous = w.getAsJsonArray("etatsEnnemi");
        int cols = Math.max(1, Math.min(3, (width - 20) / 160));
        int cw = (width - 20 - (cols - 1) * 6) / cols;
        int rows = Math.max(1, (height - top - 30 - 60) / 22);
        int parPage = rows * cols, pages = Math.max(1, (tous.size() + parPage - 1) / parPage);
        pageButs = Math.max(0, Math.min(pageButs, pages - 1));
        int i0 = pageButs * parPage;
        for (int i = i0; i < Math.min(tous.size(), i0 + parPage); i++) {
            JsonObject s = tous.get(i).getAsJsonObject();
            int id = s.get("id").getAsInt();
            int k = i - i0, cx = 10 + (k / rows) * (cw + 6), cy = top + 30 + (k % rows) * 22;
            String lab = (butsChoix.contains(id) ? "☑ " : "☐ ") + s.get("nom").getAsString()
                    + (s.get("capitale").getAsBoolean() ? t(" (capitale)") : "");
            addRenderableWidget(new FlatButton(cx, cy, cw, 20, lab, FlatButton.Style.NORMAL,
                    () -> { if (!butsChoix.remove(id)) butsChoix.add(id); rebuildWidgets(); }));
        }
        int by = height - 52;
        if (pages > 1) {
            FlatButton prev = new FlatButton(width / 2 - 70, by, 30, 20, "◀", FlatButton.Style.NORMAL,
                    () -> { pageButs--; rebuildWidgets(); });
            prev.active = pageButs > 0;
            addRenderableWidget(prev);
            FlatButton next = new FlatButton(width / 2 + 40, by, 30, 20, "▶", FlatButton.Style.NORMAL,
                    () -> { pageButs++; rebuildWidgets(); });
            next.active = pageButs < pages - 1;
            addRenderableWidget(next);
            // Compteur de la page, marqué \u0007 pour être centré par dessiner().
            lignes.add(new Object[]{by + 6,
                    "\u0007" + (pageButs + 1) + "/" + pages,
                    -1});
        }
        FlatButton ok = new FlatButton(width / 2 - 155, height - 26, 150, 20,
                t("Enregistrer ces buts"), FlatButton.Style.PRIMARY, () -> {
                    JsonObject o = new JsonObject();
                    o.addProperty("ennemi", selId);
                    JsonArray a = new JsonArray();
                    for (int etat : butsChoix) a.add(etat);
                    o.add("etats", a);
                    modeButs = false;
                    butsPour = "";
                    action("buts", o.toString());
                });
        ok.active = total <= max;
        addRenderableWidget(ok);
        addRenderableWidget(new FlatButton(width / 2 + 5, height - 26, 150, 20,
                t("Retour"), FlatButton.Style.NORMAL, () -> { modeButs = false; rebuildWidgets(); }));
    }

    /** Minutes → « dans X j Y h » / « dans X h Y min » / « dans X min ». */
    public static String dans(long min) {
        long j = min / 1440, h = (min % 1440) / 60, m = min % 60;
        if (j > 0) return t("dans %s j %s h", j, h);
        return h > 0 ? t("dans %s h %s min", h, m) : t("dans %s min", m);
    }

    /** Nombre du serveur → texte ; point décimal forcé quelle que soit la locale du joueur. */
    static String n(JsonArray a, int i) {
        double d = i < a.size() ? a.get(i).getAsDouble() : 0;
        return d == Math.floor(d) ? String.valueOf((long) d)
                : String.format(Locale.ROOT, "%.1f", d);
    }

    private int cout(JsonObject w) {
        int c = 0;
        for (JsonElement e : w.getAsJsonArray("occupes")) {
            JsonObject s = e.getAsJsonObject();
            if (choix.contains(s.get("id").getAsInt())) c += s.get("cout").getAsInt();
        }
        if (fantoche) c += v.get("fantocheCout").getAsInt();
        return c + reparations * v.get("reparationCout").getAsInt();
    }

    static String resume(JsonObject p) {
        List<String> parts = new ArrayList<>();
        JsonArray e = p.getAsJsonArray("etats");
        if (!e.isEmpty()) { StringBuilder sb = new StringBuilder();
            for (JsonElement x : e) sb.append(sb.length() == 0 ? "" : ", ").append(x.getAsString());
            parts.add(t("annexion de %s", sb)); }
        if (p.get("fantoche").getAsBoolean()) parts.add(t("fantoche"));
        if (p.get("reparations").getAsInt() > 0) parts.add(t("réparations %s %%", p.get("reparations").getAsInt()));
        return String.join(" · ", parts);
    }

    static String signe(int s) {
        return s > 0 ? "+" + s : String.valueOf(s);
    }

    /** Barre d'onglets NATION, présente seulement avec une nation. */
    boolean onglets() {
        NationViewPayload nv = NationScreenBase.view();
        return nv != null && nv.hasNation();
    }

    /** Haut de la zone de contenu : plus bas quand la barre d'onglets est présente. */
    int haut() {
        return onglets() ? 72 : 46;
    }

    public void ajouterOnglet(AbstractWidget b) {
        addRenderableWidget(b);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        Theme.accent = -4045510;
        g.fill(0, 0, width, height, -15460582);
        g.fillGradient(0, 44, width, 120, (Theme.accent & 0xFFFFFF) | 0x1C000000, 0);
        if (onglets()) NationScreenBase.drawTopBar(g, font, width);
        int h0 = haut();
        g.fill(0, h0 - 30, width, h0 - 8, -15921391);
        g.fill(0, h0 - 9, width, h0 - 8, -10859482);
        // Sans guerre, dans la vue des buts ou le guide : un seul panneau pleine largeur.
        boolean vide = onglet == 0 && v != null && v.has("guerres")
                && v.getAsJsonArray("guerres").isEmpty();
        if (!modeButs && !guide && !vide) {
            int lw = Math.min(170, width / 3);
            Theme.card(g, 4, h0 - 4, lw + 12, zoneBas() - h0 + 6);
            Theme.card(g, lw + 18, h0 - 4, width - lw - 22, zoneBas() - h0 + 6);
        } else {
            Theme.card(g, 4, h0 - 4, width - 8, zoneBas() - h0 + 6);
        }
        g.fill(0, height - 30, width, height, -15921391);
        g.fill(0, height - 30, width, height - 29, -10859482);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (onglets() && PaxTerritoiresClient.OPEN_MAP.matches(key, scan)) { onClose(); return true; }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        g.pose().pushPose();
        g.pose().translate(0.0F, 0.0F, 400.0F); // libellés et graphismes au-dessus des boutons
        dessiner(g, mx, my, pt);
        g.pose().popPose();
    }

    private void dessiner(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt); // fond + widgets (boutons)
        int dy = onglets() ? 25 : 0;
        if (dy == 0)
            g.drawCenteredString(font, t("Guerre") + (v.get("test").getAsBoolean() ? " — " + t("mode test") : ""), width / 2, 8, -11654);
        String combat = v.get("combat").getAsBoolean() ? t("Combats ouverts")
                : v.get("prochain").getAsString().isEmpty() ? t("Combats fermés")
                : t("Combats fermés · prochain créneau : %s", v.get("prochain").getAsString());
        int gw = Math.min(150, width / 4), libre = width - gw - 24;
        g.drawCenteredString(font,
                font.plainSubstrByWidth(combat + " · " + t("capture : %s s", v.get("capture").getAsInt()),
                libre - 8),
                libre / 2 + 4, 22 + dy, v.get("combat").getAsBoolean() ? -36752 : -6625894);
        // Mode « Comment ça marche » : le panneau-guide prend toute la largeur.
        if (guide) {
            g.enableScissor(0, haut() - 2, width, zoneBas());
            for (Object[] l : lignes)
                g.drawString(font, (String) l[1], 14, (int) l[0] - defil, (int) l[2]);
            g.disableScissor();
            indiceDefil(g);
            return;
        }
        // Mode buts de guerre : en-tête et compteur viennent des lignes posées par initButs().
        if (modeButs) {
            for (Object[] l : lignes) {
                String txt = (String) l[1];
                if (txt.startsWith("\u0007")) // compteur de page centré
                    g.drawCenteredString(font, txt.substring(1), width / 2, (int) l[0], (int) l[2]);
                else g.drawString(font, font.plainSubstrByWidth(txt, width - 20), 10, (int) l[0], (int) l[2]);
            }
            return;
        }
        // ── 2e onglet : tous les conflits (les boutons posés par init) ────────────
        if (onglet == 1) {
            int x0 = 10 + Math.min(170, width / 3) + 12;
            int pw = width - x0 - 10;
            JsonArray cs = v.has("conflits") ? v.getAsJsonArray("conflits") : new JsonArray();
            if (cs.isEmpty())
                g.drawCenteredString(font, t("Aucune guerre pour l'instant."), width / 2, height / 2 - 10, -5592406);
            g.enableScissor(x0, haut() - 2, width, zoneBas());
            for (Object[] l : lignes)
                g.drawString(font, font.plainSubstrByWidth((String) l[1], pw), x0, (int) l[0] - defil, (int) l[2]);
            // Tableau des deux camps : libellé, colonne attaquants, colonne défenseurs.
            for (Object[] l : tableau) {
                int c = (int) l[4], ly = (int) l[0] - defil;
                g.drawString(font, font.plainSubstrByWidth((String) l[1], colA - x0 - 4), x0, ly, c);
                g.drawString(font, (String) l[2], colA, ly, c == -1 ? -36752 : c);
                g.drawString(font, (String) l[3], colB, ly, c == -1 ? -6625894 : c);
            }
            g.disableScissor();
            indiceDefil(g);
            return;
        }
        JsonArray tr = v.has("treves") ? v.getAsJsonArray("treves") : new JsonArray();
        if (!tr.isEmpty()) { // juste au-dessus de la barre du bas
            StringBuilder sb = new StringBuilder();
            for (JsonElement e : tr) {
                JsonObject x = e.getAsJsonObject();
                sb.append(sb.length() == 0 ? "" : " · ").append(x.get("nom").getAsString())
                        .append(" (").append(dans(x.get("fin").getAsLong())).append(")");
            }
            g.drawCenteredString(font, font.plainSubstrByWidth(t("Trêves : %s", sb), width - 20),
                    width / 2, height - 40, -6625894);
        }
        JsonArray gs = v.getAsJsonArray("guerres");
        if (gs.isEmpty()) {
            g.drawCenteredString(font, v.get("nation").getAsString().isEmpty() ? t("Vous n'avez pas de nation.")
                    : t("Aucune guerre en cours."), width / 2, height / 2 - 10, -5592406);
            if (v.has("exil")) { // gouvernement en exil
                int ey = height / 2 + 8;
                for (String l : v.get("exil").getAsString().split("\n"))
                    for (FormattedCharSequence f : font.split(Component.literal(lisible(l)), width - 60)) {
                        g.drawCenteredString(font, f, width / 2, ey, -7357297);
                        ey += 11;
                    }
            }
        } else { // détail du conflit sélectionné, déjà libellé dans init()
            int lw = Math.min(170, width / 3);
            int x0 = 10 + lw + 12, pw = width - x0 - 10;
            // Texte découpé à la zone visible du panneau.
            g.enableScissor(x0, haut() - 2, width, zoneBas());
            for (Object[] l : lignes)
                g.drawString(font, font.plainSubstrByWidth((String) l[1], pw), x0, (int) l[0] - defil, (int) l[2]);
            if (scoreY >= 0) {
                int bw = Math.min(260, pw), bx = x0, by = scoreY + 9;
                g.drawString(font, t("Avance de votre camp : %s points", signe(score)), bx, scoreY, -1);
                g.fill(bx, by, bx + bw, by + 6, -13421773);
                int mid = bx + bw / 2;
                int end = mid + (int) Math.round(Math.max(-1, Math.min(1, score / 100.0)) * bw / 2);
                g.fill(Math.min(mid, end), by, Math.max(mid, end), by + 6, score >= 0 ? -11751600 : -2076592);
                g.fill(mid, by - 1, mid + 1, by + 7, -1);
            }
            g.disableScissor();
            indiceDefil(g);
            // Captures en cours (hors défilement).
            JsonArray caps = v.getAsJsonArray("captures");
            if (!caps.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (JsonElement e : caps) {
                    JsonObject c = e.getAsJsonObject();
                    sb.append(sb.length() == 0 ? "" : " · ").append(c.get("etat").getAsString())
                            .append(" ").append(c.get("pct").getAsInt()).append(" % (").append(c.get("par").getAsString()).append(")");
                }
                g.drawCenteredString(font, font.plainSubstrByWidth(t("Captures en cours : %s", sb), width - 20),
                        width / 2, 33 + dy, -2056112);
            }
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
