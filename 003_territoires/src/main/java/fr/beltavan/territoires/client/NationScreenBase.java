package fr.beltavan.territoires.client;

import fr.beltavan.territoires.client.ui.Flags;
import fr.beltavan.territoires.client.ui.FlatButton;
import fr.beltavan.territoires.client.ui.Theme;
import fr.beltavan.territoires.network.MapRequestPayload;
import fr.beltavan.territoires.network.NationActionPayload;
import fr.beltavan.territoires.network.NationViewPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Base des écrans du panneau de nation : bandeau supérieur, ligne d'onglets et zone de contenu.
 */
public abstract class NationScreenBase extends Screen {
    /** Haut de la zone de contenu, sous la ligne d'onglets. */
    protected static final int TOP = 46;

    public static final String[] TABS = {"Nation", "Focus", "Décisions", "Recherche", "Commerce", "Marché",
            "Armement", "Diplomatie", "Parlement", "Carte", "Guide"};
    /**
     * Parallel to TABS. The index is the display order and the value is the id used by tab(),
     * forTab and the server. -1 opens the map, and 6 is hidden without an Assembly.
     */
    private static final int[] TAB_IDS = {0, 1, 7, 3, 4, 9, 5, 2, 6, -1, 8};

    private static NationViewPayload view;
    private static long receivedAt;

    protected NationScreenBase(String title) {
        super(Component.literal(title));
    }

    public static void setView(NationViewPayload v) {
        view = v;
        receivedAt = System.currentTimeMillis();
    }

    static NationViewPayload view() {
        return view;
    }

    /** Heure du serveur estimée à partir de la dernière vue reçue. */
    protected static long serverNow() {
        // Adds the local time elapsed since receipt to the server time. Network delay is ignored,
        // and view must be non-null.
        return view.serverNow() + (System.currentTimeMillis() - receivedAt);
    }

    /** Écran de l'onglet demandé, avec son chemin de repli (pas de nation, Assemblée absente). */
    public static Screen forTab(int tab) {
        // Without a view or a nation, every tab falls back to the info screen.
        if (view == null || !view.hasNation()) return new NationInfoScreen();
        return switch (tab) {
            case 1 -> new FocusTreeScreen();
            case 2 -> new DiplomacyScreen();
            case 3 -> new ResearchScreen();
            case 4 -> new CommerceScreen(false);
            case 5 -> new CommerceScreen(true);
            case 6 -> view.parliament().exists() ? new ParliamentScreen() : new NationInfoScreen();
            case 7 -> new DecisionScreen();
            case 8 -> new GuideScreen();
            case 9 -> new MarketScreen();
            default -> new NationInfoScreen();
        };
    }

    /** Identifiant de l'onglet de cet écran (celui de TAB_IDS). */
    public abstract int tab();

    public void onViewUpdated() {
        rebuildWidgets();
    }

    protected void send(String action, String arg) {
        // Each action carries the current tab id.
        PacketDistributor.sendToServer(new NationActionPayload(action, arg, tab()));
    }

    protected boolean compact() {
        return width < 600 || height < 300;
    }

    @Override
    protected void init() {
        // Nothing is built until a view arrives, content included. renderBackground likewise draws
        // only the fill.
        if (view == null) return;
        if (view.hasNation()) addTabs(this, font, width, tab(), this::switchTab);
        initContent();
    }

    /**
     * Onglets sur une seule ligne ; « Parlement » n'apparaît que si l'Assemblée existe.
     */
    static void addTabs(Screen screen, Font font, int width, int selected, IntConsumer onTab) {
        boolean parl = view != null && view.parliament().exists();
        List<Integer> shown = new ArrayList<>();
        for (int i = 0; i < TABS.length; i++) if (parl || TAB_IDS[i] != 6) shown.add(i);
        int gap = 3;
        // Subtracts the gaps between tabs from the usable width.
        int avail = width - 16 - gap * (shown.size() - 1); // la ligne ne doit pas sortir de l'écran
        int natural = 0;
        for (int i : shown) natural += font.width(TABS[i]) + 16;
        int x = 8;
        for (int i : shown) {
            // Largeur naturelle si tout tient, sinon tous les onglets se partagent la ligne.
            int w = natural <= avail ? font.width(TABS[i]) + 16 : avail / shown.size();
            int id = TAB_IDS[i];
            FlatButton.Style st = id == selected ? FlatButton.Style.TAB_SELECTED : FlatButton.Style.TAB;
            FlatButton b = new FlatButton(x, 25, w, 17, TABS[i], st, () -> onTab.accept(id));
            // Other screen types get no tab buttons.
            if (screen instanceof NationScreenBase base) base.addRenderableWidget(b);
            else if (screen instanceof fr.beltavan.territoires.client.ClaimMapScreen map) {
                map.addTab(b);
            }
            x += w + gap;
        }
    }

    /**
     * Ouvre l'écran de l'onglet demandé et en redemande les données ; -1 demande la carte au serveur.
     * Partagé avec la carte des parcelles.
     */
    static void openTab(Minecraft mc, int t) {
        if (t == -1) {
            // The map screen is opened by the server's reply, not here.
            PacketDistributor.sendToServer(MapRequestPayload.open());
            return;
        }
        // The screen opens first, so the refreshed view finds it already shown.
        mc.setScreen(forTab(t));
        PacketDistributor.sendToServer(new NationActionPayload("refresh", "", t));
    }

    private void switchTab(int t) {
        // Clicking the current tab does nothing, so no refresh is sent.
        if (t == tab()) return;
        openTab(minecraft, t);
    }

    /** Construit les widgets spécifiques de l'onglet (les onglets se placent avant {@link #TOP}). */
    protected abstract void initContent();

    /**
     * Corps de l'onglet, dessiné dans l'arrière-plan : les widgets et les infobulles passent
     * au-dessus.
     */
    protected abstract void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick);

    /** Couche dessinée par-dessus les widgets ; rien par défaut. */
    protected void renderOverlay(GuiGraphics g, int mouseX, int mouseY) {}

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, -132901094);
        if (view == null) return;
        drawTopBar(g, font, width);
        renderContent(g, mouseX, mouseY, partialTick);
        // This 14 px bar is drawn over the bottom. contentBottom reserves 18 px for it.
        if (!view.message().isEmpty()) {
            int c = view.messageIsError() ? -2065830 : -5846646;
            String m = Theme.fit(font, view.message(), width - 16);
            g.fill(0, height - 14, width, height, -15921391);
            g.drawString(font, m, 8, height - 11, c, false);
        }
    }

    /**
     * Bandeau commun : drapeau, nom, régime, trésor et puissance politique.
     */
    static void drawTopBar(GuiGraphics g, Font font, int width) {
        g.fill(0, 0, width, 21, -15921391);
        g.fill(0, 21, width, 22, -10859482);
        if (view != null && view.hasNation()) {
            int x = Flags.draw(g, view.flag(), 8, 4, 20, 14, view.color()) + 6;
            String money = Theme.num0(view.treasury()) + " pax";
            // On raccourcit plutôt que de masquer une information.
            String full = money + "   Puissance politique " + (int) view.pp() + "/" + view.ppMax()
                    + "  +" + Theme.num(view.ppRate()) + "/h";
            String mid = money + "   PP " + (int) view.pp() + "/" + view.ppMax() + "  +"
                    + Theme.num(view.ppRate()) + "/h";
            String small = money + "   PP " + (int) view.pp() + "/" + view.ppMax();
            int room = width - x - 8;
            // Picks the longest text that still leaves 140 or 110 px for the name.
            String pp = font.width(full) + 140 <= room ? full
                    : font.width(mid) + 110 <= room ? mid
                    : small;
            int ppW = font.width(pp);
            g.drawString(font, pp, width - 8 - ppW, 7, -3561910, false);
            // Le régime n'est affiché que s'il tient à côté du nom ; sinon le nom est tronqué.
            int nameRoom = width - 8 - ppW - 12 - x;
            String name = view.officialName();
            String regime = view.regime();
            if (font.width(name) + 8 + font.width(regime) <= nameRoom) {
                g.drawString(font, name, x, 7, -993654, false);
                g.drawString(font, regime, x + font.width(name) + 8, 7, -5659508, false);
            } else {
                g.drawString(font, Theme.fit(font, name, nameRoom), x, 7, -993654, false);
            }
        } else {
            g.drawString(font, "PAX IMPERIA", 8, 7, -993654, false);
        }
    }

    /**
     * {@code super.render} dessine l'arrière-plan puis les widgets ; la couche supérieure passe
     * après, par-dessus tout.
     */
    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // Drawn after super.render, so it sits above the widgets.
        if (view != null) renderOverlay(g, mouseX, mouseY);
    }

    /**
     * La touche d'ouverture de la carte referme aussi cet écran.
     */
    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (fr.beltavan.territoires.client.PaxTerritoiresClient.OPEN_MAP.matches(key, scan)) {
            onClose();
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** Bas de la zone de contenu (au-dessus du bandeau de message). */
    protected int contentBottom() {
        // Keeps 6 px at the bottom, or 18 when the message bar is shown.
        return height - (view == null || view.message().isEmpty() ? 6 : 18);
    }
}
