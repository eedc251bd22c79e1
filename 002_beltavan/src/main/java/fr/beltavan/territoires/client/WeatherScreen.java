/*
 * Shows the weather bulletin sent by the server, either beside the nation tabs or, when view() is
 * null, as a standalone screen that draws its own backdrop and tooltip. The last payload, its
 * arrival time and the Ici/Europe choice are static, so they outlive any one screen. receive()
 * stores a payload and then either rebuilds an open screen or opens one when the payload asks for
 * it, and tick() asks again every 60 s. renderContent lays out one or two cards depending on the
 * window width. The city list's hover text is collected while drawing and shown afterwards by
 * renderOverlay.
 */
package fr.beltavan.territoires.client;

import fr.beltavan.territoires.client.ui.FlatButton;
import fr.beltavan.territoires.client.ui.Theme;
import fr.beltavan.territoires.meteo.Temps;
import fr.beltavan.territoires.network.NationActionPayload;
import fr.beltavan.territoires.network.WeatherReportPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Onglet « Météo » — bulletin reçu du serveur, en deux vues :
 * la <em>météo ici</em> (grande, + prévisions horaires) et le <em>tableau
 * Europe</em> (toutes les villes, maintenant + dans 12 h). Le bulletin est
 * redemandé au serveur toutes les 60 s.
 */
public class WeatherScreen extends NationScreenBase {

    /** Pseudo-onglet de la météo. */
    public static final int TAB = -2;

    private static WeatherReportPayload report;
    /**
     * Starts at 0, so the first tick finds more than 60 s elapsed and requests a bulletin straight
     * away.
     */
    private static long receivedAt;
    /**
     * First visible city row. mouseScrolled can push it out of range, and villes clamps it on the
     * next draw.
     */
    private int scroll;
    /** Vue basculable à 1 colonne (étroite) : afficher soit la météo locale, soit l'Europe. */
    private static boolean europe;
    /**
     * Tooltip text for the city row under the mouse. villes sets it while drawing the list and
     * renderOverlay clears it after each pass, so it only lasts one frame.
     */
    private String hover;

    public WeatherScreen() { super("Météo"); }

    public static void receive(WeatherReportPayload p) {
        report = p;
        receivedAt = System.currentTimeMillis();
        Minecraft mc = Minecraft.getInstance();
        // rebuildWidgets reruns init, so the toggle label and tabs follow the new data. A payload
        // whose ouvrir() is false never opens the screen by itself.
        if (mc.screen instanceof WeatherScreen s) s.rebuildWidgets();
        else if (p.ouvrir()) mc.setScreen(new WeatherScreen());
    }

    @Override
    protected void init() {
        if (view() != null && view().hasNation())
            addTabs(this, this.font, this.width, tab(), t -> openTab(this.minecraft, t));
        initContent();
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // When view() is null, the backdrop, top bar and content are drawn directly here, and
        // render adds the tooltip overlay afterwards.
        if (view() != null) super.renderBackground(g, mouseX, mouseY, partialTick);
        else {
            // hors Faction : fond, barre de titre et contenu dessinés ici.
            g.fill(0, 0, this.width, this.height, 0xF814171A);
            drawTopBar(g, this.font, this.width);
            renderContent(g, mouseX, mouseY, partialTick);
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        if (view() == null) renderOverlay(g, mouseX, mouseY);
    }

    @Override
    protected int contentBottom() { return view() == null ? this.height - 6 : super.contentBottom(); }

    /** Demande de bulletin au serveur. */
    static void request() {
        PacketDistributor.sendToServer(new NationActionPayload("meteo", "", 0));
    }

    @Override public int tab() { return TAB; }

    @Override
    public void tick() {
        super.tick();
        // receivedAt is also reset when asking, so if no reply arrives the screen sends one
        // request per minute rather than one per tick.
        if (System.currentTimeMillis() - receivedAt > 60_000) {
            receivedAt = System.currentTimeMillis();
            request();
        }
    }

    @Override
    protected void initContent() {
        int bw = 90;
        addRenderableWidget(new FlatButton(this.width - 8 - bw, 48, bw, 16, "Actualiser",
                FlatButton.Style.NORMAL, WeatherScreen::request));
        // bascule Ici ↔ Europe : visible quand les deux colonnes ne tiennent pas (fenêtre étroite)
        if (!two())
            addRenderableWidget(new FlatButton(this.width - 8 - bw * 2 - 4, 48, bw, 16,
                    europe ? "Ici" : "Europe", FlatButton.Style.PRIMARY, () -> {
                    // europe is static, so the chosen view survives reopening. Rebuilding relabels
                    // the button with the view it now switches to.
                    europe = !europe;
                    this.rebuildWidgets();
                }));
    }

    /** Deux colonnes quand la fenêtre est large, sinon bascule Ici/Europe. */
    private boolean two() { return this.width >= 520; }

    private static String deg(int t) { return t + " °C"; }

    /** Une ligne de prévision horaire : « Dans 3 h  ☀ Ensoleillé      18 °C ». */
    private int line(GuiGraphics g, int x, int y, int w, String label, Temps t, int temp, int labelColor) {
        // The label column takes the label's width, but at least 40 pixels and at most a third of
        // the row. For example, w = 150 with a 50-pixel label gives lw = 50 and the icon at x +
        // 56, leaving the weather name 150 − 68 − tw − 6 pixels.
        int lw = Math.min(w / 3, Math.max(this.font.width(L.tr(label)), 40));
        g.drawString(this.font, Theme.fit(this.font, L.tr(label), lw), x, y, labelColor, false);
        int ix = x + lw + 6;
        g.drawString(this.font, t.icone, ix, y, t.couleur, false);
        String tt = deg(temp);
        int tw = this.font.width(tt);
        g.drawString(this.font, Theme.fit(this.font, L.tr(t.nom), w - (ix + 12 - x) - tw - 6), ix + 12, y, 0xFFE8E2CC, false);
        // Temperatures at or below 0 are drawn blue, 28 and above orange, and all others muted;
        // cell uses the same thresholds.
        g.drawString(this.font, tt, x + w - tw, y, temp <= 0 ? 0xFF7FA6E0 : temp >= 28 ? 0xFFE0A46A : 0xFFA9A48C, false);
        return y + 12;
    }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int top = 68;
        int bottom = contentBottom();
        if (report == null) {
            g.drawString(this.font, L.tr("Chargement du bulletin…"), 12, top, 0xFFA9A48C, false);
            return;
        }
        if (!report.active()) {
            g.drawString(this.font, L.tr("La météo régionale est désactivée sur ce serveur."),
                    12, top, 0xFFA9A48C, false);
            return;
        }
        boolean two = two();
        int pad = 8, gap = 8;
        // For example, width 600 gives colW = (600 − 24) / 2 = 288 and x2 = 304, so the right card
        // ends at 592, eight pixels from the edge. Below 520 there is a single full-width column
        // showing whichever view europe selects.
        int colW = two ? (this.width - 16 - gap) / 2 : this.width - 16;
        int x1 = 8, x2 = two ? 8 + colW + gap : 8;
        int inner = colW - pad * 2;

        // ── 1. Météo ici — grande carte, prévisions horaires ────────────
        if (two || !europe) ici(g, x1, top, colW, bottom - top, pad);

        // ── 2. Tableau Europe ───────────────────────────────────────────
        if (two || europe) villes(g, x2, top, colW, bottom - top, pad, mouseX, mouseY);
    }

    private int ici(GuiGraphics g, int x1, int top, int colW, int h1, int pad) {
        Theme.card(g, x1, top, colW, h1);
        int y = top + pad;
        int inner = colW - pad * 2;
        Theme.title(g, this.font, L.tr("Ici"), x1 + pad, y);
        y += 13;
        g.drawString(this.font, Theme.fit(this.font, L.tr(report.lieu()), inner), x1 + pad, y, 0xFFA9A48C, false);
        y += 14;
        Temps now = Temps.of(report.temps());
        // The icon is drawn at the origin of a translated pose scaled by 2, so it appears double
        // size at (x1 + pad, y). popPose restores the scale before the text, which is offset 24
        // pixels to clear the big icon.
        g.pose().pushPose();
        g.pose().translate(x1 + pad, y, 0);
        g.pose().scale(2.0f, 2.0f, 1);
        g.drawString(this.font, now.icone, 0, 0, now.couleur, false);
        g.pose().popPose();
        g.drawString(this.font, L.tr(now.nom), x1 + pad + 24, y, 0xFFE8E2CC, false);
        g.drawString(this.font, deg(report.temperature()), x1 + pad + 24, y + 10, 0xFFF0D68A, false);
        y += 24;
        // The days left include today: day 28 of 30 gives 30 − 28 + 1 = 3.
        String saison = L.f("%s · jour %s/%s · %s dans %s j", report.saison(), report.jour(), report.jours(),
                report.saisonSuivante(), report.jours() - report.jour() + 1);
        g.drawString(this.font, Theme.fit(this.font, saison, inner), x1 + pad, y, 0xFFC9A64A, false);
        y += 14;
        g.fill(x1 + pad, y - 3, x1 + colW - pad, y - 2, 0xFF5A4C26);
        Theme.title(g, this.font, L.tr("Prévisions"), x1 + pad, y + 2);
        y += 15;
        for (WeatherReportPayload.Prevision f : report.previsions()) {
            // Stops once a 10-pixel line would cross the card's bottom, so short windows simply
            // drop the later forecasts.
            if (y + 10 > top + h1) break;
            y = line(g, x1 + pad, y, inner, L.f("Dans %s h", f.heures()), Temps.of(f.temps()), f.temperature(), 0xFF8F8A74);
        }
        return y;
    }

    private void villes(GuiGraphics g, int x2, int top2, int colW, int h, int pad, int mouseX, int mouseY) {
        int bottom = top2 + h;
        int inner = colW - pad * 2;
        Theme.card(g, x2, top2, colW, h);
        int y = top2 + pad;
        Theme.title(g, this.font, L.tr("Europe"), x2 + pad, y);
        String hdr = L.tr("maintenant → dans 12 h");
        g.drawString(this.font, hdr, x2 + colW - pad - this.font.width(hdr), y, 0xFF8F8A74, false);
        y += 15;
        // Counts the 12-pixel rows that fit above the bottom padding, with a minimum of 1. With 20
        // cities and 15 rows, scroll is clamped to 0..5, so the last city lands on the last row.
        int rows = Math.max(1, (bottom - pad - y) / 12);
        int max = Math.max(0, report.villes().size() - rows);
        scroll = Math.max(0, Math.min(scroll, max));
        for (int i = scroll; i < report.villes().size() && y + 10 <= bottom - pad; i++, y += 12) {
            WeatherReportPayload.Ville v = report.villes().get(i);
            int nameW = Math.min(inner / 3, 74);
            g.drawString(this.font, Theme.fit(this.font, L.tr(v.nom()), nameW), x2 + pad, y,
                    v.capitale() ? 0xFFF0D68A : 0xFFE8E2CC, false);
            int rest = inner - nameW - 6;
            // The remaining width is split in two. The "now" cell gets half − 14 pixels, the arrow
            // sits at half − 9, and the +12 h cell starts at half + 4 with half − 4 pixels.
            int half = rest / 2;
            int cx = x2 + pad + nameW + 6;
            cell(g, cx, y, half - 14, Temps.of(v.temps()), v.temperature());
            g.drawString(this.font, "→", cx + half - 9, y, 0xFF8F8A74, false);
            cell(g, cx + half + 4, y, half - 4, Temps.of(v.tempsPlus12()), v.temperaturePlus12());
            // The hit area spans the full inner width and is 11 pixels tall, starting one pixel
            // above the text, so neighbouring 12-pixel rows never overlap.
            if (Theme.in(mouseX, mouseY, x2 + pad, y - 1, inner, 11)) {
                hover = L.f("%s : %s, %s → %s, %s",
                        L.tr(v.nom()),
                        L.tr(Temps.of(v.temps()).nom), deg(v.temperature()),
                        L.tr(Temps.of(v.tempsPlus12()).nom), deg(v.temperaturePlus12()));
            }
        }
    }

    private void cell(GuiGraphics g, int x, int y, int w, Temps t, int temp) {
        g.drawString(this.font, t.icone, x, y, t.couleur, false);
        String tt = deg(temp);
        int tw = this.font.width(tt);
        g.drawString(this.font, Theme.fit(this.font, L.tr(t.nom), w - 12 - tw - 4), x + 11, y, 0xFFA9A48C, false);
        g.drawString(this.font, tt, x + w - tw, y, temp <= 0 ? 0xFF7FA6E0 : temp >= 28 ? 0xFFE0A46A : 0xFFE8E2CC, false);
    }

    @Override
    protected void renderOverlay(GuiGraphics g, int mouseX, int mouseY) {
        if (hover != null) g.renderTooltip(this.font, Component.literal(hover), mouseX, mouseY);
        hover = null;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // Scrolling up (dy > 0) moves toward the first city. Bounds are enforced only in villes,
        // and the event is always consumed.
        scroll -= (int) Math.signum(dy);
        return true;
    }
}
