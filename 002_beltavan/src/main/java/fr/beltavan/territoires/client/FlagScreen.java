/*
 * A client screen for choosing what a flag block shows: a search box filters the flag texture
 * names, a grid of cards shows one page of them, and buttons pick one of three sizes or the
 * nation's own flag (an empty key). Each choice only changes local fields and calls
 * rebuildWidgets, which reruns init to refilter the list, recompute the grid and clamp the scroll.
 * Validating sends the block position, key and size to the server as one "flag_set" action and
 * closes; cancelling sends nothing.
 */
package fr.beltavan.territoires.client;

import fr.beltavan.territoires.client.ui.Flags;
import fr.beltavan.territoires.client.ui.FlatButton;
import fr.beltavan.territoires.client.ui.Theme;
import fr.beltavan.territoires.network.NationActionPayload;
import fr.beltavan.territoires.registry.FlagBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/** Recherche, cartes de drapeaux, taille, molette. */
public class FlagScreen extends Screen {
    private final long pos;
    private String key;
    private int size;
    /**
     * Static cache shared by every screen instance, built on first use and never reset here.
     */
    private static List<String> ALL;

    private final List<String> shown = new ArrayList<>();
    private int scroll;
    private EditBox search;
    private int gx, gy, cols, rowsVis;
    /**
     * Grid cell size in pixels; the card and its hit area are 50x40, leaving a gap between cells.
     */
    private static final int CW = 54, CH = 44;

    public static void open(FlagBlockEntity be) { Minecraft.getInstance().setScreen(new FlagScreen(be)); }

    private FlagScreen(FlagBlockEntity be) {
        super(Component.literal(L.tr("Drapeau")));
        this.pos = be.getBlockPos().asLong();
        this.key = be.chosen();
        this.size = be.size();
    }

    /**
     * A key is the path with its "textures/flags/" prefix and four-character ".png" suffix cut
     * off, so "textures/flags/foo_bar.png" gives "foo_bar"; keys are kept sorted.
     */
    private static List<String> all() {
        if (ALL == null) {
            ALL = new ArrayList<>();
            Minecraft.getInstance().getResourceManager()
                    .listResources("textures/flags", rl -> rl.getPath().endsWith(".png")).keySet().stream()
                    .filter(rl -> rl.getNamespace().equals("paxterritoires"))
                    .map(rl -> rl.getPath().substring("textures/flags/".length(), rl.getPath().length() - 4))
                    .sorted().forEach(ALL::add);
        }
        return ALL;
    }

    /**
     * Splits on underscores and capitalises each part, so "foo_bar" becomes "Foo Bar"; empty parts
     * from doubled underscores stay empty and leave doubled spaces.
     */
    static String label(String k) {
        String[] p = k.split("_");
        StringBuilder sb = new StringBuilder();
        for (String s : p) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1));
        }
        return sb.toString();
    }

    @Override
    protected void init() {
        // init recreates the box on every rebuild, so the typed query is carried over; on the
        // first call there is no box yet.
        String q = (search == null) ? "" : search.getValue();
        int pw = Math.min(width - 20, 520);
        int x = (width - pw) / 2;
        int y = 30;
        search = new EditBox(font, x, y, 140, 16, Component.literal(L.tr("Rechercher")));
        search.setHint(Component.literal(L.tr("Rechercher…")));
        search.setValue(q);
        // Each keystroke returns to the first row and refilters.
        search.setResponder(text -> { scroll = 0; rebuildWidgets(); });
        addRenderableWidget(search);

        addRenderableWidget(new FlatButton(x + 146, y, 150, 16, "Drapeau de ma nation",
                key.isEmpty() ? FlatButton.Style.PRIMARY : FlatButton.Style.NORMAL,
                () -> { key = ""; rebuildWidgets(); }));
        // Three 54-pixel buttons, 58 apart, right-aligned in the panel; the clicked index becomes
        // size.
        for (int i = 0; i < 3; i++) {
            int sizeIndex = i;
            addRenderableWidget(new FlatButton(x + pw - 174 + i * 58, y, 54, 16, FlagBlockEntity.SIZES[i],
                    size == i ? FlatButton.Style.PRIMARY : FlatButton.Style.NORMAL,
                    () -> { size = sizeIndex; rebuildWidgets(); }));
        }

        shown.clear();
        // Lowercased with spaces turned into underscores, then matched as a substring, so "foo b"
        // finds "foo_bar".
        String f = search.getValue().toLowerCase(Locale.ROOT).replace(' ', '_');
        for (String k : all()) {
            if (!f.isEmpty() && !k.contains(f)) continue;
            shown.add(k);
        }
        gx = x;
        gy = y + 24;
        // Example: pw 520 gives 9 columns; 40 matches make 5 rows; with 3 visible rows the scroll
        // may reach 2. Clamping matters because a narrower filter can shrink the row count.
        cols = Math.max(1, pw / CW);
        rowsVis = Math.max(1, (height - gy - 34) / CH);
        int rows = (shown.size() + cols - 1) / cols;
        int maxScroll = Math.max(0, rows - rowsVis);
        scroll = Math.min(scroll, maxScroll);

        addRenderableWidget(new FlatButton(width / 2 - 104, height - 26, 100, 18, "Valider",
                FlatButton.Style.PRIMARY,
                () -> { PacketDistributor.sendToServer(new NationActionPayload("flag_set", pos + "|" + key + "|" + size, 0)); onClose(); }));
        addRenderableWidget(FlatButton.of(width / 2 + 4, height - 26, 100, 18, "Annuler", this::onClose));
        setInitialFocus(search);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        g.drawCenteredString(font, L.f("Drapeau · %s", key.isEmpty() ? "celui de ma nation (suit les changements de régime)" : label(key)),
                width / 2, 12, 0xFFF0D68A);
        // scroll counts rows, so the first visible card is scroll times cols.
        int start = scroll * cols;
        for (int i = start; i < shown.size() && i < start + cols * rowsVis; i++) {
            int c = (i - start) % cols, r = (i - start) / cols;
            int x = gx + c * CW, y = gy + r * CH;
            String k = shown.get(i);
            boolean sel = k.equals(key), hover = Theme.in(mx, my, x, y, 50, 40);
            if (sel) g.fill(x - 2, y - 2, x + CW - 2, y + CH - 2, 0xFFC9A64A);
            else if (hover) g.fill(x - 2, y - 2, x + CW - 2, y + CH - 2, 0xFF2C2A20);
            Flags.draw(g, k, x + 2, y, 46, 31, 0x808080);
            g.drawString(font, L.tr(Theme.fit(font, label(k), 50)), x, y + 33, sel ? 0xFFF0D68A : 0xFFA9A48C, false);
            if (hover) g.renderTooltip(font, Component.literal(L.tr(label(k))), mx, my);
        }
        int rows = (shown.size() + cols - 1) / cols;
        // Shows the 1-based row offset out of the number of scroll positions.
        if (rows > rowsVis)
            g.drawString(font, L.f("Molette : %s/%s", scroll + 1, rows - rowsVis + 1), gx, height - 40, 0xFF8F8A74, false);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Widgets get the click first, so buttons and the search box win over cards.
        if (super.mouseClicked(mx, my, button)) return true;
        int start = scroll * cols;
        // Must match the grid geometry used in render, or clicks land on the wrong card.
        for (int i = start; i < shown.size() && i < start + cols * rowsVis; i++) {
            int c = (i - start) % cols, r = (i - start) / cols;
            if (Theme.in(mx, my, gx + c * CW, gy + r * CH, 50, 40)) {
                this.key = shown.get(i);
                rebuildWidgets();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        int rows = (shown.size() + cols - 1) / cols;
        // One row per wheel step whatever its magnitude, upward lowering scroll, clamped to zero
        // through rows minus visible rows; no rebuild is needed since render reads scroll
        // directly.
        scroll = Math.max(0, Math.min(Math.max(0, rows - rowsVis), scroll - (int) Math.signum(sy)));
        return true;
    }

    /**
     * The game keeps running while the screen is open.
     */
    @Override public boolean isPauseScreen() { return false; }
}
