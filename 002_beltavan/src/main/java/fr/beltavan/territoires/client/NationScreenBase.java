/*
 * Base class for the nation screens. It keeps the last NationViewPayload from the server in static
 * fields, draws a shared background, top bar and message strip, and hands widgets and content to
 * subclasses through initContent and renderContent. addTabs builds the tab row and is also used by
 * other screen types. A tab click goes through openTab, which either sends a request to the server
 * or opens a screen from forTab and then asks for a refresh. drawWeatherBadge stores the badge
 * position in static fields during drawing, and overBadge later reads them for the tooltip and for
 * clicks.
 */
package fr.beltavan.territoires.client;

import fr.beltavan.guerre.client.GuerreScreen;
import fr.beltavan.guerre.network.GuerreNet;
import fr.beltavan.territoires.client.ui.Flags;
import fr.beltavan.territoires.client.ui.FlatButton;
import fr.beltavan.territoires.client.ui.Theme;
import fr.beltavan.territoires.meteo.Temps;
import fr.beltavan.territoires.network.MapRequestPayload;
import fr.beltavan.territoires.network.NationActionPayload;
import fr.beltavan.territoires.network.NationViewPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/** Socle des écrans de la nation : bandeau, onglets, thème. */
public abstract class NationScreenBase extends Screen {

    protected NationScreenBase(String title) { super(Component.literal(L.tr(title))); }

    protected static final int TOP = 46;

    // Onglet spécial Guerre (ids serveur < -1, distincts de la carte en -1).
    public static final int TAB_GUERRE = -3;
    public static final int GUERRE_COULEUR = -4045510;

    public static final String[] TABS = {
        "Nation", "Focus", "Décisions", "Recherche", "Commerce", "Marché",
        "Événement", "Diplomatie", "Guerre", "Parlement", "Carte", "Guide"
    };
    /**
     * Matches TABS index by index and gives the server tab id for each label, so the ids do not
     * follow display order. For example, "Décisions" at index 2 sends id 7. Negative ids are
     * handled only on the client side: -1 is the map, -4 the event screen and TAB_GUERRE the war
     * screen.
     */
    private static final int[] TAB_IDS = {0, 1, 7, 3, 4, 9, -4, 2, TAB_GUERRE, 6, -1, 8};

    private static NationViewPayload view;
    /**
     * Local clock time at which the current view arrived. serverNow adds the time elapsed since
     * then to the server timestamp.
     */
    private static long receivedAt;

    public static void setView(NationViewPayload v) { view = v; receivedAt = System.currentTimeMillis(); }
    public static NationViewPayload view() { return view; }
    /** Heure du serveur, recalée à chaque réception de vue. */
    protected static long serverNow() { return view.serverNow() + (System.currentTimeMillis() - receivedAt); }

    /**
     * Without a view or a nation, every id leads to NationInfoScreen. The ids -1, -2, -4 and
     * TAB_GUERRE are handled by openTab before it calls this method.
     */
    public static Screen forTab(int tab) {
        if (view == null || !view.hasNation()) return new NationInfoScreen();
        return switch (tab) {
            case 1 -> new FocusTreeScreen();
            case 2 -> new DiplomacyScreen();
            case 3 -> new ResearchScreen();
            case 4 -> new CommerceScreen(false);
            case 5 -> new CommerceScreen(false);
            // The parliament tab falls back to the info screen when the nation has no parliament,
            // which matches addTabs hiding tab 6 in that case.
            case 6 -> view.parliament().exists() ? new ParliamentScreen() : new NationInfoScreen();
            case 7 -> new DecisionScreen();
            case 8 -> new GuideScreen();
            case 9 -> new MarketScreen();
            default -> new NationInfoScreen();
        };
    }

    public abstract int tab();

    public void onViewUpdated() { rebuildWidgets(); }

    protected void send(String action, String arg) {
        PacketDistributor.sendToServer(new NationActionPayload(action, arg, tab()));
    }

    /**
     * Subclasses use this to switch to a denser layout when the window is narrower than 600 or
     * shorter than 300 pixels.
     */
    protected boolean compact() { return width < 600 || height < 300; }

    @Override
    protected void init() {
        // Clears the badge hit area left by the previous layout, so a click before the next
        // top-bar draw cannot hit a stale position.
        badgeX = -1;
        // With no view yet, no tabs or content widgets are added. The screen is rebuilt through
        // onViewUpdated once a view arrives.
        if (view == null) { return; }
        if (view.hasNation()) {
            addTabs(this, font, width, tab(), this::switchTab);
        }
        initContent();
    }

    /** Onglets réutilisables depuis n'importe quel écran (carte dédiée, claims, etc.). */
    public static void addTabs(Screen screen,
            Font font, int width, int selected,
            IntConsumer onTab) {
        // L'onglet Parlement n'a de sens que si la nation en a un.
        boolean parl = view != null && view.parliament().exists();
        List<Integer> shown = new ArrayList<>();
        // Id 6 is the parliament tab and is skipped unless the nation has a parliament.
        for (int i = 0; i < TABS.length; i++) if (parl || TAB_IDS[i] != 6) shown.add(i);
        int gap = 3;
        // Usable width is the screen minus an 8-pixel margin on each side and the gaps between
        // buttons. With width 400 and 12 tabs, avail = 400 - 16 - 33 = 351.
        int avail = width - 16 - gap * (shown.size() - 1);
        int natural = 0;
        // Natural width is each label's text plus 16 pixels of padding.
        for (Integer i : shown) natural += font.width(L.tr(TABS[i])) + 16;
        int x = 8;
        for (Integer i : shown) {
            // If the natural widths fit, each button keeps its own size. Otherwise every button
            // gets the same share: with avail 351 and 12 tabs, each gets 29 pixels, and the
            // remainder is dropped.
            int w = natural <= avail ? font.width(L.tr(TABS[i])) + 16 : avail / shown.size();
            int id = TAB_IDS[i];
            FlatButton.Style st = id == selected ? FlatButton.Style.TAB_SELECTED : FlatButton.Style.TAB;
            // The event tab gains a star while EventScreen reports an active event. The lambda
            // captures the server id, not the index.
            FlatButton b = new FlatButton(x, 25, w, 17, TABS[i] + (id == -4 && EventScreen.actif() ? " ★" : ""), st, () -> onTab.accept(id))
                .tint(id == TAB_GUERRE ? GUERRE_COULEUR : (id == -4 ? -3561910 : Theme.tabColor(id)));
            // Each supported screen type receives the button through its own method. A screen of
            // any other type gets no tab buttons.
            if (screen instanceof NationScreenBase base) base.addRenderableWidget(b);
            else if (screen instanceof ClaimMapScreen map) map.addTab(b);
            else if (screen instanceof GuerreScreen gs) gs.ajouterOnglet(b);
            x += w + gap;
        }
    }

    /** Navigation commune depuis n'importe quel écran (clic d'onglet ou bandeau météo). */
    public static void openTab(Minecraft mc, int t) {
        // The war and map tabs only send a request to the server and open nothing locally.
        if (t == TAB_GUERRE) {
            PacketDistributor.sendToServer(new GuerreNet.Action("ouvrir", ""));
            return;
        }
        if (t == -1) { PacketDistributor.sendToServer(MapRequestPayload.open()); return; }
        if (t == -4) { mc.setScreen(new EventScreen()); EventScreen.request(false); return; }
        if (t == -2) { mc.setScreen(new WeatherScreen()); WeatherScreen.request(); return; }
        // Any other id opens the screen from forTab right away, and the refresh below then updates
        // it from the server.
        mc.setScreen(forTab(t));
        // Toujours redemander l'état réel de l'onglet au serveur.
        PacketDistributor.sendToServer(new NationActionPayload("refresh", "", t));
    }

    private void switchTab(int t) {
        // Clicking the tab that is already selected does nothing, so no refresh request is sent.
        if (t == tab()) { return; }
        openTab(minecraft, t);
    }

    protected abstract void initContent();
    protected abstract void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick);

    /** Rendu par-dessus les widgets. */
    protected void renderOverlay(GuiGraphics g, int mouseX, int mouseY) { }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Teinte douce des widgets selon l'onglet courant.
        Theme.accent = Theme.tabColor(tab());
        g.fill(0, 0, width, height, -132901094);
        // Keeps the accent's RGB with alpha 0x1C, fading to fully transparent between y 44 and y
        // 120.
        g.fillGradient(0, 44, width, 120, (Theme.accent & 0xFFFFFF) | 0x1C_000000, 0x00_000000);
        if (view == null) { return; }
        drawTopBar(g, font, width);
        renderContent(g, mouseX, mouseY, partialTick);
        // The message strip covers the bottom 14 pixels. contentBottom keeps content 18 pixels
        // above the bottom while a message is shown.
        if (!view.message().isEmpty()) {
            int c = view.messageIsError() ? -2065830 : -5846646;
            String m = Theme.fit(font, view.message(), width - 16);
            g.fill(0, height - 14, width, height, -15921391);
            g.drawString(font, L.tr(m), 8, height - 11, c, false);
        }
    }

    /** Zone cliquable de la puce météo (coordonnées écran), pour le hit-test. */
    static int badgeX = -1, badgeW;

    /** Dessine la puce météo (icône + température), cliquable → bulletin. */
    static int drawWeatherBadge(GuiGraphics g, Font font, int right) {
        Temps t = ClientWeather.current();
        // Reset before the null check, so when there is no weather overBadge returns false.
        badgeX = -1;
        if (t == null) return 0;
        String txt = ClientWeather.temperature() + " °C";
        // Badge width is 10 for the icon, the text width, and 8 of padding. The text starts at x +
        // 13.
        int w = 10 + font.width(txt) + 8;
        int x = right - w;
        g.fill(x, 3, x + w, 18, -15065566);
        g.fill(x, 17, x + w, 18, t.couleur);
        g.drawString(font, t.icone, x + 3, 7, t.couleur, false);
        g.drawString(font, txt, x + 13, 7, -1514804, false);
        badgeX = x; badgeW = w;
        return w;
    }

    /** Le curseur survole la puce météo (pour le clic du conteneur). */
    public static boolean overBadge(double mx, double my) {
        // The vertical range 3 to 18 matches the badge's filled rectangle.
        return badgeX >= 0 && mx >= badgeX && mx < badgeX + badgeW && my >= 3 && my < 18;
    }

    /** Bandeau supérieur « Pax Imperia » (couleur nation), aussi monté par la carte dédiée. */
    public static void drawTopBar(GuiGraphics g, Font font, int width) {
        badgeX = -1;
        g.fill(0, 0, width, 21, -15921391);
        // Nation colour made opaque, or a fixed colour when there is no nation. Only its RGB bits
        // are mixed below.
        int nc = view != null && view.hasNation() ? 0xFF000000 | view.color() : -10859482;
        if (view != null && view.hasNation()) {
            // Bandeau à la couleur de la nation (dégradé vertical).
            g.fillGradient(0, 0, width, 21,
                Theme.mix(nc & 0xFFFFFF, 855825, 0.26f),    // haut : nation mêlée au panneau
                Theme.mix(nc & 0xFFFFFF, 855825, 0.08f));   // bas : à peine coloré
        }
        g.fill(0, 21, width, 22, Theme.mix(nc & 0xFFFFFF, 5917734, 0.6f));
        String account = view == null ? "" : L.f("%s pax", Theme.num0(view.economy().account()));
        if (view != null && view.hasNation()) {
            int x = Flags.draw(g, view.flag(), 8, 4, 20, 14, view.color()) + 6;
            String money = L.f("%s pax", Theme.num0(view.treasury()));
            // Variantes du plus détaillé au plus court ; la première qui tient est retenue.
            String[][] variants = {
                {L.f("Votre compte %s", account), L.f("Trésor %s   Puissance politique %s/%s  +%s/h", money, (int) view.pp(), view.ppMax(), Theme.num(view.ppRate()))},
                {L.f("Compte %s", account),       L.f("Trésor %s   PP %s/%s  +%s/h", money, (int) view.pp(), view.ppMax(), Theme.num(view.ppRate()))},
                {L.f("Compte %s", account),       L.f("Trésor %s   PP %s/%s", money, (int) view.pp(), view.ppMax())},
                {L.f("Compte %s", account),       L.f("PP %s/%s", (int) view.pp(), view.ppMax())},
            };
            // Estimates the weather badge width the same way drawWeatherBadge does, plus a
            // 10-pixel gap, before anything is drawn.
            int badge = ClientWeather.current() == null ? 0
                : 10 + font.width(ClientWeather.temperature() + " °C") + 8 + 10;
            int room = width - x - 8 - badge;
            // If no variant fits, the shortest one is used anyway.
            String[] pick = variants[variants.length - 1];
            for (String[] v : variants) {
                // A variant fits if the account text, a 12-pixel gap, the stats text and 90 spare
                // pixels all fit in the room left of the badge and right of the flag.
                if (font.width(L.tr(v[0])) + 12 + font.width(L.tr(v[1])) + 90 <= room) {
                    pick = v; break;
                }
            }
            String pp = pick[1];
            int ppW = font.width(L.tr(pp));
            int accW = font.width(L.tr(pick[0]));
            // Text is laid out from the right edge: stats first, then the account 12 pixels to its
            // left. ppW adds up the width used so far.
            g.drawString(font, L.tr(pp), width - 8 - ppW, 7, -3561910, false);
            g.drawString(font, L.tr(pick[0]), width - 8 - ppW - 12 - accW, 7, -1514804, false);
            ppW += 12 + accW;
            // The badge is placed 10 pixels left of the account text, and its width is added to
            // the used width.
            if (badge > 0) ppW += drawWeatherBadge(g, font, width - 8 - ppW - 10) + 10;
            // Room left for the nation name between the flag and the right-hand block, keeping a
            // 12-pixel gap.
            int nameRoom = width - 8 - ppW - 12 - x;
            String name = view.officialName();
            String regime = view.regime();
            // Puis régime + nom officiel dans la place restante, tronqué au besoin.
            if (font.width(L.tr(name)) + 8 + font.width(L.tr(regime)) <= nameRoom) {
                g.drawString(font, L.tr(name), x, 7, -993654, false);
                g.drawString(font, L.tr(regime), x + font.width(L.tr(name)) + 8, 7, -5659508, false);
            } else {
                g.drawString(font, L.tr(Theme.fit(font, name, nameRoom)), x, 7, -993654, false);
            }
        } else {
            // Without a nation, the bar shows a fixed title, the account on the right when a view
            // exists, and the weather badge to its left.
            g.drawString(font, L.tr("PAX IMPERIA"), 8, 7, -993654, false);
            int right = width - 8;
            if (view != null) {
                String acc = L.f("Votre compte %s", account);
                g.drawString(font, L.tr(acc), width - 8 - font.width(L.tr(acc)), 7, -1514804, false);
                right -= font.width(L.tr(acc)) + 10;
            }
            drawWeatherBadge(g, font, right);
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // The overlay is drawn after super.render, so it sits on top of the widgets.
        if (view != null) { renderOverlay(g, mouseX, mouseY); }
        if (overBadge(mouseX, mouseY) && ClientWeather.current() != null)
            g.renderTooltip(font, Component.literal(L.tr(ClientWeather.current().nom) + " · " + L.tr("Météo : cliquer pour le bulletin")), mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // A left click on the badge opens the weather bulletin, except on the weather screen
        // itself.
        if (button == 0 && overBadge(mx, my) && !(this instanceof WeatherScreen)) {
            openTab(minecraft, -2);
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Un champ de saisie actif capte toutes les touches sauf Échap ; sinon la touche carte ferme l'écran.
        GuiEventListener f = getFocused();
        // Key 256 is GLFW's Escape. Any other key goes to the focused text box and is reported as
        // handled, so the map key cannot close the screen while the player is typing.
        if (key != 256 && ((f instanceof EditBox e && e.isFocused())
            || (f instanceof MultiLineEditBox m && m.isFocused()))) {
            return f.keyPressed(key, scan, mods) || true;
        }
        // The key that opens the map also closes this screen.
        if (PaxTerritoiresClient.OPEN_MAP.matches(key, scan)) { onClose(); return true; }
        return super.keyPressed(key, scan, mods);
    }

    /**
     * The game keeps running while these screens are open.
     */
    @Override public boolean isPauseScreen() { return false; }

    /** Limite basse du contenu (au-dessus de la barre de message éventuelle). */
    protected int contentBottom() { return height - (view != null && !view.message().isEmpty() ? 18 : 6); }
}
