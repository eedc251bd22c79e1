package fr.beltavan.territoires.client.ui;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/**
 * Palette et primitives d'affichage communes aux interfaces du mod.
 *
 * <p>Base sombre et accent doré. Tout est dessiné en rectangles {@code fill} nets, sans dégradé.</p>
 */
public final class Theme {
    private Theme() {
    }

    // ─── Palette ────────────────────────────────────────────────────────────────────
    /** Fond principal, légèrement translucide. */
    public static final int BG = 0xF814171A;
    /** Bande de l'en-tête / du pied de page. */
    public static final int BAR = 0xFF0D0F11;
    /** Cartes. */
    public static final int CARD = 0xFF1F2326;
    public static final int CARD_BORDER = 0xFF4A4128;

    /** Accent doré chaud. */
    public static final int GOLD = 0xFFF0D68A;
    /** Or moyen pour les liserés actifs. */
    public static final int GOLD_MID = 0xFFC9A64A;
    /** Or sombre. */
    public static final int GOLD_DARK = 0xFF5A4C26;

    /** Texte courant sur fond sombre. */
    public static final int TEXT = 0xFFE8E2CC;
    public static final int MUTED = 0xFFA9A48C;
    public static final int FAINT = 0xFF8F8A74;
    /** Valeurs positives / validation. */
    public static final int GOOD = 0xFFA6C98A;
    /** Avertissements. */
    public static final int WARN = 0xFFE0A46A;
    /** Danger. */
    public static final int BAD = 0xFFE07A5A;
    public static final int BLUE = 0xFF7FA6E0;
    /** Piste des jauges. */
    public static final int TRACK = 0xFF0D0F11;

    // ─── Primitives ─────────────────────────────────────────────────────────────────

    /** Carte : bordure d'un pixel + aplat. */
    public static void card(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, CARD_BORDER);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, CARD);
    }

    /** Simple liseré d'un pixel. */
    public static void outline(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.fill(x, y, x + w, y + 1, color);
        g.fill(x, y + h - 1, x + w, y + h, color);
        g.fill(x, y, x + 1, y + h, color);
        g.fill(x + w - 1, y, x + w, y + h, color);
    }

    /** Jauge horizontale : piste sombre cernée puis remplissage colorié. */
    public static void bar(GuiGraphics g, int x, int y, int w, int h, double ratio, int color) {
        g.fill(x, y, x + w, y + h, 0xFF3A3A2A);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, TRACK);
        // ratio is clamped to 0..1 and rounded. With w = 52 and ratio 0.5, 25 px are filled.
        int fw = (int) Math.round((w - 2) * Math.max(0, Math.min(1, ratio)));
        if (fw > 0) g.fill(x + 1, y + 1, x + 1 + fw, y + h - 1, color);
    }

    /** Titre de panneau : capitales dorées. */
    public static void title(GuiGraphics g, Font f, String text, int x, int y) {
        g.drawString(f, text.toUpperCase(Locale.ROOT), x, y, GOLD_MID, false);
    }

    /** Texte multi-lignes ; renvoie l'ordonnée après le dernier bloc (pas de 10 px). */
    public static int wrap(GuiGraphics g, Font f, String text, int x, int y, int w, int color, int maxLines) {
        // A width under 10 is raised to 10 so that splitting still yields lines.
        List<FormattedCharSequence> lines = f.split(FormattedText.of(text), Math.max(10, w));
        int n = 0;
        for (FormattedCharSequence l : lines) {
            // maxLines <= 0 means no limit. n++ runs only when a limit is set.
            if (maxLines > 0 && n++ >= maxLines) break;
            g.drawString(f, l, x, y, color, false);
            y += 10;
        }
        return y;
    }

    /** Nombre de lignes qu'occupe un texte enroulé à la largeur donnée (pour dimensionner une carte). */
    public static int lines(Font f, String text, int w) {
        return f.split(FormattedText.of(text), Math.max(10, w)).size();
    }

    /** Pastille de couleur (cernée). Renvoie l'abscisse suivante. */
    public static int swatch(GuiGraphics g, int x, int y, int w, int h, int rgb) {
        g.fill(x, y, x + w, y + h, 0xFF000000);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF000000 | rgb);
        return x + w;
    }

    /** Mélange une couleur avec un fond ({@code a} de 0 à 1 vers la couleur). */
    public static int mix(int rgb, int bg, float a) {
        // a weights rgb and 1 - a weights bg, and the result is truncated. mix(0xFF0000, 0x000000,
        // 0.25f) gives red 63, so 0xFF3F0000.
        int r = (int) (((rgb >> 16) & 0xFF) * a + ((bg >> 16) & 0xFF) * (1 - a));
        int gr = (int) (((rgb >> 8) & 0xFF) * a + ((bg >> 8) & 0xFF) * (1 - a));
        int b = (int) ((rgb & 0xFF) * a + (bg & 0xFF) * (1 - a));
        // The result is always opaque; only the low 24 bits of each input are read.
        return 0xFF000000 | (r << 16) | (gr << 8) | b;
    }

    /** Éclaircit une couleur trop sombre (à mi-chemin du blanc) — pour qu'un repère reste
     *  lisible sur le fond sombre. Renvoie la couleur telle quelle si elle est déjà assez claire. */
    public static int lighten(int rgb) {
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        // Luma with the 299/587/114 weights. 0x202020 gives 32, under 110, so each channel becomes
        // 32 + 111 = 143, or 0x8F8F8F.
        int lum = (r * 299 + g * 587 + b * 114) / 1000;
        if (lum >= 110) return 0xFF000000 | rgb;
        return 0xFF000000 | ((r + (255 - r) / 2) << 16) | ((g + (255 - g) / 2) << 8) | (b + (255 - b) / 2);
    }

    /** Durée restante lisible (ms) : « 2 j 3 h », « 5 h 12 min », « 9 min », « 40 s ». */
    public static String duration(long millis) {
        // Zero, negative and past times all read as finished.
        if (millis <= 0) return "terminé";
        // Truncating divisions: 90 061 000 ms gives "1 j 1 h", and 999 ms gives "0 s".
        long s = millis / 1000, m = s / 60, h = m / 60, d = h / 24;
        if (d > 0) return d + " j " + (h % 24) + " h";
        if (h > 0) return h + " h " + (m % 60) + " min";
        if (m > 0) return m + " min";
        return s + " s";
    }

    /** Nombre au format français (virgule décimale). */
    public static String num(double v) {
        // Always one decimal with a comma: 2.25 can print as "2,3" and 3 as "3,0".
        return String.format(java.util.Locale.FRANCE, "%.1f", v);
    }

    /**
     * Tronque un texte à la largeur {@code w} (pixels) en ajoutant « … ». Renvoie une chaîne
     * vide si même « … » ne tient pas.
     */
    public static String fit(Font f, String text, int w) {
        if (f.width(text) <= w) return text;
        // When even the ellipsis does not fit, the result is empty rather than wider than w.
        if (w <= f.width("…")) return "";
        // Keeps the longest prefix that leaves room for the ellipsis.
        return f.plainSubstrByWidth(text, w - f.width("…")) + "…";
    }

    /** Hauteur d'une ligne {@link #kv} : 12 si le libellé et la valeur tiennent sur une ligne, sinon 22. */
    public static int kvHeight(Font f, String label, String value, int w) {
        // The 8-px gap and the test must match kv() exactly, or card heights drift from what gets
        // drawn.
        return f.width(label) + 8 + f.width(value) <= w ? 12 : 22;
    }

    /**
     * Ligne libellé … valeur. Si la valeur et le libellé ne tiennent pas côte à côte, le libellé
     * prend une ligne et la valeur passe en dessous, chacun tronqué à la largeur. Renvoie
     * l'ordonnée suivante.
     */
    public static int kv(GuiGraphics g, Font f, String label, String value, int x, int y, int w, int valueColor) {
        // Same condition as kvHeight; change both together.
        if (f.width(label) + 8 + f.width(value) <= w) {
            g.drawString(f, label, x, y, MUTED, false);
            g.drawString(f, value, x + w - f.width(value), y, valueColor, false);
            return y + 12;
        }
        g.drawString(f, fit(f, label, w), x, y, MUTED, false);
        String v = fit(f, value, w); // ne déborde pas, même sur une valeur absurde
        g.drawString(f, v, x + w - f.width(v), y + 10, valueColor, false);
        return y + 22;
    }

    /** Hauteur que prend un texte enroulé (≤ maxLines lignes) — voir {@link #wrap}. */
    public static int wrapHeight(Font f, String text, int w, int maxLines) {
        int n = lines(f, text, w);
        // Uses the same 10-px line step and line cap as wrap(), so the height matches what it
        // draws.
        return 10 * (maxLines > 0 ? Math.min(n, maxLines) : n);
    }

    /** Étiquette : fond teinté + liseré de la couleur. Renvoie sa largeur. */
    public static int badge(GuiGraphics g, Font f, String text, int x, int y, int color) {
        int w = f.width(text) + 6;
        // The fill is the colour at 25 % over 0x14171A, the RGB of BG, and stays opaque.
        g.fill(x, y, x + w, y + 11, mix(color & 0xFFFFFF, 0x14171A, 0.25f));
        outline(g, x, y, w, 11, color);
        g.drawString(f, text, x + 3, y + 2, color, false);
        return w;
    }

    /** Vrai si le point (mx, my) est dans le rectangle (x, y, w, h). */
    public static boolean in(double mx, double my, int x, int y, int w, int h) {
        // Half-open: the right and bottom edges are outside, so neighbouring rectangles never both
        // match.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /** Valeur entière avec séparateur de milliers (1250000 → « 1 250 000 »). */
    public static String num0(double v) {
        // The 1e-6 nudge turns 2.9999999 into 3 before the floor. The French grouping space,
        // narrow or not, becomes a plain space, so 1250000 gives "1 250 000".
        return String.format(java.util.Locale.FRANCE, "%,d", (long) Math.floor(v + 1e-6))
                .replace('\u202F', ' ').replace('\u00A0', ' '); // espace fine du Locale français
    }
}
