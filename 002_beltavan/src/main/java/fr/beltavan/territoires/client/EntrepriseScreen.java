/*
 * Client screen for companies: it shows a snapshot the server sends (Vue) in tabs and turns clicks
 * into text commands that it sends back to the server as "cmd" Action payloads. The snapshot and
 * every form input live in static fields, so they survive widget rebuilds and closing and
 * reopening the screen. recevoir stores each new snapshot, then either rebuilds the open screen or
 * opens a new one when the payload asks for it. init picks the tabs from the snapshot and adds the
 * tab buttons, then the widgets of the current tab; renderBackground draws that tab's panels and
 * the bottom notification. tick asks for a fresh snapshot every 10 seconds, and destructive
 * buttons need two clicks, tracked through confirmer.
 */
package fr.beltavan.territoires.client;

import fr.beltavan.territoires.client.ui.Dropdown;
import fr.beltavan.territoires.client.ui.Flags;
import fr.beltavan.territoires.client.ui.FlatButton;
import fr.beltavan.territoires.client.ui.Theme;
import fr.beltavan.territoires.company.EntreprisePayloads;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/** Interface des entreprises : fonder, recruter, trésor, contrats, salaires. */
public class EntrepriseScreen extends Screen {

    /**
     * Accent colour, written into Theme.accent in both init and renderBackground and used to tint
     * the tab buttons; the same RGB appears in the header gradient and divider.
     */
    private static final int ACCENT = 0xFF5B8FD9;
    /**
     * Top edge of every panel, just below the tab row drawn at y 25 with height 17.
     */
    private static final int TOP = 50;

    /**
     * Parallel arrays read with one shared index: CATS[i] is the id sent in "entreprise creer",
     * CATS_NOMS[i] its button label and CATS_AVANTAGES[i] its description. initCreer and
     * renderCreer loop over exactly four indices, so all three arrays must keep four entries in
     * the same order.
     */
    private static final String[] CATS = {"armement", "btp", "restaurant", "pmc"};
    private static final String[] CATS_NOMS = {
            "Armement", "BTP", "Restaurant", "Société militaire privée"};
    private static final String[] CATS_AVANTAGES = {
            "Sous contrat : fabrique ce que la nation cliente a recherché.",
            "Sous contrat : construit sur le territoire de la nation cliente (hors parcelles des citoyens).",
            "Siège : les plats et boissons Kaleidoscope rassasient mieux à moins de 16 blocs.",
            "Sous contrat : alliée de la nation cliente (conduit ses véhicules, pas de tirs amis).",
    };
    /**
     * Indexed by role number: 0 employee, 1 manager, 2 CEO, matching the role() < 2, >= 1 and == 2
     * checks below.
     */
    private static final String[] ROLES = {"Employé", "Cadre", "PDG"};

    /**
     * Latest snapshot from the server; null until the first one arrives, and init and
     * renderBackground check for that before reading it.
     */
    private static EntreprisePayloads.Vue data;
    /**
     * Client clock when the snapshot arrived. tick also resets it when it requests a refresh, and
     * ligneContrat uses it to estimate how much time has passed since the server's maintenant().
     */
    private static long recuA;
    /**
     * Requested tab id; it may name a tab the current snapshot does not offer, in which case
     * ongletCourant falls back to the first tab.
     */
    private static String onglet = "";
    private static String message = "";
    private static boolean messageErreur;
    /**
     * Time the message was stored; renderBackground shows the message for 12 seconds after it.
     */
    private static long messageA;

    // saisies persistantes
    private static String montant = "";
    private static String invite = "";
    private static String salaire = "";
    private static String prix = "";
    /**
     * Contract duration defaults to 7 days so the field starts filled.
     */
    private static String jours = "7";
    private static String objet = "";
    private static String nomCreation = "";
    /**
     * Must be one of CATS; renderCreer falls back to the first description when it matches none.
     */
    private static String catCreation = "pmc";
    private static String pays = "";
    /**
     * Index into data.membres(), or -1 for no selection. Every reader checks it against the
     * current list size, because a newer snapshot may hold fewer members.
     */
    private static int choisi = -1;
    /**
     * Whether the country dropdown is open; initContrats adds the popup only while this is set,
     * and each toggle rebuilds the widgets.
     */
    private static boolean popupPays;

    /** Clic à deux temps : l'action destructrice s'arme avant de s'exécuter. */
    private static String confirmer = "";

    /**
     * Per-instance, reset to null on every init and set only by initContrats while the dropdown is
     * open; the mouse handlers give it first claim on clicks and scrolls.
     */
    private Dropdown.Popup popup;

    public EntrepriseScreen() {
        super(Component.literal("Entreprises"));
    }

    /**
     * Stores the snapshot and, when it carries a message, keeps that message without its "[Pax] "
     * prefix. An empty message leaves the previous notification running until its 12 seconds
     * expire.
     */
    public static void recevoir(EntreprisePayloads.Vue v) {
        data = v;
        recuA = System.currentTimeMillis();
        if (!v.message().isEmpty()) {
            message = v.message().replace("[Pax] ", "");
            messageErreur = v.erreur();
            messageA = recuA;
        }
        // An open screen only rebuilds its widgets. Otherwise a new screen is opened only when the
        // payload sets ouvrir, so background refreshes never pop the screen up.
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen instanceof EntrepriseScreen s) {
            s.rebuildWidgets();
        } else if (v.ouvrir()) {
            mc.setScreen(new EntrepriseScreen());
        }
    }

    /**
     * Clears any armed confirmation before sending, so a two-click button goes back to its normal
     * label on the next rebuild; the server's reply arrives through recevoir, which triggers that
     * rebuild.
     */
    static void cmd(String c) {
        confirmer = "";
        PacketDistributor.sendToServer(
                new EntreprisePayloads.Action("cmd", c));
    }

    /**
     * Polls every 10 seconds. Resetting recuA here spaces the requests out even if no reply comes
     * back.
     */
    @Override public void tick() {
        super.tick();
        if (System.currentTimeMillis() - recuA > 10000) {
            recuA = System.currentTimeMillis();
            PacketDistributor.sendToServer(
                    new EntreprisePayloads.Action("vue", ""));
        }
    }

    @Override public boolean isPauseScreen() { return false; }

    /**
     * Builds the tab list as {id, label} pairs: company members get infos, membres and contrats,
     * anyone else gets creer, everyone gets annuaire, and nation managers also get nation. The
     * list is empty while no snapshot is loaded.
     */
    private List<String[]> onglets() {
        List<String[]> o = new ArrayList<>();
        if (data == null) return o;
        if (data.aUneEntreprise()) {
            o.add(new String[]{"infos", "Mon entreprise"});
            o.add(new String[]{"membres", "Membres"});
            o.add(new String[]{"contrats", "Contrats"});
        } else {
            o.add(new String[]{"creer", "Créer une entreprise"});
        }
        o.add(new String[]{"annuaire", "Annuaire"});
        if (data.gereNation()) o.add(new String[]{"nation", "Contrats de ma nation"});
        return o;
    }

    /**
     * Keeps the requested tab only if it is offered; for example, after joining a company a stored
     * "creer" falls back to "infos".
     */
    private String ongletCourant() {
        List<String[]> o = onglets();
        for (String[] t : o) if (t[0].equals(onglet)) return onglet;
        return o.isEmpty() ? "" : o.get(0)[0];
    }

    /**
     * Runs on first open and on every rebuildWidgets, so it rebuilds every widget from the static
     * state.
     */
    @Override
    protected void init() {
        Theme.accent = ACCENT;
        popup = null;
        if (data == null) return;
        String cur = ongletCourant();
        int x = 8, gap = 3;
        List<String[]> o = onglets();
        // Width left for the tabs after the 8 px margins and the gaps; for example, a width of 400
        // with five tabs gives 400 - 16 - 12 = 372.
        int avail = width - 16 - gap * (o.size() - 1);
        int natural = 0;
        for (String[] t : o) natural += font.width(L.tr(t[1])) + 16;
        for (String[] t : o) {
            // Each tab keeps its natural width (text + 16) when all of them fit; otherwise all
            // tabs share the space equally, 372 / 5 = 74 in the example above.
            int w = natural <= avail ? font.width(L.tr(t[1])) + 16 : avail / o.size();
            String id = t[0];
            addRenderableWidget(new FlatButton(x, 25, w, 17, t[1],
                    id.equals(cur) ? FlatButton.Style.TAB_SELECTED : FlatButton.Style.TAB,
                    () -> {
                        // Switching tabs drops the member selection, the open dropdown and any
                        // armed confirmation, so none of them carries over to another tab.
                        onglet = id;
                        choisi = -1;
                        popupPays = false;
                        confirmer = "";
                        rebuildWidgets();
                    }).tint(ACCENT));
            x += w + gap;
        }
        // An unknown id adds no widgets beyond the tabs.
        switch (cur) {
            case "infos" -> initInfos();
            case "membres" -> initMembres();
            case "contrats" -> initContrats();
            case "creer" -> initCreer();
            case "annuaire" -> initAnnuaire();
            case "nation" -> initNation();
        }
    }

    // ------------------------------------------------------------------ widgets

    private EditBox champ(int x, int y, int w, String valeur, String indice, boolean chiffres,
                          Consumer<String> r) {
        // Every field is 16 px high and holds at most 120 characters.
        EditBox b = new EditBox(font, x, y, w, 16, Component.literal(L.tr(indice)));
        b.setMaxLength(120);
        // Numeric fields accept only 0 to 9 digits, so an empty value stays allowed and a typed
        // amount stays below one billion.
        if (chiffres) b.setFilter(s -> s.matches("\\d{0,9}"));
        b.setValue(valeur);
        b.setHint(Component.literal(L.tr(indice)));
        // The responder is attached after setValue, so the initial value is not written back into
        // the static field.
        b.setResponder(r);
        addRenderableWidget(b);
        return b;
    }

    private FlatButton bouton(int x, int y, int w, String label, FlatButton.Style st, Runnable r) {
        FlatButton b = new FlatButton(x, y, w, 17, label, st, r);
        addRenderableWidget(b);
        return b;
    }

    /** Bouton d'action destructrice : confirmation en deux temps intégrée au libellé. */
    private void boutonConfirme(int x, int y, int w, String cle, String label, String labelConfirme,
                                String commande) {
        boolean arme = cle.equals(confirmer);
        bouton(x, y, w, arme ? labelConfirme : label, FlatButton.Style.DANGER, () -> {
            if (cle.equals(confirmer)) cmd(commande);
            else { confirmer = cle; rebuildWidgets(); }
        });
    }

    /** Abscisse de la colonne d'actions à droite. */
    private int colonneDroite() {
        // Left edge of the right column: half the width plus 10, or 230 px from the right edge,
        // whichever lies further right. A width of 400 gives 210; a width of 800 gives 570, a 230
        // px column.
        return Math.max(width / 2 + 10, width - 230);
    }

    // ------------------------------------------------------------------ Mon entreprise

    private void initInfos() {
        // Field at y 72, then two half-width buttons at 92 with a 4 px gap between them.
        int x = colonneDroite(), y = 72, w = width - 8 - x - 8;
        champ(x, y, w, montant, "Montant (pax)", true, s -> montant = s);
        y += 20;
        int bw = (w - 4) / 2;
        // Both buttons do nothing while the amount field is empty.
        bouton(x, y, bw, "Déposer", FlatButton.Style.PRIMARY,
                () -> { if (!montant.isEmpty()) cmd("entreprise deposer " + montant); });
        FlatButton ret = bouton(x + bw + 4, y, bw, "Retirer", FlatButton.Style.NORMAL,
                () -> { if (!montant.isEmpty()) cmd("entreprise retirer " + montant); });
        // Non-CEOs see Retirer disabled, with an explanation, instead of having it hidden.
        if (data.role() < 2) ret.disabled(true).describe(L.tr("Seul le PDG retire de l'argent."));
        // The 44 px gap leaves room for the two lines renderInfos draws at y 114 and 126.
        y += 44;
        if (data.role() == 2) {
            bouton(x, y, w, "Fixer le siège ici", FlatButton.Style.NORMAL,
                    () -> cmd("entreprise siege"));
            y += 21;
            boutonConfirme(x, y, w, "dissoudre", "Dissoudre l'entreprise",
                    "Confirmer la dissolution", "entreprise dissoudre");
        } else {
            boutonConfirme(x, y, w, "quitter", "Quitter l'entreprise",
                    "Confirmer : quitter", "entreprise quitter");
        }
    }

    /**
     * Left card with the company status, and a right card behind the treasury widgets from
     * initInfos.
     */
    private void renderInfos(GuiGraphics g) {
        // panneau d'état
        int x = 8, y = TOP, w = colonneDroite() - 16, h = bas() - TOP, pad = 8;
        Theme.card(g, x, y, w, h);
        int ty = y + pad;
        g.drawString(font, Theme.fit(font, data.nom(), w - pad * 2), x + pad, ty, 0xFFF0D68A, false);
        ty += 12;
        // The role index is clamped at 0, so a negative role shows as Employé rather than failing
        // the array lookup.
        g.drawString(font, Theme.fit(font, L.f("%s · %s membres · vous êtes %s",
                data.categorie(), data.membres().size(),
                L.tr(ROLES[Math.max(0, data.role())])), w - pad * 2),
                x + pad, ty, 0xFFE8E2CC, false);
        ty += 14;
        // Theme.wrap returns the y below the wrapped text (at most 3 lines), which continues the
        // layout.
        ty = Theme.wrap(g, font, data.avantage(), x + pad, ty, w - pad * 2, 0xFFA9A48C, 3) + 6;
        Theme.title(g, font, "Trésor", x + pad, ty); ty += 12;
        g.drawString(font, Theme.fit(font, L.f("%s pax", fmt(data.tresor())), w - pad * 2),
                x + pad, ty, 0xFFA6C98A, false); ty += 16;
        // Sums every member's hourly salary; when that is positive, the treasury divided by it
        // gives the hours of pay left. For example, 1000 pax over 250 pax/h gives 4 h, drawn in
        // orange because it is under 5.
        double masse = 0;
        for (var m : data.membres()) masse += m.salaire();
        g.drawString(font, Theme.fit(font, L.f("Salaires : %s pax/h au total", fmt(masse)), w - pad * 2),
                x + pad, ty, 0xFFA9A48C, false); ty += 12;
        if (masse > 0) {
            double heures = data.tresor() / masse;
            g.drawString(font, Theme.fit(font, L.f("Trésor : environ %s h de salaires",
                    Theme.num0(heures)), w - pad * 2), x + pad, ty,
                    heures < 5 ? 0xFFE0A46A : 0xFFA9A48C, false);
            ty += 12;
        }
        ty += 6;
        Theme.title(g, font, "Siège", x + pad, ty); ty += 12;
        g.drawString(font, Theme.fit(font, data.siege().isEmpty()
                ? L.tr("Aucun siège (fixé sur place par le PDG)") : data.siege(), w - pad * 2),
                x + pad, ty, 0xFFE8E2CC, false);
        ty += 18;
        // Contract status codes: 0 proposed, 1 running, anything else finished, as in
        // ligneContrat.
        long actifs = data.contrats().stream().filter(c -> c.statut() == 1).count();
        long attente = data.contrats().stream().filter(c -> c.statut() == 0).count();
        Theme.title(g, font, "Contrats", x + pad, ty); ty += 12;
        g.drawString(font, Theme.fit(font, L.f("%s en cours · %s en attente de réponse",
                actifs, attente), w - pad * 2), x + pad, ty, 0xFFE8E2CC, false);

        // panneaux d'actions
        int cx = colonneDroite(), cw = width - 8 - cx;
        Theme.card(g, cx - 8, y, cw + 8, h);
        Theme.title(g, font, "Caisse", cx, y + pad);
        // Fixed y values that sit under the deposit buttons, which end at 92 + 17 = 109.
        g.drawString(font, Theme.fit(font, L.f("Votre compte : %s pax", fmt(data.compte())), cw - 8),
                cx, 114, 0xFFA9A48C, false);
        g.drawString(font, Theme.fit(font, L.tr("Tout membre dépose ; seul le PDG retire."), cw - 8),
                cx, 126, 0xFF8F8A74, false);
    }

    // ------------------------------------------------------------------ Membres

    private void initMembres() {
        // Managers (role 1 or 2) get the invite field and button; only the CEO gets the per-member
        // controls.
        int x = colonneDroite(), w = width - 8 - x - 8, y = 72;
        boolean manager = data.role() >= 1;
        boolean pdg = data.role() == 2;
        if (manager) {
            champ(x, y, w, invite, "Pseudo du joueur (en ligne)", false, s -> invite = s);
            y += 20;
            bouton(x, y, w, "Inviter", FlatButton.Style.PRIMARY,
                    () -> { if (!invite.isBlank()) cmd("entreprise inviter " + invite.trim()); });
            y += 30;
        }
        // Null when nothing is selected or the stored index no longer fits the list.
        var m = choisi >= 0 && choisi < data.membres().size() ? data.membres().get(choisi) : null;
        // The CEO cannot act on their own row.
        if (pdg && m != null && !m.moi()) {
            y += 14;
            // Prefilled with the member's current salary, rounded, until the user types. The
            // prefill is not copied into salaire, so only a typed value is sent, and salaire is
            // cleared after each click.
            champ(x, y, w, salaire.isEmpty() ? String.valueOf(Math.round(m.salaire())) : salaire,
                    "Salaire (pax par heure)", true, s -> salaire = s);
            y += 20;
            bouton(x, y, w, "Fixer le salaire", FlatButton.Style.PRIMARY, () -> {
                if (!salaire.isEmpty()) cmd("entreprise salaire " + m.nomCommande() + " " + salaire);
                salaire = "";
            });
            y += 21;
            // Role 0 can be promoted; any other role gets the demote button.
            if (m.role() == 0) {
                bouton(x, y, w, "Promouvoir cadre", FlatButton.Style.NORMAL,
                        () -> cmd("entreprise promouvoir " + m.nomCommande()));
            } else {
                bouton(x, y, w, "Rétrograder employé", FlatButton.Style.NORMAL,
                        () -> cmd("entreprise retrograder " + m.nomCommande()));
            }
            y += 21;
            boutonConfirme(x, y, w, "ceder", "Lui céder la direction",
                    "Confirmer : il devient PDG", "entreprise ceder " + m.nomCommande());
            y += 21;
            boutonConfirme(x, y, w, "exclure", "Exclure", "Confirmer l'exclusion",
                    "entreprise exclure " + m.nomCommande());
        }
    }

    /**
     * Member list on the left. Rows start at TOP + 24 and are 13 px apart, with a hit band from ry
     * - 2 to ry + 11; mouseClicked repeats this geometry to select a row, so the two must change
     * together.
     */
    private void renderMembres(GuiGraphics g, int mx, int my) {
        int x = 8, y = TOP, w = colonneDroite() - 16, h = bas() - TOP, pad = 8;
        Theme.card(g, x, y, w, h);
        Theme.title(g, font, L.f("Membres (%s)", data.membres().size()), x + pad, y + pad);
        int ry = y + pad + 16;
        // Stops once a row would reach the bottom 12 px of the card.
        for (int i = 0; i < data.membres().size() && ry < y + h - 12; i++, ry += 13) {
            var m = data.membres().get(i);
            boolean sel = i == choisi;
            boolean over = mx >= x + 2 && mx < x + w - 2 && my >= ry - 2 && my < ry + 11;
            if (sel || over)
                g.fill(x + 2, ry - 2, x + w - 2, ry + 11, sel ? 0x40FFFFFF : 0x20FFFFFF);
            g.fill(x + pad, ry + 2, x + pad + 5, ry + 7,
                    m.enLigne() ? 0xFF6FCF6F : 0xFF6A6A6A);
            int col = m.role() == 2 ? 0xFFF0D68A : m.role() == 1 ? 0xFF7FA6E0 : 0xFFE8E2CC;
            String s = m.salaire() > 0 ? L.f("%s pax/h", fmt(m.salaire())) : "—";
            int sw = font.width(s);
            int rw = font.width(L.tr("Employé")) + 8;
            // A nation column appears only on lists at least 300 px wide, sized at a quarter of
            // the width capped at 90.
            int nw = w >= 300 ? Math.min(90, w / 4) : 0;
            // The name gets whatever width the dot, role, nation and salary columns leave, with 4
            // px between columns.
            int namew = w - pad * 2 - 10 - rw - nw - sw - 6;
            int cx0 = x + pad + 10;
            g.drawString(font, Theme.fit(font, m.nom(), namew), cx0, ry, col, false);
            cx0 += namew + 4;
            g.drawString(font, Theme.fit(font, L.tr(ROLES[m.role()]), rw - 4), cx0, ry, col, false);
            cx0 += rw;
            if (nw > 0)
                g.drawString(font, Theme.fit(font, m.nation(), nw - 4), cx0, ry, 0xFFA9A48C, false);
            g.drawString(font, s, x + w - pad - sw, ry, 0xFFA6C98A, false);
        }
        // panneau de droite
        int cx = colonneDroite(), cw = width - 8 - cx;
        Theme.card(g, cx - 8, y, cw + 8, h);
        int ty = y + pad;
        // The 72 px skip puts the next heading below the recruit field and button placed by
        // initMembres.
        if (data.role() >= 1) {
            Theme.title(g, font, "Recruter", cx, ty);
            ty += 72;
        }
        // Same stale-index check as initMembres.
        var m = choisi >= 0 && choisi < data.membres().size() ? data.membres().get(choisi) : null;
        if (data.role() == 2) {
            if (m != null && !m.moi()) {
                Theme.title(g, font, Theme.fit(font, m.nom(), cw - 8), cx, ty);
            } else {
                Theme.wrap(g, font, L.tr("Cliquez sur un membre pour fixer son salaire, le promouvoir ou l'exclure."),
                        cx, ty, cw - 8, 0xFFA9A48C, 4);
            }
        } else {
            Theme.wrap(g, font, L.tr("Le PDG fixe les salaires et gère les rôles. Les salaires sont"
                    + " payés chaque minute de présence, sur le trésor de l'entreprise."),
                    cx, ty, cw - 8, 0xFFA9A48C, 6);
        }
    }

    // ------------------------------------------------------------------ Contrats (mon entreprise)

    private void initContrats() {
        // Employees get no widgets here, and renderContrats widens their list to the full width.
        if (data.role() < 1) return;
        int x = colonneDroite(), w = width - 8 - x - 8, y = 72;
        var p = paysChoisi();
        // Clicking the field toggles the country list and rebuilds so the popup appears or
        // disappears.
        addRenderableWidget(new Dropdown.Field(x, y, w, 16, popupPays, () -> {
            popupPays = !popupPays;
            rebuildWidgets();
        }));
        y += 20;
        int hw = (w - 4) / 2;
        champ(x, y, hw, prix, "Prix (pax)", true, s -> prix = s);
        champ(x + hw + 4, y, hw, jours, "Jours (1-60)", true, s -> jours = s);
        y += 20;
        champ(x, y, w, objet, "Objet du contrat", false, s -> objet = s);
        y += 20;
        // Sends only when a country, a price, a duration and a non-blank subject are all set; the
        // button is disabled without a country. p is taken at init, and picking a country
        // rebuilds, so it is current when clicked.
        bouton(x, y, w, "Proposer le contrat", FlatButton.Style.PRIMARY, () -> {
            if (p != null && !prix.isEmpty() && !jours.isEmpty() && !objet.isBlank())
                cmd("entreprise contrat " + p.id() + " " + prix + " " + jours + " " + objet.trim());
        }).disabled(p == null);

        // The popup is added last so it draws over the other widgets, at y 89, just below the
        // field. Its height is bas() - 100 but never under 60.
        if (popupPays) {
            List<Dropdown.Option> opts = new ArrayList<>();
            for (var q : data.pays()) opts.add(Dropdown.Option.flag(q.id(), q.nom(), q.drapeau(), q.couleur()));
            popup = addRenderableWidget(new Dropdown.Popup(x, 89, w,
                    Math.max(60, bas() - 50 - 50), opts, pays, id -> {
                pays = id;
                popupPays = false;
                rebuildWidgets();
            }));
        }
    }

    /**
     * Looks the stored country id up in the current list; null when none is chosen or the country
     * is no longer listed.
     */
    private EntreprisePayloads.Pays paysChoisi() {
        for (var q : data.pays()) if (q.id().equals(pays)) return q;
        return null;
    }

    private void renderContrats(GuiGraphics g) {
        // Managers share the width with the proposal column; employees get the whole width.
        int x = 8, y = TOP, w = data.role() >= 1 ? colonneDroite() - 16 : width - 16, h = bas() - TOP, pad = 8;
        Theme.card(g, x, y, w, h);
        Theme.title(g, font, L.f("Contrats (%s)", data.contrats().size()), x + pad, y + pad);
        int ry = y + pad + 16;
        if (data.contrats().isEmpty()) {
            Theme.wrap(g, font, L.tr("Aucun contrat. Le PDG et les cadres proposent des contrats aux"
                    + " nations ; le chef ou un ministre accepte, et le prix est versé au trésor."),
                    x + pad, ry, w - pad * 2, 0xFFA9A48C, 4);
        }
        for (var c : data.contrats()) {
            // Stops when less than 24 px remain, enough for one more two-line entry.
            if (ry > y + h - 24) break;
            ry = ligneContrat(g, c, x + pad, ry, w - pad * 2, false) + 4;
        }
        if (data.role() >= 1) {
            int cx = colonneDroite(), cw = width - 8 - cx;
            Theme.card(g, cx - 8, y, cw + 8, h);
            Theme.title(g, font, "Proposer un contrat", cx, y + pad);
            var p = paysChoisi();
            // Draws the chosen country's flag and name inside the dropdown field, which sits at y
            // 72.
            int fx = cx + 4, fy = 76;
            if (p != null) {
                Flags.draw(g, p.drapeau(), fx, fy - 1, 14, 10, p.couleur());
                g.drawString(font, Theme.fit(font, p.nom(), cw - 40), fx + 18, fy, 0xFFE8E2CC, false);
            } else {
                g.drawString(font, L.tr("Choisir le pays"), fx, fy, 0xFFA9A48C, false);
            }
            Theme.wrap(g, font, L.tr("5 propositions en attente au plus. Le prix passe du trésor de la"
                    + " nation à celui de l'entreprise à l'acceptation."), cx, 158, cw - 8, 0xFF8F8A74, 4);
        }
    }

    /**
     * Draws a two-line contract entry and returns the y below it, 22 px lower. The remaining time
     * estimates the server clock as maintenant() plus the time since recuA. The nation view shows
     * the company in the first column; the company view shows the client nation's flag and name.
     */
    private int ligneContrat(GuiGraphics g, EntreprisePayloads.Contrat c, int x, int y, int w, boolean nation) {
        long reste = c.fin() - (data.maintenant() + (System.currentTimeMillis() - recuA));
        String st = c.statut() == 0 ? L.tr("proposé")
                : c.statut() == 1 ? L.f("en cours, reste %s", Theme.duration(reste)) : L.tr("terminé");
        int stc = c.statut() == 0 ? 0xFFE0A46A : c.statut() == 1 ? 0xFFA6C98A : 0xFF8F8A74;
        if (nation) {
            g.drawString(font, Theme.fit(font, c.entreprise() + " (" + c.categorie() + ")", w / 2),
                    x, y, 0xFFF0D68A, false);
        } else {
            Flags.draw(g, c.drapeau(), x, y - 1, 14, 10, c.couleur());
            g.drawString(font, Theme.fit(font, c.nation(), w / 2 - 18), x + 18, y, 0xFFE8E2CC, false);
        }
        String droite = L.f("%s pax · %s j", fmt(c.prix()), c.jours());
        g.drawString(font, droite, x + w - font.width(droite), y, 0xFFE8E2CC, false);
        y += 11;
        g.drawString(font, Theme.fit(font, st + " · " + c.objet(), w), x, y, stc, false);
        return y + 11;
    }

    // ------------------------------------------------------------------ Contrats de ma nation

    private void initNation() {
        // Its row geometry must match renderNation: rows from TOP + 24, 26 px apart, with buttons
        // in the 150 px strip that renderNation reserves by narrowing each line by 160.
        int x = 16, w = width - 32, ry = TOP + 24;
        for (var c : data.contratsNation()) {
            if (ry > bas() - 30) break;
            int bx = x + w - 150;
            // Proposed contracts get Accepter and Refuser; running ones get a two-click Résilier
            // in the Refuser slot; finished ones get nothing.
            if (c.statut() == 0) {
                bouton(bx, ry + 6, 72, "Accepter", FlatButton.Style.PRIMARY,
                        () -> cmd("contrats-entreprises accepter " + c.sid()));
                bouton(bx + 76, ry + 6, 72, "Refuser", FlatButton.Style.DANGER,
                        () -> cmd("contrats-entreprises refuser " + c.sid()));
            } else if (c.statut() == 1) {
                // The key includes the contract id, so arming one contract does not arm the
                // others.
                boutonConfirme(bx + 76, ry + 6, 72, "resilier" + c.sid(),
                        "Résilier", "Confirmer", "contrats-entreprises resilier " + c.sid());
            }
            ry += 26;
        }
    }

    /**
     * Contracts between companies and the player's nation, in the same 26 px rows as initNation.
     */
    private void renderNation(GuiGraphics g) {
        int x = 8, y = TOP, w = width - 16, h = bas() - TOP, pad = 8;
        Theme.card(g, x, y, w, h);
        Theme.title(g, font, L.f("Contrats d'entreprise avec %s", data.maNation()), x + pad, y + pad);
        int ry = y + pad + 16;
        if (data.contratsNation().isEmpty())
            Theme.wrap(g, font, L.tr("Aucune proposition ni contrat en cours avec votre nation."),
                    x + pad, ry, w - pad * 2, 0xFFA9A48C, 3);
        for (var c : data.contratsNation()) {
            if (ry > y + h - 30) break;
            ligneContrat(g, c, x + pad, ry, w - pad * 2 - 160, true);
            ry += 26;
        }
    }

    // ------------------------------------------------------------------ Annuaire

    private void initAnnuaire() {
        if (data.aUneEntreprise()) return; // pas de bouton Rejoindre pour qui a déjà une entreprise
        // Rows are 16 px apart, as in renderAnnuaire; the button is raised 4 px to line up with
        // the text.
        int x = 16, w = width - 32, ry = TOP + 24;
        for (var f : data.annuaire()) {
            if (ry > bas() - 20) break;
            // Only companies that invited the player get a join button.
            if (f.invite())
                bouton(x + w - 90, ry - 4, 90, "Rejoindre", FlatButton.Style.PRIMARY,
                        () -> cmd("entreprise rejoindre " + f.nom()));
            ry += 16;
        }
    }

    /**
     * Three columns: name (green when it invites the player), category, and member count with CEO.
     */
    private void renderAnnuaire(GuiGraphics g) {
        int x = 8, y = TOP, w = width - 16, h = bas() - TOP, pad = 8;
        Theme.card(g, x, y, w, h);
        Theme.title(g, font, L.f("Entreprises du serveur (%s)", data.annuaire().size()), x + pad, y + pad);
        int ry = y + pad + 16;
        if (data.annuaire().isEmpty())
            Theme.wrap(g, font, L.tr("Aucune entreprise pour l'instant."), x + pad, ry, w - pad * 2, 0xFFA9A48C, 2);
        for (var f : data.annuaire()) {
            if (ry > y + h - 14) break;
            g.drawString(font, Theme.fit(font, f.nom(), w / 3), x + pad, ry,
                    f.invite() ? 0xFFA6C98A : 0xFFF0D68A, false);
            g.drawString(font, Theme.fit(font, f.categorie(), w / 4), x + pad + w / 3, ry, 0xFFE8E2CC, false);
            String d = L.f("%s membres · PDG %s", f.membres(), f.pdg());
            // When the player already has a company, 70 px is kept free for the "vous invite"
            // label instead of a button.
            g.drawString(font, Theme.fit(font, d, w - pad * 2 - w / 3 - w / 4
                    - (f.invite() && data.aUneEntreprise() ? 70 : 0)), x + pad + w / 3 + w / 4, ry,
                    0xFFA9A48C, false);
            if (f.invite() && data.aUneEntreprise())
                g.drawString(font, L.tr("vous invite"), x + w - pad - 60, ry, 0xFFA6C98A, false);
            ry += 16;
        }
    }

    // ------------------------------------------------------------------ Créer une entreprise

    private void initCreer() {
        // Four category tabs share the width minus three 3 px gaps.
        int x = 16, y = TOP + 24, w = width - 32;
        int bw = (w - 9) / 4;
        for (int i = 0; i < 4; i++) {
            String c = CATS[i];
            bouton(x + i * (bw + 3), y, bw, CATS_NOMS[i],
                    c.equals(catCreation) ? FlatButton.Style.TAB_SELECTED : FlatButton.Style.TAB,
                    () -> { catCreation = c; rebuildWidgets(); });
        }
        y += 54;
        // The create button is a third of the width, kept between 90 and 160 px; the name field
        // takes the rest.
        int bw2 = Math.min(160, Math.max(90, w / 3));
        int cw = w - bw2 - 6;
        champ(x, y, cw, nomCreation, "Nom de l'entreprise (3 à 32 caractères)", false, s -> nomCreation = s);
        // Sends only when the trimmed name has at least 3 characters; the button is disabled while
        // the personal account holds less than the cost.
        bouton(x + cw + 6, y, bw2, L.f("Créer (%s pax)", fmt(data.cout())), FlatButton.Style.PRIMARY,
                () -> { if (nomCreation.trim().length() >= 3) cmd("entreprise creer " + catCreation + " " + nomCreation.trim()); })
                .disabled(data.compte() < data.cout());
    }

    private void renderCreer(GuiGraphics g) {
        int x = 8, y = TOP, w = width - 16, h = bas() - TOP, pad = 8;
        Theme.card(g, x, y, w, h);
        Theme.title(g, font, "Fonder une entreprise", x + pad, y + pad);
        int i = 0;
        // Finds the index of the chosen category, staying at 0 when none matches.
        for (int k = 0; k < 4; k++) if (CATS[k].equals(catCreation)) i = k;
        Theme.wrap(g, font, L.tr(CATS_AVANTAGES[i]), x + pad, TOP + 48, w - pad * 2, 0xFFE8E2CC, 2);
        int ty = TOP + 100;
        // The cost line turns red when the account cannot cover the cost.
        ty = Theme.wrap(g, font, L.f("Coût : %s pax, pris sur votre compte personnel (%s pax).",
                fmt(data.cout()), fmt(data.compte())), x + pad, ty, w - pad * 2,
                data.compte() < data.cout() ? 0xFFE07A5A : 0xFFA9A48C, 2) + 6;
        Theme.wrap(g, font, L.tr("Vous en devenez le PDG. Recrutez des joueurs de toutes nations,"
                + " payez-les à l'heure de présence et signez des contrats avec les pays. Pour rejoindre"
                + " une entreprise existante, il faut une invitation : elle apparaît dans l'Annuaire."),
                x + pad, ty, w - pad * 2, 0xFFA9A48C, 5);
    }

    // ------------------------------------------------------------------ rendu commun

    private int bas() { return height - 18; }

    /**
     * Draws the header and the whole content of the current tab here, so the widgets render on top
     * of it.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        Theme.accent = ACCENT;
        g.fill(0, 0, width, height, 0xF814171A);
        g.fillGradient(0, 44, width, 120, 0x1C5B8FD9, 0x00000000);
        g.fill(0, 0, width, 21, 0xFF0D0F11);
        g.fill(0, 21, width, 22, Theme.mix(0x5B8FD9, 0x5A4C26, 0.6f));
        // The title shows the company name once the player has one.
        String titre = data != null && data.aUneEntreprise() ? data.nom() : L.tr("Entreprises");
        g.drawString(font, Theme.fit(font, titre, width / 2), 8, 7, 0xFFF0D68A, false);
        if (data != null) {
            String c = L.f("Votre compte %s pax", fmt(data.compte()));
            g.drawString(font, c, width - 8 - font.width(c), 7, 0xFFE8E2CC, false);
        }
        if (data == null) {
            g.drawString(font, L.tr("Chargement…"), 12, TOP + 16, 0xFFA9A48C, false);
            return;
        }
        switch (ongletCourant()) {
            case "infos" -> renderInfos(g);
            case "membres" -> renderMembres(g, mx, my);
            case "contrats" -> renderContrats(g);
            case "creer" -> renderCreer(g);
            case "annuaire" -> renderAnnuaire(g);
            case "nation" -> renderNation(g);
        }
        // notification en bas de l'écran
        if (!message.isEmpty() && System.currentTimeMillis() - messageA < 12000L) {
            g.fill(0, height - 14, width, height, 0xFF0D0F11);
            String m = Theme.fit(font, message.replace('\n', ' '), width - 16);
            g.drawString(font, m, 8, height - 11, messageErreur ? 0xFFE07A5A : 0xFFA6C98A, false);
        }
    }

    /**
     * An open popup takes clicks inside it first; a click outside it only closes it and is
     * consumed. Other widgets come next, and a CEO on the member tab can then select a row.
     */
    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (popup != null && popup.isMouseOver(mx, my)) return popup.mouseClicked(mx, my, button);
        if (popup != null && popupPays) { popupPays = false; rebuildWidgets(); return true; }
        if (super.mouseClicked(mx, my, button)) return true;
        // sélection d'un membre (PDG)
        if (data != null && "membres".equals(ongletCourant()) && data.role() == 2) {
            int x = 8, w = colonneDroite() - 16;
            int ry = TOP + 24;
            // Same row geometry as renderMembres; selecting a row resets the salary input and any
            // armed confirmation.
            for (int i = 0; i < data.membres().size(); i++, ry += 13) {
                if (mx >= x + 2 && mx < x + w - 2 && my >= ry - 2 && my < ry + 11) {
                    choisi = i;
                    salaire = "";
                    confirmer = "";
                    rebuildWidgets();
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Scrolling over the popup goes to it, so its list can scroll.
        if (popup != null && popup.isMouseOver(mx, my)) return popup.mouseScrolled(mx, my, sx, sy);
        return super.mouseScrolled(mx, my, sx, sy);
    }

    /** Format français avec espaces de milliers. */
    static String fmt(double v) {
        // Rounds to the nearest whole number and groups thousands the French way, then replaces
        // the narrow or ordinary no-break space the runtime emits with a plain space; for example,
        // 1234567.6 gives "1 234 568".
        return String.format(Locale.FRANCE, "%,d", Math.round(v))
                .replace('\u202f', ' ').replace('\u00a0', ' ');
    }
}
