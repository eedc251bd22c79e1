/*
 * Client screen for world events: it shows the shared progress toward each event's goal, the
 * nation ranking and a button that sends the player's items to the server. The last server
 * payload, its arrival time and the selected event number are static fields, so every instance of
 * the screen shares them. receive stores the payload, then rebuilds an open EventScreen or opens a
 * new one. tick polls the server every 10 seconds through request(false). initContent builds the
 * event selector tabs and the give button, and renderContent draws the matching card from the same
 * data.
 */
package fr.beltavan.territoires.client;

import fr.beltavan.territoires.client.ui.FlatButton;
import fr.beltavan.territoires.client.ui.Theme;
import fr.beltavan.territoires.evenement.Evenements;
import fr.beltavan.territoires.network.NationActionPayload;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/** Écran « Événement mondial » : progression commune, classement des nations et bouton
 *  pour donner. Toutes les chaînes passent par L.tr/L.f. */
public class EventScreen extends NationScreenBase {
    /**
     * Returned by tab() and passed to addTabs as the current tab, so the nation tab bar can mark
     * this screen as the selected one.
     */
    public static final int TAB = -4;
    /**
     * ARGB colour passed to tint() on the event selector tabs.
     */
    public static final int COULEUR = -3561910;

    /**
     * Latest server payload, or null until the first one arrives; receive replaces it as a whole.
     */
    private static Evenements.Payload data;
    /**
     * Client clock time of the last payload, or of the last poll sent by tick; it drives both the
     * 10-second refresh and the live countdown.
     */
    private static long receivedAt;
    /**
     * Kept across screen instances; if no current event has this number, vue() falls back to the
     * first one.
     */
    private static int choisi; // numéro de l'événement affiché quand il y en a plusieurs

    public EventScreen() { super("\u00c9v\u00e9nement"); }

    /** Vrai s'il y a au moins un événement en cours. */
    public static boolean actif() { return data != null && !data.vues().isEmpty(); }

    /**
     * Example: events numbered 3 and 5 with choisi still 0 gives event 3; returns null when the
     * payload is missing or holds no event.
     */
    private static Evenements.Vue vue() {
        if (data == null || data.vues().isEmpty()) return null;
        for (Evenements.Vue v : data.vues()) if (v.numero() == choisi) return v;
        return data.vues().get(0);
    }

    /** Hauteur des onglets N° (0 s'il n'y en a qu'un). */
    private int selH() { return data != null && data.vues().size() > 1 ? 22 : 0; }

    /**
     * data must be stored before rebuilding, because initContent and renderContent read it. An
     * already open screen is only rebuilt, and a new screen is opened only when the payload asks
     * for it.
     */
    public static void receive(Evenements.Payload p) {
        data = p;
        receivedAt = System.currentTimeMillis();
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen instanceof EventScreen s) s.rebuildWidgets();
        else if (p.open()) mc.setScreen(new EventScreen());
        // The message is shown only if this screen ended up open; the true flag sends it to the
        // action bar, red for errors and green otherwise.
        if (mc.screen instanceof EventScreen && !p.message().isEmpty() && mc.player != null) {
            mc.player.displayClientMessage(Component.literal(L.tr(p.message()))
                    .withStyle(p.error() ? ChatFormatting.RED : ChatFormatting.GREEN), true);
        }
    }

    /**
     * Asks the server for a fresh payload with an empty argument; "event_open" is sent when open
     * is true and "event_view" otherwise.
     */
    static void request(boolean open) {
        PacketDistributor.sendToServer(new NationActionPayload(
                open ? "event_open" : "event_view", "", 0));
    }

    @Override protected void init() {
        // Nation tabs appear only when the player has a nation view with a nation; the event
        // content is built in every case.
        if (view() != null && view().hasNation()) addTabs(this, font, width, tab(), t -> openTab(minecraft, t));
        initContent();
    }
    /** Fond commun quand une vue de nation existe ; sinon fond simple, barre du haut
     *  et contenu dessinés ici. */
    @Override public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // With a nation view, the base class draws the background and presumably the content too;
        // otherwise this method draws everything itself.
        if (view() != null) { super.renderBackground(g, mouseX, mouseY, partialTick); return; }
        g.fill(0, 0, width, height, -132901094);
        drawTopBar(g, font, width);
        renderContent(g, mouseX, mouseY, partialTick);
    }
    /** Sans vue de nation, le contenu descend jusqu'en bas de l'écran. */
    @Override protected int contentBottom() { return view() == null ? height - 6 : super.contentBottom(); }
    @Override public int tab() { return TAB; }

    @Override public void tick() {
        super.tick();
        // Recharge périodique (toutes les 10 s) de la progression et du classement.
        if (System.currentTimeMillis() - receivedAt > 10_000L) {
            // Reset before the request so that only one poll goes out per 10 seconds, not one per
            // tick while the reply is pending.
            receivedAt = System.currentTimeMillis();
            request(false);
        }
    }

    @Override protected void initContent() {
        Evenements.Vue v = vue();
        if (v == null) return; // « aucun événement » : juste le texte
        // Onglets N° : un bouton par événement actif ; l'affiché est surligné (COULEUR).
        if (data.vues().size() > 1) {
            int n = data.vues().size(), gap = 4, bx = 8, bwAll = width - 16;
            // Tabs share the width minus the 4-pixel gaps, with at least 60 each. Example: width
            // 400 with 3 events gives (384 − 8) / 3 = 125.
            int bw = Math.max(60, (bwAll - gap * (n - 1)) / n);
            for (Evenements.Vue x : data.vues()) {
                int num = x.numero();
                addRenderableWidget(
                        new FlatButton(bx, 50, bw, 17,
                                Theme.fit(font, "n\u00b0" + num + " " + L.tr(x.titre()), bw - 8),
                                num == v.numero() ? FlatButton.Style.TAB_SELECTED : FlatButton.Style.TAB,
                                () -> { choisi = num; rebuildWidgets(); }).tint(COULEUR));
                bx += bw + gap;
            }
        }
        int bw = 170;
        String label = v.enInventaire() > 0
                ? L.f("Donner (%s dans l'inventaire)", fmt(v.enInventaire()))
                : L.tr("Rien \u00e0 donner sur vous");
        // L'événement est identifié par son numéro : le don va à celui qui est affiché.
        int num = v.numero();
        // The button is right-aligned and moves down by selH() under the tabs. It is disabled when
        // the player carries none of the item or has no nation; the event number goes as the
        // string argument.
        addRenderableWidget(new FlatButton(width - 8 - bw - 8, 54 + selH(), bw, 18, label, FlatButton.Style.PRIMARY,
                () -> PacketDistributor.sendToServer(
                        new NationActionPayload("event_give", String.valueOf(num), 0))
        ).disabled(v.enInventaire() <= 0 || !data.nation()));
    }

    @Override protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The card starts 22 px lower when the selector tabs are shown.
        final int top = 50 + selH(), bottom = contentBottom();
        Evenements.Vue v = vue();
        int x = 8, w = width - 16, pad = 8;

        if (data == null) { g.drawString(font, L.tr("Chargement\u2026"), 12, top + 16, -5659508, false); return; }
        // Aucun événement : texte explicatif pleine largeur.
        if (v == null) {
            Theme.card(g, x, top, w, bottom - top);
            int y = top + pad;
            Theme.title(g, font, L.tr("Aucun \u00e9v\u00e9nement mondial en cours"), x + pad, y); y += 16;
            y = Theme.wrap(g, font, L.tr("Les admins lancent de temps en temps un \u00e9v\u00e9nement"
                    + " : par exemple r\u00e9unir du bl\u00e9 pour un pays frapp\u00e9 par la famine. Tout le monde"
                    + " donne depuis son inventaire, et les 3 nations qui donnent le plus gagnent des"
                    + " PP en plus pendant quelques jours."), x + pad, y, w - pad * 2, -5659508, 6) + 10;
            if (!data.dernier().isEmpty()) {
                Theme.title(g, font, L.f("Dernier \u00e9v\u00e9nement : %s", data.dernierTitre()), x + pad, y); y += 14;
                for (String l : data.dernier()) { g.drawString(font, Theme.fit(font, L.tr(l), w - pad * 2), x + pad, y, -1514804, false); y += 11; }
            }
            return;
        }
        Theme.card(g, x, top, w, bottom - top);
        int y = top + pad;
        // En-tête : icône de l'objet demandé, titre et objectif.
        ItemStack st = ItemStack.EMPTY;
        // A malformed item id makes parse throw; the catch keeps the empty stack, so no icon is
        // drawn.
        try { st = new ItemStack(BuiltInRegistries.ITEM
                .get(ResourceLocation.parse(v.item()))); } catch (RuntimeException ignored) { }
        g.renderItem(st, x + pad, y);
        // Leaves 190 px on the right of the header free for the give button.
        int tx = x + pad + 22, room = w - pad * 2 - 22 - 190;
        g.drawString(font, Theme.fit(font, L.tr(v.titre()), room), tx, y, -993654, false);
        g.drawString(font, Theme.fit(font, L.f("Objectif : %s %s", fmt(v.but()), L.tr(v.nomObjet())), room),
                tx, y + 11, -1514804, false);
        y += 26;
        if (!v.texte().isEmpty()) y = Theme.wrap(g, font, L.tr(v.texte()), x + pad, y, w - pad * 2, -5659508, 4) + 4;

        // Barre de progression commune.
        double ratio = v.but() <= 0 ? 0 : Math.min(1.0, v.livre() / (double) v.but());
        Theme.bar(g, x + pad, y, w - pad * 2, 10, ratio, -7356582);
        y += 13;
        // Compte à rebours en direct : temps écoulé depuis réception + horloge serveur
        // de l'envoi (évite le décalage d'horloge client).
        long left = v.fin() - (data.serverNow() + (System.currentTimeMillis() - receivedAt));
        // More than a day switches to days and hours: 90,000,000 ms gives "1 j 1 h".
        String reste = left <= 0 ? L.tr("termin\u00e9") : left > 86_400_000 ? L.f("%s j %s h", left / 86_400_000, (left / 3_600_000) % 24)
                : L.f("%s h %s min", left / 3_600_000, (left / 60_000) % 60);
        g.drawString(font, L.f("%s / %s (%s %%) \u00b7 reste %s", fmt(v.livre()), fmt(v.but()),
                Math.round(ratio * 1000) / 10.0, reste), x + pad, y, -1514804, false);
        y += 16;
        // Rappel des primes par rang.
        StringBuilder pr = new StringBuilder();
        for (int i = 0; i < data.primes().size(); i++)
            pr.append(i > 0 ? " \u00b7 " : "").append(L.f(i == 0 ? "1er : +%s PP/h" : "%se : +%s PP/h", i == 0 ? data.primes().get(i) : i + 1, data.primes().get(i)));
        g.drawString(font, Theme.fit(font, L.f("Primes pendant %s j : %s", data.primeJours(), pr.toString()),
                w - pad * 2), x + pad, y, -5846646, false);
        y += 16;

        // Classement des nations : rang, couleur, nom, barre proportionnelle au premier
        // et quantité à droite.
        Theme.title(g, font, L.tr("Classement des nations"), x + pad, y); y += 14;
        if (v.classement().isEmpty()) { g.drawString(font, L.tr("Aucun don pour l'instant : soyez les premiers !"), x + pad, y, -5659508, false); y += 12; }
        // Bars are scaled to the first entry's amount, with at least 1 so an empty or zero first
        // entry cannot cause a division by zero.
        long max = v.classement().isEmpty() ? 1 : Math.max(1, v.classement().get(0).amount());
        int barW = Math.max(40, w - pad * 2 - 190);
        // Rows stop 26 px above the bottom so they do not overlap the own-nation line.
        for (int i = 0; i < v.classement().size() && y < bottom - 26; i++, y += 12) {
            Evenements.Entry e = v.classement().get(i);
            int col = i == 0 ? -993654 : i == 1 ? -3091238 : i == 2 ? -3305646 : -5659508;
            g.drawString(font, (i + 1) + ".", x + pad, y, col, false);
            Theme.swatch(g, x + pad + 16, y, 8, 8, e.color());
            g.drawString(font, Theme.fit(font, e.name(), 110), x + pad + 28, y, -1514804, false);
            // e.color() is RGB; OR-ing in full alpha makes the bar opaque.
            Theme.bar(g, x + pad + 142, y + 1, barW, 7, (double) e.amount() / max, 0xFF000000 | e.color());
            String a = fmt(e.amount());
            g.drawString(font, a, x + w - pad - font.width(a), y, -1514804, false);
        }
        String moi = !data.nation() ? L.tr("Rejoignez une nation pour donner.")
                : v.monRang() > 0 ? L.f(v.monRang() == 1 ? "Votre nation : %s donn\u00e9s, 1re place"
                        : "Votre nation : %s donn\u00e9s, %se place", fmt(v.mien()), v.monRang())
                : L.tr("Votre nation n'a encore rien donn\u00e9.");
        // Pinned to the card's bottom edge whatever the ranking's length.
        g.drawString(font, Theme.fit(font, moi, w - pad * 2), x + pad, bottom - pad - 9, -8411424, false);
    }

    /** Milliers séparés par des espaces ordinaires. */
    static String fmt(long v) {
        // Locale.FRANCE groups thousands with a narrow or ordinary no-break space; both are turned
        // into plain spaces, so 1234567 gives "1 234 567".
        return String.format(Locale.FRANCE, "%,d", v).replace('\u202f', ' ').replace('\u00a0', ' ');
    }
}
