/*
 * Client screen for diplomacy between nations, with a scrollable list of the other nations on the
 * left and a right-hand panel that switches between four sub-tabs: the chosen nation's record and
 * its action buttons, a world overview of every link, the coalition page and the letter page.
 * Everything shown comes from the NationViewPayload returned by view(). initContent rebuilds the
 * widgets, while renderContent redraws the text every frame and records clickable rectangles that
 * mouseClicked reads later. Each action passes an action key and an argument to send, and
 * onViewUpdated clears the matching draft once a reply arrives without an error. The selection,
 * sub-tab, drafts and open sub-menu are held in static fields, so they survive every
 * rebuildWidgets call.
 */
package fr.beltavan.territoires.client;

import fr.beltavan.territoires.client.ui.Flags;
import fr.beltavan.territoires.client.ui.FlatButton;
import fr.beltavan.territoires.client.ui.Theme;
import fr.beltavan.territoires.network.NationViewPayload;
import fr.beltavan.territoires.network.NationViewPayload.DiploEntry;
import fr.beltavan.territoires.network.NationViewPayload.DiploExtra;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/**
 * Diplomatie, plein écran. Liste à gauche, fiche de la nation choisie à droite :
 * faits (régime, taille, relation, commerce), et actions contextuelles.
 */
public class DiplomacyScreen extends NationScreenBase {

    public DiplomacyScreen() {
        super("Diplomatie");
    }

    @Override
    public int tab() {
        // Returns the fixed value 2 to NationScreenBase as this screen's tab number.
        return 2;
    }

    /** Relations reçues du serveur : 0 neutre, 1 allié, 2 pacte, 3 rival (vous→eux), 4 hostile (eux→vous), 5 guerre. */
    private static final int NEUTRE = 0, ALLIANCE = 1, PACTE = 2, RIVAL = 3, HOSTILE = 4, GUERRE = 5;

  /**
   * REL is indexed directly by the relation code from the server (0 to 5). A seventh label,
   * "Paix", sits at index 6, and REL_SHORT and REL_COLOR follow the same order and length, so all
   * three arrays must change together.
   */
  private static final String[] REL = {"Neutre", "Alliance",
            "Pacte de non-agression", "Rival", "Hostile envers vous", "En guerre", "Paix"};
  private static final String[] REL_SHORT = {"Neutre", "Alliance", "Pacte", "Rival", "Hostile", "Guerre", "Paix"};
  /**
   * ARGB colours with full alpha, indexed like REL. They are read for the list status, the
   * relation fact row and the overview group headers.
   */
  private static final int[] REL_COLOR = {0xFFA9A48C, 0xFF7FA6E0, 0xFFA6C98A, 0xFFE0A46A, 0xFFE07A5A, 0xFFFF5A3A, 0xFFA6C98A};
    /**
     * Indexed by the incoming() or outgoing() proposal code. Code 0 means no proposal, hence the
     * empty entry, and 3 is peace, which is the code the peace button checks to disable itself.
     */
    private static final String[] PROPOSAL = {"", "une alliance",
            "un pacte de non-agression", "la paix"};
    /**
     * uuid of the nation highlighted in the left list. It is empty until initContent falls back to
     * the first entry, and it is static, so it persists across rebuilds.
     */
    static String selected = "";
    /**
     * The mode values double as the index of the four sub-tab buttons built in addPanelTabs, whose
     * loop assigns mode = i. They must therefore stay 0 to 3 in tab order.
     */
    static final int FICHE = 0, OVERVIEW = 1, COALITIONS = 2, LETTERS = 3;
    static int mode = FICHE;
    /**
     * overviewScroll is a pixel offset into the overview. overviewMax is recomputed at the end of
     * renderOverview and caps the scroll in mouseScrolled, so until a first overview frame is
     * drawn the scroll stays at 0.
     */
    private int overviewScroll, overviewMax;
    /**
     * id of the letter being read. Empty means the panel shows either the letter list or the
     * compose form.
     */
    static String letterSel = "";
    static boolean composing;
    /**
     * openLetter and coalLetter choose the recipient of a draft. compose sets at most one of them,
     * and the recipient toggle in initLetters keeps at most one true.
     */
    static boolean openLetter;
    static boolean coalLetter;
    /**
     * Drafts are static and updated by the edit boxes' listeners, because every button click calls
     * rebuildWidgets and the boxes are then recreated from these strings. draftReply holds the id
     * of the letter being answered and is sent as the fourth field.
     */
    static String draftSubject = "", draftBody = "", draftReply = "";
    /**
     * Index of the first letter shown. mouseScrolled only lowers it to 0; renderLetterList clamps
     * the upper end.
     */
    private int letterScroll;
    /**
     * letterRows and letterIds are parallel lists: a rectangle {x1, y1, x2, y2} and the letter id
     * at the same index. They are refilled by renderLetterList on each frame and read by
     * mouseClicked.
     */
    private final java.util.List<int[]> letterRows = new ArrayList<>();
  private final java.util.List<String> letterIds = new ArrayList<>();
  /**
   * Text queued by line() and title() while widgets are built, then drawn on every frame by
   * renderLines.
   */
  private final List<Line> lines = new ArrayList<>();
    private EditBox nameBox, subjectBox;
    private MultiLineEditBox bodyBox;
    /**
     * Coalition name typed in the founding form, kept static like the letter drafts.
     */
    private static String draftCoalition = "";
    /**
     * Which form sent the request now awaiting a reply: "letter" or "coal", and empty otherwise.
     */
    private static String pending = "";

    @Override
    public void onViewUpdated() {
        // Only a reply without an error clears the draft of the form that sent the request, so a
        // refused letter or coalition keeps its text for correction. Any value other than "letter"
        // is treated as the coalition form.
        if (!pending.isEmpty() && !view().messageIsError()) {
            if (pending.equals("letter")) { composing = false; draftBody = ""; draftSubject = ""; draftReply = ""; }
            else {
                draftCoalition = "";
            }
        }
        // Cleared on every reply, error or not, so a later unrelated update never wipes a draft.
        pending = "";
        super.onViewUpdated();
    }

    private DiploEntry sel() {
        // Linear search by uuid. Returns null when the list is empty or the stored selection is no
        // longer in it.
        for (DiploEntry d : view().diplomacy()) if (d.uuid().equals(selected)) return d;
        return null;
    }

    // ---------------------------------------------------------- géométrie

    private int top, bottom, listW, px, pw, pad = 8;

    /**
     * Recomputes the geometry from the current width. Both initContent and renderContent call it,
     * so a resize is picked up. For the selected nation it also measures the header and fact rows
     * the same way renderContent draws them, which places the proposal block where the buttons
     * expect it.
     */
    private void layout() {
        top = 50;
        bottom = contentBottom();
        // The list takes two fifths of the width left after margins, with a minimum of 150. For
        // width 500: (500 - 22) * 2 / 5 = 191.
        listW = Math.max(150, (width - 22) * 2 / 5);
        // The panel starts after the 8 px margin, the list and a 6 px gap. For width 500: px = 8 +
        // 191 + 6 = 205, and pw = 500 - 205 - 8 = 287.
        px = 8 + listW + 6;
        pw = width - px - 8;
        DiploEntry d = sel();
        // Without a selection, only the outer geometry is updated; infoEnd, proposalY and
        // proposalH keep their previous values.
        if (d == null) return;
        int inner = pw - pad * 2;
        // Flag height is 16 in compact mode and 22 otherwise; the width is 3/2 of the height,
        // giving 24 or 33.
        int fh = compact() ? 16 : 22;
        int fw = fh * 3 / 2;
        // The header is as tall as the flag or the name wrapped to at most two lines beside it,
        // whichever is greater, plus a 5 px gap. This is the same rule renderContent uses for its
        // y.
        int y = ctop() + Math.max(fh, Theme.wrapHeight(font, d.name(), inner - fw - 6, 2)) + 5;
        for (String[] row : facts(d)) y += Theme.kvHeight(font, row[0], row[1], inner);
        infoEnd = y + 2;
        proposalY = infoEnd + 2;
        proposalH = 0;
        // An incoming proposal is boxed: the text is wrapped 4 px inside each edge, to at most
        // four lines, plus 6 px of padding and 20 px for the Accept/Refuse row that initContent
        // places at the bottom of the box.
        if (d.incoming() != 0) {
            proposalH = Theme.wrapHeight(font, proposalText(d), inner - 8, 4) + 6 + 20;
        } else if (d.outgoing() != 0) {
            // An outgoing proposal is plain text with a 4 px gap. The extra 20 px are reserved
            // only for code 1 (alliance), where the reprint button sits.
            proposalH = Theme.wrapHeight(font, proposalText(d), inner, 4) + 4
                    + (d.outgoing() == 1 ? 20 : 0);
        }
    }

    /**
     * infoEnd, proposalY and proposalH are set in layout. buttonsTop is set by placeButtons, or
     * reset to bottom in initContent, and renderContent uses it to stop the info paragraph above
     * the buttons.
     */
    private int infoEnd, proposalY, proposalH, buttonsTop;
    /** Haut du contenu du volet, sous les sous-onglets. */
    private int ctop() { return top + 24; }

    // ------------------------------------------------------------ contenu

    private String[][] facts(DiploEntry d) {
        // Rows are built in a fixed order: Régime, Chef, Taille, Relation, Commerce, then an
        // optional Garanties row. renderContent colours rows by index (3, 4, 5) and attaches the
        // relation tooltip to index 3, so reordering them breaks both.
        List<String[]> out = new ArrayList<>();
        out.add(new String[]{"Régime", d.regime()});
        out.add(new String[]{"Chef", d.leader()});
        // The "s" is added only when the count is above 1, so 0 and 1 stay singular. For example,
        // 1 member and 3 claims give "1 citoyen · 3 États".
        out.add(new String[]{"Taille", L.f("%s citoyen%s · %s État%s", d.members(),
                d.members() > 1 ? "s" : "", d.claims(), d.claims() > 1 ? "s" : "")});
        // The first matching case wins: war with a countdown still running, then puppet, then
        // overlord, then an alliance inside my coalition (code 1), else the plain REL label. For
        // example, relation 5 with warStartsIn() 0 and no vassal link ends at REL[5].
        out.add(new String[]{"Relation",
                d.relation() == GUERRE && d.warStartsIn() > 0
                        ? L.f("Guerre déclarée : combats dans %s",
                        Theme.duration(d.warStartsIn()))
                        : vasHas("puppet:" + d.uuid())
                        ? L.tr("Votre fantoche (alliance forcée)")
                        : vasHas("overlord:" + d.uuid())
                        ? L.tr("Votre suzerain (alliance forcée)")
                        : d.relation() == 1 && coalitionWith(d.uuid()) != null
                        ? L.f("Alliance (coalition « %s »)", coalitionWith(d.uuid()))
                        : REL[d.relation()]});
        // When both sides have embargoes, the one we decreed is shown.
        out.add(new String[]{"Commerce",
                d.embargoOut() ? "Embargo décrété" : d.embargoIn() ? "Embargo contre vous" : "Ouvert"});
        String gt = guaranteeText(d);
        // The row is added only if at least one protection link exists; guaranteeText returns an
        // empty string otherwise.
        if (!gt.isEmpty()) out.add(new String[]{"Garanties", gt});
        return out.toArray(new String[0][]);
    }

    /** Liens de protection entre vous et cette nation, en clair. */
    private static String guaranteeText(DiploEntry d) {
        DiploExtra ex = view().extra();
        String me = view().extra().self();
        List<String> parts = new ArrayList<>();
        // Vassal keys live in unionProposals with a "vas:" prefix, which vasHas adds. Both puppet
        // and overlord texts show the same tribute share from tributePct.
        if (vasHas("puppet:" + d.uuid())) {
            parts.add(L.f("Votre fantoche : il vous verse %s %% de ses impôts", tributePct()));
        }
        if (vasHas("overlord:" + d.uuid())) {
            parts.add(L.f("Votre suzerain : vous lui versez %s %% de vos impôts", tributePct()));
        }
        String[] vo = vasOffer(d.uuid());
        if (vo != null) {
            // Judging by the labels, vo[0] is the proposing side, vo[2] the kind ("FUSION" or not)
            // and vo[3] the nation that absorbs or becomes the overlord. That is why mine and
            // bigMe pick between the four phrasings.
            boolean fusion = vo[2].equals("FUSION"), mine = vo[0].equals(me), bigMe = vo[3].equals(me);
            parts.add(mine
                    ? (fusion ? L.tr("Fusion proposée") : L.tr("Fantoche proposé"))
                    : (fusion ? (bigMe ? L.tr("Demande à rejoindre votre nation (fusion)") : L.tr("Propose de vous absorber (fusion)"))
                    : (bigMe ? L.tr("Propose de devenir votre fantoche") : L.tr("Propose que vous deveniez son fantoche"))));
        }
        // The three union states exclude one another, and the first match wins: an established
        // union ("union|" + id), then a proposal from this nation to me, then one from me to it.
        if (ex.unionProposals().contains("union|" + d.uuid())) {
            parts.add(L.tr("Union personnelle avec vous"));
        } else if (ex.unionProposed(d.uuid(), me)) {
            parts.add(L.tr("Vous propose une union personnelle"));
        } else if (ex.unionProposed(me, d.uuid())) {
            parts.add(L.tr("Union personnelle proposée"));
        }
        java.util.List<String> by = new ArrayList<>();
        // For each guarantee, collects who protects this nation (shown as "vous" when it is me)
        // and, separately, notes whether this nation protects me.
        for (fr.beltavan.territoires.network.NationViewPayload.GuarView g : ex.guarantees()) {
            if (g.protegeId().equals(d.uuid())) by.add(g.guarantorId().equals(me) ? L.tr("vous") : g.guarantor());
            if (g.guarantorId().equals(d.uuid()) && g.protegeId().equals(me))
                parts.add(L.tr("Garantit votre indépendance"));
        }
        if (!by.isEmpty()) parts.add(L.f("Indépendance garantie par %s", String.join(", ", by)));
        // Parts are joined with a middle dot. The result is empty when no link exists.
        return String.join(" · ", parts);
    }

    /** Place des boutons en une, deux ou trois colonnes selon la place. */
    private void placeButtons(List<FlatButton> buttons, int x, int inner, int bh) {
        // free is the height between the end of the proposal block (plus 4) and the bottom
        // padding. One column is used if every button stacked fits, two if half as many rows fit,
        // else three. Example: 7 buttons at bh 16 take 19 px per row, so one column needs 133 px,
        // two columns need (7 + 1) / 2 = 4 rows = 76 px, and anything less uses three.
        int free = bottom - pad - (proposalY + proposalH + 4);
        int cols = buttons.size() * (bh + 3) <= free ? 1
                : (buttons.size() + 1) / 2 * (bh + 3) <= free ? 2 : 3;
        boolean twoCols = cols > 1;
        // Ceiling division: 7 buttons in 3 columns need (7 + 2) / 3 = 3 rows.
        int rowsNeeded = (buttons.size() + cols - 1) / cols;
        // Buttons are anchored to the bottom, and the + 3 drops the gap after the last row. With
        // bottom 300, pad 8 and 4 rows of 19 px, y = 292 - 76 + 3 = 219, and the last row ends at
        // 292.
        int y = bottom - pad - rowsNeeded * (bh + 3) + 3;
        buttonsTop = y; // les quelques rangées de texte d'info s'arrêtent avant
        // Column width with 4 px gutters. For inner 271 and 2 columns: (271 - 4) / 2 = 133.
        int half = (inner - 4 * (cols - 1)) / cols;
        for (int i = 0; i < buttons.size(); i++) {
            FlatButton b = buttons.get(i);
            if (twoCols) {
                int col = i % cols;
                b.setX(x + col * (half + 4));
                b.setY(y + (i / cols) * (bh + 3));
                // la dernière rangée s'étire si elle est incomplète
                boolean lastRow = i / cols == rowsNeeded - 1;
                // Number of buttons in the last row. For 7 buttons in 3 columns, 7 - 2 * 3 = 1, so
                // that button is stretched to the full inner width.
                int inLast = buttons.size() - (rowsNeeded - 1) * cols;
                if (lastRow && inLast < cols) {
                    // The buttons of a short last row are spread across the whole width instead of
                    // leaving empty cells.
                    int w = (inner - 4 * (inLast - 1)) / inLast;
                    b.setX(x + col * (w + 4));
                    b.setWidth(w);
                } else {
                    b.setWidth(half);
                }
            } else {
                b.setX(x);
                b.setY(y + i * (bh + 3));
                b.setWidth(inner);
            }
            // Registration happens here, so callers must finish filling the list before calling
            // placeButtons.
            addRenderableWidget(b);
        }
    }

    /** Sous-menu fusion / fantoche avec la nation choisie. */
    private void initVasMenu(List<FlatButton> buttons, String id, int bh) {
        // Four offers plus Back. Each offer goes through vasSend, which closes the sub-menu as the
        // action is sent.
        buttons.add(tip(new FlatButton(0, 0, 0, bh, "Absorber (fusion)", FlatButton.Style.PRIMARY,
                        () -> vasSend("vas_absorb", id)),
                "Cette nation disparaît dans la vôtre si elle accepte : ses États, citoyens, trésor, bâtiments, parcelles et véhicules vous reviennent, et ses terres historiques deviennent nationales pour vous (via elle). Sans coût ni malus."));
        buttons.add(tip(FlatButton.of(0, 0, 0, bh, "Rejoindre (fusion)", () -> vasSend("vas_join", id)),
                "Votre nation disparaît dans la sienne si elle accepte : vos États, citoyens, trésor et terres historiques lui reviennent. Vous devenez ministre."));
        buttons.add(tip(new FlatButton(0, 0, 0, bh, "En faire mon fantoche", FlatButton.Style.PRIMARY,
                        () -> vasSend("vas_take", id)),
                "Elle garde ses États et ses joueurs, prend votre nom (ex. « Pologne allemande ») et une teinte proche de votre couleur, vous verse une part de ses impôts et entre dans vos guerres. Vous seul pourrez la libérer."));
        buttons.add(tip(FlatButton.of(0, 0, 0, bh, "Devenir son fantoche", () -> vasSend("vas_submit", id)),
                "Votre nation devient son fantoche : alliance forcée, part de vos impôts versée, plus de guerre, rivalité ni alliance de votre propre initiative."));
        buttons.add(FlatButton.of(0, 0, 0, bh, "Retour", () -> {
            // Clearing vasMenu and rebuilding brings back the normal action list for the nation.
            vasMenu = "";
            rebuildWidgets();
        }));
    }

    /**
     * War, rival or hostile. initContent uses this to hide the fusion/puppet sub-menu for hostile
     * nations.
     */
    private static boolean hostileRelOf(DiploEntry d) {
        return d.relation() == GUERRE || d.relation() == RIVAL || d.relation() == HOSTILE;
    }

    /** Envoie l'action et referme le sous-menu fusion / fantoche. */
    private void vasSend(String action, String id) {
        // vasMenu is cleared before the send, so the next widget build shows the normal actions
        // instead of the sub-menu.
        vasMenu = "";
        send(action, id);
    }

    /** Le texte d'une proposition en cours. */
    private static String proposalText(DiploEntry d) {
        // Alliance (code 1) has its own texts, because it is concluded by signing a treaty in
        // game. An incoming proposal takes priority over an outgoing one.
        if (d.incoming() == 1) {
            return L.f("%s vous propose une alliance. Elle se conclut en signant le traité en jeu : chef ou ministre de chaque pays, clic droit sur le document.", d.name());
        }
        if (d.outgoing() == 1) {
            return L.f("Alliance proposée : signez le traité (clic droit) et remettez-le au chef ou à un ministre de %s.", d.name());
        }
      return d.incoming() != 0
                ? L.f("%s vous propose %s.", d.name(), PROPOSAL[d.incoming()])
                : L.f("Vous avez proposé %s. En attente de réponse.", PROPOSAL[d.outgoing()]);
    }

    @Override
    protected void initContent() {
        NationViewPayload v = view();
        // If the stored selection is gone, the first nation is chosen. With an empty list,
        // selected stays as it was and sel() returns null.
        if (sel() == null && !v.diplomacy().isEmpty()) selected = v.diplomacy().get(0).uuid();
        // Must run before any widget is placed, because the proposal buttons and placeButtons read
        // proposalY, proposalH and bottom.
        layout();
        // Queued lines, coalition flags and edit-box references are reset so nothing from the
        // previous build is kept or drawn twice.
        lines.clear();
        flags.clear();
        subjectBox = null;
        nameBox = null;
        bodyBox = null;
        addPanelTabs(v);
        // The overview has no widgets besides the sub-tabs; renderOverview draws it entirely.
        if (mode == OVERVIEW) return;
        if (mode == COALITIONS) { initCoalitions(v); return; }
        if (mode == LETTERS) { initLetters(v); return; }
        DiploEntry d = sel();
        // Reset to bottom, so the info paragraph can use the full height when no buttons are
        // placed, for example in read-only mode.
        buttonsTop = bottom;
        // Ranks below 1 get no actions. Elsewhere in this class, 2 is treated as chief and 1 as
        // minister.
        if (d == null || v.myRank() < 1) return; // membre : lecture seule
        int x = px + pad, inner = pw - pad * 2, bh = 16;
        String id = d.uuid();
        // Actions sur une proposition reçue
        if (d.incoming() != 0) {
            // Two buttons inside the box with 4 px padding and a 4 px gap. by sits 20 px above the
            // box's end, which matches the 20 px reserved by layout.
            int half = (inner - 8 - 4) / 2;
            int by = proposalY + proposalH - 20;
            if (d.incoming() == 1) {
                // L'alliance se signe en jeu : ici on imprime le traité
                addRenderableWidget(new FlatButton(x + 4, by, half, bh, "Imprimer le traité",
                        FlatButton.Style.PRIMARY, () -> send("diplo_treaty", id)));
            } else {
                addRenderableWidget(new FlatButton(x + 4, by, half, bh, "Accepter", FlatButton.Style.PRIMARY,
                        () -> send("diplo_accept", id)));
            }
            addRenderableWidget(new FlatButton(x + 4 + half + 4, by, half, bh, "Refuser",
                    FlatButton.Style.DANGER, () -> send("diplo_decline", id)));
        }
        // Réimpression du traité envoyé (en attendant la signature)
        if (d.outgoing() == 1) {
            // Placed 18 px above the end of the outgoing block, within the 20 px layout reserves
            // for code 1.
            addRenderableWidget(FlatButton.of(x, proposalY + proposalH - 18,
                    Math.min(inner, 160), bh, "Réimprimer le traité", () -> send("diplo_treaty", id)));
        }
        // Actions selon la relation courante
        boolean pending = d.incoming() != 0 || d.outgoing() != 0;
        List<FlatButton> buttons = new ArrayList<>();
        String me0 = v.extra().self();
        // True when my nation has an overlord key, that is, when it is a puppet.
        boolean amPuppet = !myOverlord().isEmpty();
        // True when this nation is my puppet or my overlord.
        boolean linked = vasHas("puppet:" + id) || vasHas("overlord:" + id);
        // Sous-menu fusion / fantoche
        if (vasMenu.equals(id) && !hostileRelOf(d)) {
            initVasMenu(buttons, id, bh);
            placeButtons(buttons, x, inner, bh);
            return;
        }
        // Rupture du pacte (annonce à tout le serveur)
        if (amPuppet && !linked && d.relation() == PACTE)
            buttons.add(chef(tip(FlatButton.of(0, 0, 0, bh,
                    "Rompre le pacte", () -> send("diplo_break", id)),
                    "Met fin au pacte (annoncé à tout le serveur).")));
        // Fantoche, ou nation liée par vassalité : pas d'alliance, rivalité ni guerre.
        int rel = amPuppet || linked ? -1 : d.relation();
        switch (rel) {
            // NEUTRE and HOSTILE share the rival button, whose label becomes "en retour" when
            // hostile. Alliance and pact offers appear only for neutral nations, and they are
            // disabled while a proposal is open or PP fall short of the cost.
            case NEUTRE, HOSTILE -> {
                if (d.relation() == NEUTRE) {
                    // L'alliance se signe en jeu sur un traité
                    buttons.add(tip(new FlatButton(0, 0, 0, bh, L.f("%s%s PP)",
                            compact() ? "Alliance (" : "Proposer une alliance (", v.allianceCost()),
                            FlatButton.Style.PRIMARY, () -> send("diplo_alliance", id))
                            .disabled(pending || v.pp() < v.allianceCost()), REL_TIP[ALLIANCE],
                            " Se signe en jeu sur un traité (chef ou ministre de chaque pays)."));
                    buttons.add(tip(FlatButton.of(0, 0, 0, bh, L.f("%s%s PP)",
                            compact() ? "Pacte (" : "Proposer un pacte (", v.pactCost()),
                            () -> send("diplo_pact", id)).disabled(pending || v.pp() < v.pactCost()),
                            REL_TIP[PACTE], " L'autre nation l'accepte depuis cet écran."));
                }
                buttons.add(chef(tip(new FlatButton(0, 0, 0, bh, d.relation() == HOSTILE
                                ? "Déclarer rival en retour" : "Déclarer rival",
                                FlatButton.Style.DANGER, () -> send("diplo_rival", id)),
                        REL_TIP[RIVAL], " Annoncé à tout le serveur.")));
            }
            case ALLIANCE -> {
                buttons.add(chef(tip(new FlatButton(0, 0, 0, bh, "Rompre l'alliance",
                                FlatButton.Style.DANGER, () -> send("diplo_break", id)),
                        "Met fin à l'alliance (annoncé à tout le serveur). Vous redevenez neutres.")));
            }
            case PACTE -> {
                // Un pacte n'empêche pas l'alliance
                buttons.add(tip(new FlatButton(0, 0, 0, bh, L.f("%s%s PP)",
                                compact() ? "Alliance (" : "Proposer une alliance (", v.allianceCost()),
                                FlatButton.Style.PRIMARY, () -> send("diplo_alliance", id))
                                .disabled(pending || v.pp() < v.allianceCost()),
                        REL_TIP[ALLIANCE]));
                buttons.add(chef(tip(FlatButton.of(0, 0, 0, bh, "Rompre le pacte",
                                () -> send("diplo_break", id)),
                        "Met fin au pacte (annoncé à tout le serveur). Vous redevenez neutres : la rivalité et la guerre redeviennent possibles.")));
            }
            case RIVAL -> {
                // A negative war cost shows a disabled placeholder instead of the declare-war
                // button.
                if (d.warCost() < 0) {
                    buttons.add(FlatButton.of(0, 0, 0, bh, "Déclarer la guerre (arrive bientôt)", () -> {
                    }).disabled(true));
                } else {
                    buttons.add(chef(tip(new FlatButton(0, 0, 0, bh, L.f("Déclarer la guerre (%s PP)", d.warCost()),
                                    FlatButton.Style.DANGER, () -> send("diplo_war", id))
                                    .disabled(pending || v.pp() < d.warCost()),
                            REL_TIP[GUERRE])));
                }
                buttons.add(tip(FlatButton.of(0, 0, 0, bh, "Revenir à la neutralité",
                                () -> send("diplo_neutral", id)),
                        "Retire votre rivalité : vous redevenez neutres, sauf si cette nation vous a aussi déclaré rival."));
            }
            case GUERRE -> {
                // Disabled when our outgoing proposal is already code 3, which is peace.
                buttons.add(tip(new FlatButton(0, 0, 0, bh, "Proposer la paix", FlatButton.Style.PRIMARY,
                                () -> send("diplo_peace", id))
                                .disabled(d.outgoing() == 3),
                        "Propose un traité de paix : s'il est accepté, la guerre et les rivalités prennent fin."));
            }
            default -> {
            }
        }
        // Cessions d'États (écran dédié, chef)
        if (!d.cessions().isEmpty()) {
            // Counts cession rows whose first column is "2" or "5". The same test drives the
            // "Offre d'État" badge in the list, and a count above 0 makes the button primary and
            // shows the number.
            long offers = d.cessionRows().stream().filter(r -> r[0].equals("2") || r[0].equals("5")).count();
            buttons.add(chef(new FlatButton(0, 0, 0, bh, offers > 0
                    ? L.f("Cession d'États (%s offre%s)", offers, offers > 1 ? "s" : "")
                    : "Cession d'États…", offers > 0 ? FlatButton.Style.PRIMARY : FlatButton.Style.NORMAL,
                    () -> minecraft.setScreen(new CessionScreen(id)))));
        }
        // Coalition : inviter cette nation (fondateur)
        DiploExtra ex = v.extra();
        // Only a coalition founder sees the invite, and never toward a nation at war, rival or
        // hostile.
        if (ex.founder() && d.relation() != GUERRE && d.relation() != RIVAL && d.relation() != HOSTILE) {
            fr.beltavan.territoires.network.NationViewPayload.CoalitionView myC = myCoalition(v);
            // The invite is offered only when my coalition exists and this nation is neither a
            // member nor already invited.
            boolean member = myC != null && myC.members().stream().anyMatch(m -> m.id().equals(id));
            boolean invited = myC != null && myC.invited().stream().anyMatch(m -> m.id().equals(id));
            if (myC != null && !member && !invited) {
                buttons.add(chef(tip(FlatButton.of(0, 0, 0,
                                bh, L.f("Inviter dans « %s »", myC.name()),
                                () -> send("coal_invite", id)),
                        "Imprime un traité de coalition : signé en jeu par le chef ou un ministre de chaque nation, il fait entrer cette nation dans la coalition.")));
            }
        }
        // Unions personnelles et garanties d'indépendance
        String me = v.extra().self();
        // Same test as hostileRelOf; it gates union proposals, new guarantees and the
        // fusion/puppet entry.
        boolean hostileRel = d.relation() == GUERRE || d.relation() == RIVAL || d.relation() == HOSTILE;
        // Union buttons follow the same precedence as guaranteeText: proposal received, union in
        // force, proposal sent, then a new proposal if this nation is among the union targets.
        if (ex.unionProposed(id, me)) {
            buttons.add(chef(tip(new FlatButton(0, 0, 0, bh, "Accepter l'union personnelle",
                            FlatButton.Style.PRIMARY, () -> send("union_accept", id)),
                    "Un même souverain : +1 contrat et +0,5 PP/h pour chacune des deux nations, et vous garantissez son indépendance. Rompue si vous ignorez son appel aux armes, en cas de rivalité ou de guerre entre vous, ou à la demande de l'une des deux.")));
            buttons.add(chef(new FlatButton(0, 0, 0, bh, "Refuser l'union", FlatButton.Style.DANGER,
                    () -> send("union_refuse", id))));
        } else if (ex.unionProposals().contains("union|" + id)) {
            buttons.add(chef(tip(new FlatButton(0, 0, 0, bh, "Rompre l'union personnelle",
                            FlatButton.Style.DANGER, () -> send("union_break", id)),
                    "Annoncé à tout le serveur. Les deux nations perdent le bonus d'union, et la garantie d'union prend fin.")));
        } else if (ex.unionProposed(me, id)) {
            buttons.add(chef(FlatButton.of(0, 0, 0, bh, "Retirer la proposition d'union",
                    () -> send("union_cancel", id))));
        } else if (ex.unionTargets().contains(id) && !hostileRel) {
            buttons.add(chef(tip(new FlatButton(0, 0, 0, bh, "Proposer l'union personnelle",
                            FlatButton.Style.PRIMARY, () -> send("union_propose", id)),
                    "Débloquée par votre focus : un même souverain. Si cette nation accepte, chacune reçoit +1 contrat et +0,5 PP/h, et elle garantit votre indépendance.")));
        }
        // My guarantee to this nation. A guarantee created by a union (union() true) cannot be
        // withdrawn here, because it ends with the union.
        var myG = ex.guarantee(me, id);
        if (myG != null) {
            if (!myG.union()) buttons.add(tip(FlatButton.of(0, 0, 0, bh, "Retirer la garantie",
                            () -> send("guar_revoke", id)),
                    "Vous ne défendrez plus cette nation. Annoncé à tout le serveur."));
        } else if (!hostileRel) {
            // Disabled when PP are below the guarantee cost.
            buttons.add(tip(FlatButton.of(0, 0, 0, bh, L.f("Garantir l'indépendance (%s PP)", ex.guaranteeCost()),
                            () -> send("guar_give", id)).disabled(v.pp() < ex.guaranteeCost()),
                    "Annoncé à tout le serveur. Si cette nation est attaquée, vous recevez un appel aux armes (onglet Coalitions) : rejoindre la guerre ou ignorer. Retirable à tout moment. Tant que la guerre n'est pas ouverte sur le serveur, c'est un engagement public : aucun appel ne peut avoir lieu."));
        }
        // Fusion / fantoche : proposer, accepter, refuser ou annuler.
        String[] vo = vasOffer(id);
        if (vo != null && vo[1].equals(me0)) {
            boolean fusion = vo[2].equals("FUSION"), bigMe = vo[3].equals(me0);
            String label = fusion ? (bigMe ? "Accepter : absorber cette nation"
                            : "Accepter : rejoindre cette nation")
                    : (bigMe ? "Accepter ce fantoche" : "Accepter de devenir son fantoche");
            buttons.add(chef(tip(new FlatButton(0, 0, 0, bh, label, FlatButton.Style.PRIMARY,
                            () -> send("vas_accept", id)),
                    fusion ? "Fusion : la nation absorbée disparaît. Ses États, citoyens, trésor, bâtiments, parcelles et véhicules passent à l'autre, avec ses terres historiques (nationales « via » elle) et ses droits de revendication. Sans coût ni malus."
                            : "Fantoche : alliance forcée, il entre dans les guerres de son suzerain et ne déclare ni guerre, ni rivalité, ni alliance seul. Il verse une part de ses impôts au suzerain et prend une teinte proche de la sienne. Seul le suzerain peut le libérer.")));
            buttons.add(chef(new FlatButton(0, 0, 0, bh, "Refuser", FlatButton.Style.DANGER,
                    () -> send("vas_refuse", id))));
        } else if (vo != null) {
            buttons.add(chef(FlatButton.of(0, 0, 0, bh,
                    vo[2].equals("FUSION") ? "Retirer la proposition de fusion"
                            : "Retirer la proposition de fantoche",
                    () -> send("vas_cancel", id))));
        } else if (vasHas("puppet:" + id)) {
            buttons.add(chef(tip(FlatButton.of(0, 0, 0, bh, "Absorber ce fantoche (fusion)…",
                            () -> send("vas_absorb", id)),
                    "Propose la fusion : votre fantoche doit accepter. Ses États, citoyens et terres historiques passent à votre nation.")));
            buttons.add(chef(tip(new FlatButton(0, 0, 0, bh, "Libérer le fantoche",
                            FlatButton.Style.DANGER, () -> send("vas_release", id)),
                    "Il retrouve son nom, sa couleur et sa diplomatie. Annoncé à tout le serveur.")));
        } else if (vasHas("overlord:" + id)) {
            buttons.add(chef(tip(FlatButton.of(0, 0, 0, bh, "Demander la fusion avec votre suzerain",
                            () -> send("vas_join", id)),
                    "Votre nation rejoindrait la sienne : vos États, citoyens et trésor passent à votre suzerain.")));
        } else if (!amPuppet && !hostileRel) {
            buttons.add(chef(tip(FlatButton.of(0, 0, 0, bh, "Fusion / fantoche…",
                            () -> {
                                vasMenu = id;
                                rebuildWidgets();
                            }),
                    "Fusionner les deux nations, ou faire de l'une le fantoche de l'autre. L'autre nation doit accepter.")));
        }
        // Lettre privée
        buttons.add(FlatButton.of(0, 0, 0, bh, "✉ Écrire une lettre", () -> compose(id, "", "")));
        // Licences : prêter de la technologie (pax à chaque cycle) ou voir les siennes.
        long lic = v.extra().leases().stream().filter(l -> l.otherId().equals(id)).count();
        long licIn = v.extra().leases().stream()
                .filter(l -> l.otherId().equals(id) && !l.active() && !l.outgoing()).count();
        buttons.add(tip(new FlatButton(0, 0, 0, bh, licIn > 0
                ? L.f("Licences (%s proposée%s)", licIn, licIn > 1 ? "s" : "")
                : lic > 0 ? L.f("Licences (%s)", lic) : "Licences…",
                licIn > 0 ? FlatButton.Style.PRIMARY : FlatButton.Style.NORMAL,
                () -> minecraft.setScreen(new LicenceScreen(id))),
                "Prêter une technologie à cette nation contre des pax à chaque cycle (effet immédiat), ou gérer les licences en cours."));
        // Embargo
        buttons.add(tip(new FlatButton(0, 0, 0, bh,
                d.embargoOut() ? "Lever l'embargo" : "Décréter un embargo",
                d.embargoOut() ? FlatButton.Style.NORMAL : FlatButton.Style.DANGER,
                () -> send("embargo", id)),
                d.embargoOut() ? "Lève l'embargo : le commerce redevient possible."
                        : "Embargo : plus aucun contrat, convoi ni offre de Bourse entre vos deux nations."));
        // Placed last, once the whole list is known, so the column count covers every button.
        placeButtons(buttons, x, inner, bh);
    }

    /** Réserve l'action au chef ; les autres voient le bouton verrouillé. */
    private FlatButton chef(FlatButton b) {
        // The chief gets the live button; every other rank gets the locked variant with the reason
        // text.
        return view().myRank() == 2 ? b
                : b.reserved("Réservé au chef.");
    }

    // ------------------------------------------------------------- rendu

    private final List<int[]> rows = new ArrayList<>();
    private final java.util.List<String> rowIds = new ArrayList<>();
    private int scroll;
    /**
     * Hover tooltip lines set during renderContent and drawn by render after super.render, so they
     * appear above everything else.
     */
    private List<String> listTip;

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        NationViewPayload v = view();
        // Run again each frame, so the geometry follows resizes between widget builds.
        layout();
        Theme.card(g, 8, top, listW, bottom - top);
        // Liste
        int y = top + 8;
        Theme.title(g, font, L.f("Nations (%s)", v.diplomacy().size()), 8 + pad, y);
        y += 13;
        rows.clear();
        rowIds.clear();
        if (v.diplomacy().isEmpty()) {
            Theme.wrap(g, font, "Aucune autre nation pour l'instant. Elles apparaîtront ici dès leur fondation.", 8 + pad, y, listW - pad * 2, 0xFF8F8A74, 0);
        }
        // Rows are 24 px, with at least one visible. The scroll is clamped so the last page stays
        // full, and Math.max(0, …) handles lists shorter than the view. Example: 10 nations with 6
        // visible allow scroll 0 to 4.
        int rowH = 24, visible = Math.max(1, (bottom - 4 - y) / rowH);
        scroll = Math.max(0, Math.min(scroll, v.diplomacy().size() - visible));
        for (int i = scroll; i < v.diplomacy().size() && i < scroll + visible; i++) {
            DiploEntry d = v.diplomacy().get(i);
            boolean isSel = d.uuid().equals(selected);
            boolean hover = Theme.in(mouseX, mouseY, 10, y, listW - 4, rowH - 2);
            if (isSel) g.fill(10, y, 8 + listW - 2, y + rowH - 2, 0xFF2C2A20);
            else if (hover) g.fill(10, y, 8 + listW - 2, y + rowH - 2, 0xFF23272A);
            if (isSel) g.fill(10, y, 12, y + rowH - 2, 0xFFC9A64A);
            Flags.draw(g, d.flag(), 16, y + 4, 21, 14, d.color());
            // ces, licIn and unionIn decide the status badge. The cession test matches the one in
            // initContent.
            boolean ces = d.cessionRows().stream()
                    .anyMatch(r -> r[0].equals("2") || r[0].equals("5"));
            boolean licIn = v.extra().leases().stream()
                    .anyMatch(l -> l.otherId().equals(d.uuid()) && !l.active() && !l.outgoing());
            boolean unionIn = v.extra().unionProposed(d.uuid(), v.extra().self());
            String[] vasIn = vasOffer(d.uuid());
            // A vassal offer addressed to me is counted as a received proposal, like a union
            // proposal.
            if (vasIn != null && vasIn[1].equals(v.extra().self())) unionIn = true;
            // Status precedence: any received proposal gives "Proposition !". Otherwise the order
            // is state offer, licence, waiting, union, puppet, overlord, and finally the short
            // relation label.
            String rel = d.incoming() == 0 && !unionIn
                    ? (ces ? "Offre d'État" : licIn ? "Licence !"
                    : d.outgoing() != 0 ? "En attente"
                    : v.extra().unionProposals().contains("union|" + d.uuid()) ? "Union"
                    : v.extra().unionProposals().contains("vas:puppet:" + d.uuid()) ? "Fantoche"
                    : v.extra().unionProposals().contains("vas:overlord:" + d.uuid()) ? "Suzerain"
                    : REL_SHORT[d.relation()])
                    : "Proposition !";
            // An embargo replaces the status label whenever there is no incoming diplomatic
            // proposal.
            if ((d.embargoOut() || d.embargoIn()) && d.incoming() == 0) rel = "Embargo";
            // Gold for proposals, offers and licences, orange while our proposal waits, red for an
            // embargo, and otherwise the relation colour.
            int relColor = d.incoming() == 0 && !ces && !licIn && !unionIn
                    ? (d.outgoing() != 0 ? 0xFFE0A46A
                    : d.embargoOut() || d.embargoIn() ? 0xFFE07A5A : REL_COLOR[d.relation()])
                    : 0xFFF0D68A;
            // Text starts at x 42, right of the 21 px flag drawn at x 16; room runs to the card's
            // inner right edge.
            int tx = 42, room = 8 + listW - pad - tx;
            // Le nom se coupe s'il le faut, le statut reste entier à droite.
            int relW = font.width(L.tr(rel));
            g.drawString(font, L.tr(Theme.fit(font, d.name(), room - relW - 6)), tx, y + 2, 0xFFE8E2CC, false);
            g.drawString(font, L.tr(rel), 8 + listW - pad - relW, y + 2, relColor, false);
            g.drawString(font, L.tr(Theme.fit(font,
                            L.f("%s · %s citoyen%s · %s État%s", d.regime(), d.members(), d.members() > 1 ? "s" : "", d.claims(), d.claims() > 1 ? "s" : ""), room)),
                    tx, y + 12, 0xFF8F8A74, false);
            if (hover) listTip = List.of(L.tr(d.name()) + "  —  " + L.tr(rel),
                    L.f("%s · %s citoyen%s · %s État%s", d.regime(), d.members(), d.members() > 1 ? "s" : "", d.claims(), d.claims() > 1 ? "s" : ""));
            // Stored with the same bounds as the highlight fill, so clicks match what is drawn.
            rows.add(new int[]{10, y, 8 + listW - 2, y + rowH - 2});
            rowIds.add(d.uuid());
            y += rowH;
        }

        // Fiche
        Theme.card(g, px, top, pw, bottom - top);
        // Divider under the sub-tab buttons, at top + 21, just above ctop().
        g.fill(px + 1, top + 21, px + pw - 1, top + 22, 0xFF5A4C26);
        if (mode == OVERVIEW) { renderOverview(g, v); return; }
        // Coalition and letter text was queued in initContent; here it is drawn, followed by the
        // coalition flags and the letter list.
        if (mode == COALITIONS || mode == LETTERS) {
            renderLines(g);
            renderLetterList(g, v, mouseX, mouseY);
            return;
        }
        DiploEntry d = sel();
        if (d == null) return;
        int x = px + pad, inner = pw - pad * 2;
        int fh = compact() ? 16 : 22;
        int fw = fh * 3 / 2;
        Flags.draw(g, d.flag(), x, ctop(), fw, fh, d.color());
        int ny = Theme.wrap(g, font, d.name(), x + fw + 6, ctop() + (fh > 20 ? 2 : 0), inner - fw - 6, 0xFFF0D68A, 2);
        y = Math.max(ny, ctop() + fh) + 5;
        String[][] facts = facts(d);
        // La note des admins sur cette nation, s'il y en a une.
        String note = fr.beltavan.territoires.client.ClientRatings.line(d.uuid());
        if (note != null) {
            facts = Arrays.copyOf(facts, facts.length + 1);
            facts[facts.length - 1] = new String[]{"Note des admins", note};
        }
        relationRow = null;
        for (int i = 0; i < facts.length; i++) {
            // Colour by row index: 3 relation, 4 commerce (red under embargo), 5 gold. Without a
            // guarantees row, index 5 is the admin note and takes the gold.
            int c = i == 3 ? REL_COLOR[d.relation()]
                    : i == 4 ? (d.embargoOut() || d.embargoIn() ? 0xFFE07A5A : 0xFFA6C98A)
                    : i == 5 ? 0xFFF0D68A : 0xFFE8E2CC;
            int y0 = y;
            y = Theme.kv(g, font, facts[i][0], facts[i][1], x, y, inner, c);
            // Records the relation row's bounds so render can show its tooltip on hover.
            if (i == 3) relationRow = new int[]{x, y0, x + inner, y};
        }
        if (d.incoming() != 0) {
            g.fill(x, proposalY, x + inner, proposalY + proposalH, 0xFF2C2A20);
            Theme.outline(g, x, proposalY, inner, proposalH, 0xFF5A4C26);
            Theme.wrap(g, font, proposalText(d), x + 4, proposalY + 4, inner - 8, 0xFFF0D68A, 4);
        } else if (d.outgoing() != 0) {
            Theme.wrap(g, font, proposalText(d), x, proposalY, inner, 0xFFE0A46A, 4);
        }
        // The explanation depends on the relation. The default covers neutral and any other code.
        String info = switch (d.relation()) {
            case ALLIANCE -> "Alliés : affiché à l'entrée de leur territoire et sur la carte. La recherche est moins chère si un allié la connaît.";
            case PACTE -> "Pacte de non-agression : ni rivalité ni guerre possible entre vous tant qu'il dure (il faut d'abord le rompre, publiquement). Survolez la relation pour le détail.";
            case RIVAL -> "Vous avez déclaré cette nation rivale. Toute proposition est bloquée. Une rivale pourra recevoir une déclaration de guerre (système de guerre bientôt).";
            case HOSTILE -> "Cette nation vous a déclaré rival.";
            case GUERRE -> d.warStartsIn() > 0
                    ? "Préavis de guerre : hors guerre effective, armes et véhicules ne cassent aucun bloc de vos territoires. La guerre se termine par un traité de paix."
                    : "En guerre : les armes, explosifs et véhicules de chaque camp peuvent détruire les blocs des États de l'autre. La guerre se termine par un traité de paix.";
            default -> "Une alliance se signe en jeu sur un traité (chef ou ministre de chaque pays) ; un pacte s'accepte depuis cet écran.";
        };
        // Ministers and lower ranks see a prefix explaining which actions they cannot take.
        if (v.myRank() == 1) {
            info = L.f("Ministre : rivalité, guerre, rupture, cessions, unions et fusions sont réservées au chef. %s", info);
        } else if (v.myRank() != 2) {
            info = L.f("Seuls le chef et les ministres mènent la diplomatie. %s", info);
        }
        // The paragraph is drawn only if all its lines fit between the proposal block and
        // buttonsTop at 10 px per line; otherwise it is hidden. Example: buttonsTop 219 and
        // infoTop 150 leave (219 - 4 - 150) / 10 = 6 lines. This local shadows the field lines.
        int infoTop = proposalY + proposalH + 6;
        int lines = (buttonsTop - 4 - infoTop) / 10;
        if (lines >= Theme.lines(font, info, inner)) {
            Theme.wrap(g, font, info, x, infoTop, inner, 0xFF8F8A74, 0);
        }
        // Les boutons d'action sont de vrais widgets (init).
    }

    /** Vue d'ensemble : toutes les coalitions, puis chaque type de lien entre nations. */
    private void renderOverview(GuiGraphics g, NationViewPayload v) {
        int x = px + pad, inner = pw - pad * 2;
        int y0 = ctop();
        Theme.title(g, font, "Vue d'ensemble de la diplomatie", x, y0);
        // Content is clipped to the panel below the title and shifted up by overviewScroll.
        int clipTop = y0 + 13, clipBottom = bottom - 4;
        g.enableScissor(px + 1, clipTop, px + pw - 1, clipBottom);
        int y = clipTop - overviewScroll;
        boolean anyCoal = false;
        List<NationViewPayload.CoalitionView> coals = v.extra().coalitions();
        if (!coals.isEmpty()) {
            anyCoal = true;
            g.drawString(font, L.tr(L.f("%s (%s)", "COALITIONS", coals.size())), x, y + 2, 0xFFC9A64A, false);
            y += 13;
            for (NationViewPayload.CoalitionView c : coals) {
                // The colour is masked with 0xFFFFFF, dropping the alpha byte before it is passed
                // to the swatch.
                Theme.swatch(g, x, y + 1, 8, 8, c.color() & 0xFFFFFF);
                g.drawString(font, Theme.fit(font, c.name(), inner - 12), x + 12, y + 1, 0xFFE8E2CC, false);
                y += 11;
                int fx = x + 12;
                for (NationViewPayload.CoalMember m : c.members()) {
                    // Member flags advance 18 px each and wrap to a new 12 px row when the next
                    // one would pass the right edge.
                    if (fx + 16 > x + inner) { fx = x + 12; y += 12; }
                    Flags.draw(g, m.flag(), fx, y, 15, 10, m.color());
                    fx += 18;
                }
                y += 14;
            }
            y += 4;
        }
        // Types de liens au-delà des relations directes
        int union = 100, guarantee = 101, puppet = 102;
        int[][] groups = {{ALLIANCE}, {union}, {puppet}, {PACTE}, {guarantee}, {GUERRE}, {RIVAL}};
        String[] titles = {"ALLIANCES", "UNIONS PERSONNELLES", "SUZERAINS ET FANTOCHES", "PACTES DE NON-AGRESSION",
                "GARANTIES D'IND\u00c9PENDANCE", "GUERRES", "RIVALIT\u00c9S"};
        String[] links = {" \u21c4 ", " \u265b ", " \u25b8 ", " \u21c4 ", " \ud83d\udee1 ", " \u2694 ", " \u2192 "};
        boolean any = false;
        for (int k = 0; k < groups.length; k++) {
            List<NationViewPayload.WorldRelation> list = new ArrayList<>();
            for (NationViewPayload.WorldRelation w : v.world()) if (w.type() == groups[k][0]) list.add(w);
            if (list.isEmpty()) continue;
            any = true;
            int type = groups[k][0];
            // Only real relation codes index REL_COLOR; the three extra types get fixed colours,
            // so values of 100 and above never reach the array.
            int gc = type == union ? 0xFFF0D68A : type == guarantee ? 0xFF7FA6E0
                    : type == puppet ? 0xFFE0A46A : REL_COLOR[type];
            g.drawString(font, L.tr(L.f("%s (%s)", titles[k], list.size())), x, y + 2, gc, false);
            y += 13;
            for (NationViewPayload.WorldRelation w : list) {
                // Each nation name gets half of the width left after the link glyph, so the glyph
                // sits at the centre.
                int half = (inner - font.width(links[k])) / 2;
                Flags.draw(g, w.aFlag(), x, y, 15, 10, w.aColor());
                g.drawString(font, L.tr(Theme.fit(font, w.a(), half - 20)), x + 18, y + 1, 0xFFE8E2CC, false);
                g.drawString(font, links[k], x + half, y + 1, gc, false);
                int bx = x + half + font.width(links[k]);
                Flags.draw(g, w.bFlag(), bx, y, 15, 10, w.bColor());
                g.drawString(font, L.tr(Theme.fit(font, w.b(), inner - (bx - x) - 18)), bx + 18, y + 1, 0xFFE8E2CC, false);
                y += 12;
            }
            y += 6;
        }
        if (!any && !anyCoal) {
            Theme.wrap(g, font, "Aucune alliance, pacte, guerre ni rivalité pour l'instant.", x, y, inner, 0xFF8F8A74, 0);
        }
        g.disableScissor();
        // y + overviewScroll is where the content ends when unscrolled, so this is how far it
        // overflows the clip. Example: content ending at 600 with clipBottom 300 allows 300 px of
        // scroll.
        overviewMax = Math.max(0, y + overviewScroll - clipBottom);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Reset before super.render, which draws the content through renderContent and sets
        // listTip only when a row is hovered.
        listTip = null;
        super.render(g, mouseX, mouseY, partialTick);
        if (listTip != null) {
            List<net.minecraft.network.chat.Component> tip = new ArrayList<>();
            for (String t : listTip) tip.add(net.minecraft.network.chat.Component.literal(t));
            g.renderComponentTooltip(font, tip, mouseX, mouseY);
        }
        // Info-bulle de la relation au survol de sa ligne
        DiploEntry d = sel();
        // The relation tooltip shows only on the record sub-tab, inside the rectangle saved while
        // drawing. The index is clamped to REL_TIP's last entry.
        if (mode == FICHE && d != null && relationRow != null
                && mouseX >= relationRow[0] && mouseX < relationRow[2]
                && mouseY >= relationRow[1] && mouseY < relationRow[3]) {
            g.renderTooltip(font, font.split(net.minecraft.network.chat.Component.literal(
                    L.tr(REL_TIP[Math.min(d.relation(), REL_TIP.length - 1)])), 220), mouseX, mouseY);
        }
    }

    private int[] relationRow;
    private final List<Object[]> flags = new ArrayList<>();
    /**
     * Indexed by relation code like REL. initContent also uses entries as the first part of button
     * tooltips.
     */
    private static final String[] REL_TIP = {
            "Neutre : aucun accord. Vos véhicules ne se prêtent qu'en passager, les radars SBW vous voient neutres (les tourelles peuvent vous viser), les tirs entre joueurs sont possibles.",
            "Alliance : vous conduisez les véhicules l'un de l'autre, vous ne pouvez ni vous blesser ni abîmer vos véhicules, les radars, missiles et tourelles SBW vous voient amis, la recherche est moins chère si un allié la connaît, et vous pouvez fonder des unions ensemble.",
            "Pacte de non-agression : engagement public de ne pas s'attaquer. Tant qu'il dure, aucune des deux nations ne peut déclarer l'autre rivale ni lui faire la guerre : il faut d'abord rompre le pacte, ce qui est annoncé à tout le serveur. Sinon vous restez neutres (véhicules en passager, pas amis pour les radars SBW).",
            "Rival : vous avez déclaré cette nation rivale. Ses joueurs ne peuvent pas monter dans vos véhicules (ni vous dans les siens), les radars vous voient ennemis, et la guerre devient possible.",
            "Hostile : cette nation vous a déclaré rival. Mêmes effets qu'une rivalité ; vous pouvez la déclarer rivale en retour.",
            "En guerre : après le préavis, les armes, explosifs et véhicules de chaque camp peuvent détruire les blocs des États de l'autre. Se termine par un traité de paix.",
            "Paix"};

    /** Ajoute au bouton une info-bulle traduite, assemblée de plusieurs morceaux. */
    private static FlatButton tip(FlatButton b, String... parts) {
        // Translated parts are concatenated with no separator, so the later parts passed by
        // callers begin with a space.
        StringBuilder sb = new StringBuilder();
        for (String p : parts) sb.append(L.tr(p));
        return b.describe(sb.toString());
    }

    /** Le suzerain de ma nation, ou vide. */
    private static String myOverlord() {
        // "vas:overlord:" is 13 characters, so the substring is the overlord's id. Returns the
        // first match, or an empty string.
        for (String s : view().extra().unionProposals()) if (s.startsWith("vas:overlord:")) return s.substring(13);
        return "";
    }

    /** Les termes d'une proposition de vassalité entre deux nations, ou null. */
    private static String[] vasOffer(String other) {
        for (String s : view().extra().unionProposals()) {
            if (!s.startsWith("vas:offer:")) continue;
            // "vas:offer:" is 10 characters. The rest must split on ':' into exactly four fields,
            // otherwise the entry is skipped. The first offer naming this nation on either side is
            // returned, for example "vas:offer:A:B:FUSION:A" gives {A, B, FUSION, A}.
            String[] p = s.substring(10).split(":");
            if (p.length == 4 && (p[0].equals(other) || p[1].equals(other))) return p;
        }
        return null;
    }

    private static boolean vasHas(String key) {
        return view().extra().unionProposals().contains("vas:" + key);
    }

    /** Part des impôts versée au suzerain, en pourcent. */
    private static String tributePct() {
        // "vas:tribute:" is 12 characters. The share shown falls back to "15" when no such entry
        // exists.
        for (String s : view().extra().unionProposals()) if (s.startsWith("vas:tribute:")) return s.substring(12);
        return "15";
    }

    /**
     * uuid of the nation whose fusion/puppet sub-menu is open, or empty when closed. It is static,
     * so the menu survives rebuilds.
     */
    private static String vasMenu = "";

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Widgets get the click first, then letter rows (only in letter mode), then nation rows.
        // All rectangles are those from the last rendered frame.
        if (super.mouseClicked(mx, my, button)) return true;
        if (mode == LETTERS) {
            for (int i = 0; i < letterRows.size(); i++) {
                int[] r = letterRows.get(i);
                if (mx >= r[0] && mx < r[2] && my >= r[1] && my < r[3]) {
                    openLetter(letterIds.get(i));
                    return true;
                }
            }
        }
        for (int i = 0; i < rows.size(); i++) {
            int[] r = rows.get(i);
            if (mx >= r[0] && mx < r[2] && my >= r[1] && my < r[3]) {
                selected = rowIds.get(i);
                // Choosing another nation closes any open sub-menu, so it cannot carry over to the
                // new selection.
                vasMenu = "";
                rebuildWidgets();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Over the list, each notch moves one row. This value is left unclamped here and clamped
        // by renderContent on the next frame.
        if (mx < 8 + listW) {
            scroll -= (int) Math.signum(sy);
            return true;
        }
        if (mode == OVERVIEW) {
            // The overview moves 24 px per notch, kept between 0 and the overviewMax measured in
            // the last frame.
            overviewScroll = Math.max(0, Math.min(overviewMax, overviewScroll - (int) Math.signum(sy) * 24));
            return true;
        }
        // The letter list scrolls only while it is shown, not while reading or composing.
        if (mode == LETTERS && letterSel.isEmpty() && !composing) {
            letterScroll = Math.max(0, letterScroll - (int) Math.signum(sy));
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    // --------------------------------------------------- sous-onglets du volet

    /**
     * Quatre vues pour le volet de droite : la fiche de la nation choisie,
     * la vue d'ensemble du monde, les coalitions et les lettres.
     */

    private void addPanelTabs(NationViewPayload v) {
        // Badges come from the unread count and from any pending call to arms or invitation.
        int unread = v.extra().unread();
        boolean call = !v.extra().calls().isEmpty() || !v.extra().invites().isEmpty();
        String[] full = {"Fiche", "Vue d'ensemble",
                call ? "Coalitions (!)" : "Coalitions",
                unread > 0 ? L.f("\u2709 Lettres (%s)", unread) : "\u2709 Lettres"};
        String[] tips = {"Fiche de la nation choisie dans la liste, et actions diplomatiques.",
                "Toutes les coalitions, alliances, pactes, guerres et rivalités entre les nations du serveur.",
                "Blocs de nations alliées : fonder, inviter (traité signé en jeu), appels aux armes (coalitions, garanties, unions).",
                "Lettres officielles entre nations, lues par le chef et les ministres, même hors ligne."};
        // Available width for four tabs; each label's natural width is its text plus 10 px.
        int avail = pw - pad * 2 - 9;
        int natural = 0;
        for (String f : full) natural += font.width(L.tr(f)) + 10;
        // When the full labels are too wide, shorter ones are tried. If those still overflow,
        // every tab gets a quarter of the width.
        if (natural > avail) {
            full = new String[]{"Fiche", "Monde", full[2],
                    unread > 0 ? L.f("\u2709 %s", unread) : "\u2709"};
            natural = 0;
            for (String f : full) natural += font.width(L.tr(f)) + 10;
        }
        int x = px + pad;
        for (int i = 0; i < 4; i++) {
            // When the labels fit, the last tab absorbs the spare width. Example: avail 271 and
            // natural 230 make the letters tab 41 px wider.
            int w = natural <= avail ? font.width(L.tr(full[i])) + 10 + (i == 3 ? avail - natural : 0) : avail / 4;
            int m = i;
            addRenderableWidget(tip(new FlatButton(x, top + 4, w, 14, full[i],
                    mode == i ? FlatButton.Style.TAB_SELECTED
                            : FlatButton.Style.TAB,
                    () -> {
                        // Switching tabs resets the overview scroll, and entering letters returns
                        // to the list instead of an open or draft letter.
                        mode = m;
                        overviewScroll = 0;
                        if (m == LETTERS) { letterSel = ""; composing = false; }
                        rebuildWidgets();
                    }), tips[i]));
            x += w + 3;
        }
    }

    /**
     * Name of my coalition if this nation is one of its members, else null.
     */
    private static String coalitionWith(String id) {
        fr.beltavan.territoires.network.NationViewPayload.CoalitionView c = myCoalition(view());
        return c != null && c.members().stream().anyMatch(m -> m.id().equals(id)) ? c.name() : null;
    }

    /** La coalition où siège ma nation, ou null. */
    static fr.beltavan.territoires.network.NationViewPayload.CoalitionView myCoalition(
            NationViewPayload v) {
        // Finds my coalition by the id in extra().myCoalition(); returns null when no coalition
        // matches.
        for (fr.beltavan.territoires.network.NationViewPayload.CoalitionView c
                : v.extra().coalitions())
            if (c.id().equals(v.extra().myCoalition())) return c;
        return null;
    }

    /** L'entrée diplomatique d'une nation, par son identifiant. */
    private DiploEntry entry(String id) {
        for (DiploEntry d : view().diplomacy()) if (d.uuid().equals(id)) return d;
        return null;
    }

    /** Ajoute une ligne de texte, tracée au rendu ; renvoie le y de la suivante. */
    private int line(int x, int y, int w, String text, int color, int max, boolean raw) {
        // Queues the line and returns the y below it at 10 px per line. Raw text is counted with
        // font.split (width floored at 10), the rest with Theme.lines. max above 0 caps the count;
        // 0 or -1 leaves it uncapped, matching renderLines.
        lines.add(new Line(x, y, color, w, max, text, raw));
        int n = raw ? font.split(FormattedText.of(text), Math.max(10, w)).size()
                : Theme.lines(font, text, w);
        return y + (max > 0 ? Math.min(n, max) : n) * 10;
    }

    private void renderLines(GuiGraphics g) {
        // Clipped to the panel below the sub-tabs, so long coalition or letter text cannot spill
        // over the card.
        g.enableScissor(px + 1, ctop() - 2, px + pw - 1, bottom - 2);
        for (Line l : lines) {
            if (l.raw) {
                int y = l.y, n = 0;
                for (FormattedCharSequence seq : font.split(FormattedText.of(l.text), Math.max(10, l.w))) {
                    // Raw lines are split exactly as line() counted them and stop after max lines.
                    if (l.max > 0 && n++ >= l.max) break;
                    g.drawString(font, seq, l.x, y, l.color, false);
                    y += 10;
                }
                continue;
            }
            // Title lines are recognised by the colour 0xFFC9A64A together with max -1, the pair
            // title() stores. A line() call with that same pair would also be drawn as a title.
            if (l.color == 0xFFC9A64A && l.max == -1) {
                Theme.title(g, font, l.text, l.x, l.y);
                continue;
            }
            Theme.wrap(g, font, l.text, l.x, l.y, l.w, l.color, l.max);
        }
        g.disableScissor();
    }

    private int title(int x, int y, String text) {
        int room = px + pw - pad - x;
        // Translated and upper-cased, then cut to the room left on the panel with an ellipsis;
        // text is not cut when the room is 20 px or less.
        String t = L.tr(text).toUpperCase(Locale.ROOT);
        if (room > 20 && font.width(t) > room) {
            t = font.plainSubstrByWidth(t,
                    room - font.width("\u2026")) + "\u2026";
        }
        lines.add(new Line(x, y, 0xFFC9A64A, 0, -1, t, false));
        // Titles advance 12 px, 2 more than a text line.
        return y + 12;
    }

    // -------------------------------------------------------------- coalitions

    private void initCoalitions(NationViewPayload v) {
        DiploExtra ex = v.extra();
        // Only the chief (rank 2) gets buttons on calls, invitations and coalition management.
        boolean chief = v.myRank() == 2;
        int x = px + pad, inner = pw - pad * 2, bh = 15, half = (inner - 4) / 2;
        int y = ctop();
        // Appels
        for (fr.beltavan.territoires.network.NationViewPayload.CoalCall c : ex.calls()) {
            // Call kind 0 is a coalition call and 2 a personal union; any other kind is worded as
            // a guarantee.
            boolean coal = c.kind() == 0;
            String text = coal
                    ? L.f("⚔ Appel aux armes : %s subit une attaque de %s.", c.victim(), c.aggressor())
                    : (c.kind() == 2
                    ? L.f("👑 Union personnelle : %s subit une attaque de %s. Ignorer l'appel rompt l'union.", c.victim(), c.aggressor())
                    : L.f("🛡 Garantie d'indépendance : %s subit une attaque de %s.", c.victim(), c.aggressor()));
            y = line(x, y, inner, text, 0xFFE07A5A, 3, false) + 2;
            if (chief) {
                // Coalition calls send only the aggressor. Other kinds send "aggressor|victim"
                // under the guar_ keys.
                String arg = coal ? c.aggressorId() : c.aggressorId() + "|" + c.victimId();
                addRenderableWidget(tip(new FlatButton(x, y, half, bh, "Rejoindre la guerre",
                                FlatButton.Style.DANGER, () -> send(coal ? "coal_war" : "guar_war", arg)),
                        "Votre nation déclare la guerre à l'agresseur, sans coût en PP ni rivalité préalable (préavis habituel)."));
                addRenderableWidget(FlatButton.of(x + half + 4, y, half, bh, "Ignorer",
                        () -> send(coal ? "coal_ignore" : "guar_ignore", arg)));
                y += bh + 6;
            }
        }
        // Invitations
        for (fr.beltavan.territoires.network.NationViewPayload.CoalInvite i : ex.invites()) {
            y = line(x, y, inner, L.f("%s vous invite dans la coalition « %s ». L'adhésion se signe en jeu sur un traité (chef ou ministre de chaque nation).",
                    i.founderName(), i.coalition()), 0xFFF0D68A, 4, false) + 2;
            if (chief) {
                addRenderableWidget(new FlatButton(x, y, half, bh, "Imprimer le traité",
                        FlatButton.Style.PRIMARY, () -> send("coal_treaty", i.founderId())));
                addRenderableWidget(new FlatButton(x + half + 4, y, half, bh, "Refuser",
                        FlatButton.Style.DANGER, () -> send("coal_decline", i.founderId())));
                y += bh + 6;
            }
        }
        // Votre coalition
        var mine = myCoalition(v);
        if (mine != null) {
            y = title(x, y, L.f("Votre coalition · %s", mine.name()));
            for (var m : mine.members()) {
                boolean f = m.id().equals(mine.founderId());
                y = line(x + 20, y, inner - 20, f ? L.f("%s ★ fondatrice", m.name()) : m.name(),
                        0xFFE8E2CC, 1, false) + 2;
                // line() returned the row end plus 2, so y - 12 is the top of the one-line entry
                // the flag belongs beside.
                flagAt(m, x, y - 12);
            }
            if (!mine.invited().isEmpty()) {
                y += 2;
                y = line(x, y, inner, "Invitées (traité à signer) :", 0xFFA9A48C, 1, false);
                for (var m : mine.invited()) {
                    int ry = y;
                    // For a founding chief, 130 px are kept free on the right for the Reprint (62)
                    // and Remove (60) buttons and their gaps.
                    y = line(x + 20, y, inner - 20 - (ex.founder() && chief ? 130 : 0),
                            m.name(), 0xFFE0A46A, 1, false) + 2;
                    flagAt(m, x, ry);
                    if (ex.founder() && chief) {
                        addRenderableWidget(FlatButton.of(x + inner - 60, ry - 2, 60, 12, "Retirer",
                                () -> send("coal_uninvite", m.id())));
                        addRenderableWidget(FlatButton.of(x + inner - 126, ry - 2, 62, 12, "Réimprimer",
                                () -> send("coal_treaty", m.id())));
                    }
                }
            }
            y += 4;
            y = line(x, y, inner, "Membres alliés entre eux : véhicules partagés, pas de tirs amis, radars amis, pas de rivalité possible. Si un membre est attaqué, les autres reçoivent un appel aux armes.",
                    0xFF8F8A74, 6, false) + 4;
            if (chief) {
                DiploEntry d = sel();
                List<FlatButton> b = new ArrayList<>();
                // Founder actions apply to the nation selected in the left list: lead or kick if
                // it is a member, invite if it is neither a member nor invited.
                if (ex.founder() && d != null) {
                    boolean member = mine.members().stream().anyMatch(m -> m.id().equals(d.uuid()));
                    boolean invited = mine.invited().stream().anyMatch(m -> m.id().equals(d.uuid()));
                    if (member) {
                        b.add(tip(FlatButton.of(0, 0, 0, bh, L.f("Céder la direction à %s", d.name()),
                                        () -> send("coal_lead", d.uuid())),
                                "Cette nation dirige la coalition à votre place : invitations, exclusions, dissolution. Annoncé à tout le serveur."));
                        b.add(new FlatButton(0, 0, 0, bh, L.f("Exclure %s", d.name()),
                                FlatButton.Style.DANGER, () -> send("coal_kick", d.uuid())));
                    } else if (!invited) {
                        b.add(tip(new FlatButton(0, 0, 0, bh, L.f("Inviter %s", d.name()),
                                        FlatButton.Style.PRIMARY, () -> send("coal_invite", d.uuid())),
                                "Imprime un traité de coalition : signé en jeu par le chef ou un ministre de chaque nation. Choisissez la nation dans la liste de gauche."));
                    }
                }
                b.add(tip(FlatButton.of(0, 0, 0, bh, "Quitter la coalition",
                                () -> send("coal_leave", "")),
                        "Annoncé à tout le serveur. Vos alliances de coalition prennent fin."));
                if (ex.founder()) b.add(new FlatButton(0, 0, 0, bh, "Dissoudre",
                        FlatButton.Style.DANGER, () -> send("coal_dissolve", "")));
                // Two-column grid. A final button left alone in its row spans the full width, and
                // y advances after each right-hand button or the lone last one. Example with 3
                // buttons: 0 left, 1 right, new row, 2 full width.
                int hw = (inner - 4) / 2;
                for (int i = 0; i < b.size(); i++) {
                    FlatButton fb = b.get(i);
                    boolean alone = i == b.size() - 1 && i % 2 == 0;
                    fb.setX(i % 2 == 0 ? x : x + hw + 4);
                    fb.setY(y);
                    fb.setWidth(alone ? inner : hw);
                    addRenderableWidget(fb);
                    if (i % 2 == 1 || alone) y += bh + 3;
                }
                if (ex.founder() && d == null) {
                    y = line(x, y + 2, inner, "Choisissez une nation dans la liste de gauche pour l'inviter ou l'exclure.",
                            0xFF8F8A74, 2, false);
                }
            }
        } else {
            y = title(x, y, "Fonder une coalition");
            y = line(x, y, inner, L.f("Une coalition réunit jusqu'à %s nations alliées entre elles. Chaque adhésion se signe en jeu sur un traité, comme une alliance. Une nation n'appartient qu'à une coalition.",
                    ex.coalitionMax()), 0xFF8F8A74, 5, false) + 4;
            if (chief) {
                // The name box leaves 112 px for the 108 px Found button and a 4 px gap.
                nameBox = new EditBox(font, x, y, inner - 112, 16, Component.literal(L.tr("Nom")));
                nameBox.setMaxLength(32);
                nameBox.setValue(draftCoalition);
                nameBox.setHint(Component.literal(L.tr("Nom de la coalition")));
                nameBox.setResponder(t -> draftCoalition = t);
                addRenderableWidget(nameBox);
                addRenderableWidget(new FlatButton(x + inner - 108, y, 108, 16,
                        L.f("Fonder (%s PP)", ex.coalitionCost()), FlatButton.Style.PRIMARY, () -> {
                    // Marks the request so that a reply without error clears draftCoalition in
                    // onViewUpdated.
                    pending = "coal";
                    send("coal_found", draftCoalition);
                }).disabled(v.pp() < ex.coalitionCost()));
                y += 22;
            } else {
                y = line(x, y, inner, "Seul le chef fonde une coalition ou répond aux invitations.", 0xFFA9A48C, 2, false) + 4;
            }
        }
        // Les autres coalitions
        java.util.List<fr.beltavan.territoires.network.NationViewPayload.CoalitionView> others = new ArrayList<>();
        // Every coalition except mine; with no coalition of my own, all of them.
        for (var c : ex.coalitions()) if (mine == null || !c.id().equals(mine.id())) others.add(c);
        // The list is shown only if at least 30 px remain, and it stops before a row would pass
        // the bottom.
        if (!others.isEmpty() && y + 30 < bottom) {
            y += 6;
            y = title(x, y, L.f("Autres coalitions (%s)", others.size()));
            for (var c : others) {
                if (y + 10 > bottom - 4) break;
              StringBuilder sb = new StringBuilder();
              for (var m : c.members()) sb.append(sb.isEmpty() ? "" : ", ").append(m.name());
              y = line(x, y, inner, c.name() + " · " + sb, 0xFFE8E2CC, 2, false) + 2;
            }
        }
    }

    /** Retient un drapeau à tracer après les lignes. */
    private void flagAt(NationViewPayload.CoalMember m, int x, int y) {
        // Stored as {flag, x, y, colour}; renderLetterList casts the entries back in that order.
        flags.add(new Object[]{m.flag(), x, y, m.color()});
    }

    // ---------------------------------------------------------------- lettres

    /** Ouvre la rédaction : "*" lettre ouverte, "@coalition" toute la coalition, sinon une nation. */
    void compose(String to, String subject, String reply) {
        mode = LETTERS;
        composing = true;
        openLetter = to.equals("*");
        coalLetter = to.equals("@coalition");
        // A letter to a nation moves the left-list selection to it, so sel() resolves the
        // recipient in initLetters.
        if (!openLetter && !coalLetter) selected = to;
        draftSubject = subject;
        draftBody = "";
        draftReply = reply;
        letterSel = "";
        rebuildWidgets();
    }

    private void openLetter(String id) {
        letterSel = id;
        composing = false;
        // The letter is marked as read with the server before the panel is rebuilt to show it.
        send("letter_read", id);
        rebuildWidgets();
    }

    private NationViewPayload.LetterView letter(String id) {
        for (NationViewPayload.LetterView l : view().extra().letters()) if (l.id().equals(id)) return l;
        return null;
    }

    private String ago(long at) {
        // The elapsed time is floored at 1000 ms, so a timestamp at or after serverNow() still
        // reads as a positive duration.
        return L.f("il y a %s", Theme.duration(Math.max(1000L, serverNow() - at)));
    }

    private void initLetters(NationViewPayload v) {
        int x = px + pad, inner = pw - pad * 2, bh = 15;
        int y = ctop();
        letterRows.clear();
        letterIds.clear();
        if (v.myRank() < 1) {
            line(x, y, inner, "Les lettres diplomatiques sont réservées au chef et aux ministres.", 0xFFA9A48C, 0, false);
            return;
        }
        // Rédaction
        if (composing) {
            DiploEntry to = sel();
            NationViewPayload.CoalitionView coal = myCoalition(v);
            // Without a coalition, a coalition recipient falls back to the nation mode.
            if (coal == null) coalLetter = false;
            String dest = openLetter ? L.tr("Toutes les nations (lettre ouverte)")
                    : coalLetter ? L.f("Toute la coalition « %s » (%s nations)", coal.name(), coal.members().size() - 1)
                    : to == null ? L.tr("Choisissez une nation dans la liste") : to.name();
            y = line(x, y, inner, L.f("À : %s", dest), 0xFFF0D68A, 2, false) + 2;
            String destLabel = openLetter ? "Destinataire : toutes les nations"
                    : coalLetter ? "Destinataire : toute ma coalition" : "Destinataire : nation choisie";
            // nation choisie → coalition (s'il y en a une) → lettre ouverte → nation choisie
            addRenderableWidget(tip(FlatButton.of(x, y, inner, bh, destLabel, () -> {
                if (openLetter) openLetter = false;
                else if (coalLetter) { coalLetter = false; openLetter = true; }
                else if (coal != null) coalLetter = true;
                else openLetter = true;
                rebuildWidgets();
            }), "Cliquez pour changer : nation choisie dans la liste de gauche, toutes les nations de votre coalition (leurs chefs et ministres sont prévenus), ou lettre ouverte à toutes les nations, annoncée à tout le serveur."));
            y += bh + 4;
            subjectBox = new EditBox(font, x, y, inner, 16, Component.literal(L.tr("Objet")));
            subjectBox.setMaxLength(60);
            subjectBox.setValue(draftSubject);
            subjectBox.setHint(Component.literal(L.tr("Objet")));
            subjectBox.setResponder(t -> draftSubject = t);
            addRenderableWidget(subjectBox);
            y += 20;
            // The body fills the height down to above the buttons (bh plus a 16 px gap), with a
            // minimum of 40 px.
            int bodyH = Math.max(40, bottom - pad - bh - 16 - y);
            bodyBox = new MultiLineEditBox(font, x, y, inner, bodyH, Component.literal(L.tr("Votre lettre…")),
                    Component.literal(L.tr("Lettre")));
            bodyBox.setCharacterLimit(800);
            bodyBox.setValue(draftBody);
            bodyBox.setValueListener(t -> draftBody = t);
            addRenderableWidget(bodyBox);
            int by = bottom - pad - bh, half = (inner - 4) / 2;
            addRenderableWidget(new FlatButton(x, by, half, bh, "Envoyer", FlatButton.Style.PRIMARY, () -> {
                // The recipient is encoded as "*", "@coalition" or a nation uuid.
                String dst = openLetter ? "*" : coalLetter ? "@coalition" : selected;
                // Fields are joined with the unit separator U+001F in the order recipient,
                // subject, body, reply id, so ordinary punctuation in the text cannot split them.
                String sep = "\u001f";
                pending = "letter";
                send("letter_send", dst + sep + draftSubject + sep + draftBody + sep + draftReply);
            }).disabled(!openLetter && !coalLetter && to == null));
            addRenderableWidget(FlatButton.of(x + half + 4, by, half, bh, "Annuler", () -> {
                composing = false;
                rebuildWidgets();
            }));
            return;
        }
        // Lecture d'une lettre
        NationViewPayload.LetterView l = letterSel.isEmpty() ? null : letter(letterSel);
        if (l != null) {
            int half = (inner - 4) / 2, by = bottom - pad - bh;
            // For a letter we sent there is no reply, so the back button takes the whole width.
            addRenderableWidget(FlatButton.of(x, by, l.outgoing() ? inner : half, bh, "← Toutes les lettres", () -> {
                letterSel = "";
                rebuildWidgets();
            }));
            if (!l.outgoing()) {
                // "Re : " is not doubled, and the subject is trimmed to 60 characters, the subject
                // box limit.
                String subj = l.subject().startsWith("Re : ") ? l.subject() : "Re : " + l.subject();
                addRenderableWidget(new FlatButton(x + half + 4, by, half, bh, "Répondre", FlatButton.Style.PRIMARY,
                        () -> compose(l.fromId(), subj.length() > 60 ? subj.substring(0, 60) : subj, l.id()))
                        .disabled(entry(l.fromId()) == null));
            }
            y = line(x, y, inner, l.subject(), 0xFFF0D68A, 2, true) + 2;
            // An empty toId marks an open letter, shown as addressed to all nations.
            y = line(x, y, inner, l.outgoing()
                    ? L.f("À %s · %s", l.toId().isEmpty() ? "toutes les nations" : l.toName(), ago(l.at()))
                    : L.f("De %s · %s", l.fromName(), ago(l.at())), 0xFFA9A48C, 2, false) + 6;
            // The body is capped to the lines that fit above the buttons, minus 16 px for the
            // signature line, with at least one line.
            int rows = Math.max(1, (by - 16 - y) / 10);
            y = line(x, y, inner, l.body(), 0xFFE8E2CC, rows, true) + 6;
            // The signer line follows the body but never starts lower than 14 px above the
            // buttons.
            line(x, Math.min(y, by - 14), inner, l.signer(), 0xFF8F8A74, 1, false);
            return;
        }
        // Liste : boutons d'écriture (la liste elle-même est tracée au rendu)
        boolean inCoal = myCoalition(v) != null;
        // Two or three equal buttons depending on coalition membership. For inner 271 and 3
        // buttons, each is (271 - 8) / 3 = 87 px wide.
        int n = inCoal ? 3 : 2;
        int w = (inner - 4 * (n - 1)) / n;
        DiploEntry d = sel();
        addRenderableWidget(tip(new FlatButton(x, y, w, bh, "✉ Écrire", FlatButton.Style.PRIMARY,
                        () -> compose(d == null ? "" : d.uuid(), "", "")).disabled(d == null),
                "Lettre à la nation choisie dans la liste de gauche."));
        if (inCoal) {
            addRenderableWidget(tip(FlatButton.of(x + w + 4, y, w, bh, "Coalition", () -> compose("@coalition", "", "")),
                    "Une seule lettre à toutes les nations de votre coalition : leurs chefs et ministres sont prévenus."));
        }
        addRenderableWidget(tip(FlatButton.of(x + (w + 4) * (n - 1), y, w, bh, "Lettre ouverte",
                        () -> compose("*", "", "")),
                "Adressée à toutes les nations et annoncée à tout le serveur."));
    }

    /** Drapeaux des coalitions, tracés après la passe de lignes, puis la liste des lettres. */
    private void renderLetterList(GuiGraphics g, NationViewPayload v, int mouseX, int mouseY) {
        // Flags queued by flagAt are drawn after renderLines, so they appear on top of the text
        // pass. In letter mode the list is empty.
        for (Object[] f : flags) {
            fr.beltavan.territoires.client.ui.Flags.draw(g, (String) f[0], (int) f[1], (int) f[2],
                    15, 10, (int) f[3]);
        }
        // The list is drawn only in letter mode, when neither reading nor composing, and for chief
        // or ministers.
        if (mode != LETTERS || composing || !letterSel.isEmpty() || v.myRank() < 1) return;
        // Starts 20 px below the panel top to leave room for the row of write buttons.
        int x = px + pad, inner = pw - pad * 2, y = ctop() + 20;
        letterRows.clear();
        letterIds.clear();
        java.util.List<NationViewPayload.LetterView> all = v.extra().letters();
        if (all.isEmpty()) {
            Theme.wrap(g, font, "Aucune lettre pour l'instant. Écrivez à une nation choisie dans la liste de gauche, ou envoyez une lettre ouverte.",
                    x, y, inner, 0xFF8F8A74, 0);
            return;
        }
        // Rows are 22 px. The scroll is clamped like the nation list so the last page stays full.
        int rowH = 22, visible = Math.max(1, (bottom - 4 - y) / rowH);
        letterScroll = Math.max(0, Math.min(letterScroll, all.size() - visible));
        for (int i = letterScroll; i < all.size() && i < letterScroll + visible; i++) {
            NationViewPayload.LetterView l = all.get(i);
            boolean hover = Theme.in(mouseX, mouseY, x - 2, y, inner + 4, rowH - 2);
            if (hover) g.fill(x - 2, y, x + inner + 2, y + rowH - 2, 0xFF23272A);
            // A gold bar on the left marks unread letters, which also get a gold subject.
            if (l.unread()) g.fill(x - 2, y, x, y + rowH - 2, 0xFFF0D68A);
            String who = l.outgoing() ? L.f("→ %s", l.toId().isEmpty()
                    ? L.tr("Toutes les nations") : l.toName()) : L.f("De %s", l.fromName());
            String when = ago(l.at());
            int ww = font.width(L.tr(when));
            String subj = l.subject();
            // The subject is cut with an ellipsis to leave room for the elapsed time and an 8 px
            // gap.
            if (font.width(subj) > inner - ww - 8) {
                subj = font.plainSubstrByWidth(subj, inner - ww - 8 - font.width("\u2026")) + "\u2026";
            }
            g.drawString(font, subj, x + 2, y + 2, l.unread() ? 0xFFF0D68A : 0xFFE8E2CC, false);
            g.drawString(font, L.tr(when), x + inner - ww, y + 2, 0xFF8F8A74, false);
            g.drawString(font, L.tr(Theme.fit(font, who, inner - 4)),
                    x + 2, y + 11, 0xFFA9A48C, false);
            letterRows.add(new int[]{x - 2, y, x + inner + 2, y + rowH - 2});
            letterIds.add(l.id());
            y += rowH;
        }
    }

    /**
     * A queued text line. max caps the wrapped line count (-1 together with the title colour marks
     * a title), and raw selects direct font.split drawing over Theme.wrap.
     */
    private record Line(int x, int y, int color, int w, int max, String text, boolean raw) {}
}
