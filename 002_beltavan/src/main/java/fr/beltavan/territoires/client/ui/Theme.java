package fr.beltavan.territoires.client.ui;

import fr.beltavan.territoires.client.L;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/**
 * Système de rendu de l'interface : palette, formes de base (cartes, cadres,
 * badges, barres) et mise en page de texte. Les libellés passent par L.tr().
 */
public final class Theme {
    private Theme() {}

    // Fond du panneau
    public static final int BG = 0xF814171A;
    public static final int BAR = 0xFF0D0F11;      // bandeaux / pistes
    public static final int CARD = 0xFF1F2326;     // cartes
    public static final int CARD_BORDER = 0xFF4A4128; // bords de carte
    // Accents
    public static final int GOLD = 0xFFF0D68A;     // titres, valeurs clés
    public static final int GOLD_MID = 0xFFC9A64A;
    public static final int GOLD_DARK = 0xFF5A4C26;
    // Texte
    public static final int TEXT = 0xFFE8E2CC;
    public static final int MUTED = 0xFFA9A48C;
    public static final int FAINT = 0xFF8F8A74;
    // Sémantique
    public static final int GOOD = 0xFFA6C98A;
    public static final int WARN = 0xFFE0A46A;
    public static final int BAD = 0xFFE07A5A;
    public static final int BLUE = 0xFF7FA6E0;
    public static final int TRACK = 0xFF0D0F11;

    /** Couleur d'accent courante — teinte titres/bordures. */
    public static int accent = 0xFFC9A64A;

    /** Couleur propre à un onglet. */
    public static int tabColor(int tab) {
        return switch (tab) {
            case 0 -> 0xFF5B8FD9;
            case 1 -> 0xFFA57BE0;
            case 2 -> 0xFFD9675B;
            case 3 -> 0xFF4FC1C9;
            // Tabs 4 and 5 share a color. Any unlisted tab falls back to blue.
            case 4, 5 -> 0xFF6DBE6A;
            case 6 -> 0xFFD07AA0;
            case 7 -> 0xFFE0904A;
            case 8 -> 0xFFB8B3A0;
            case -1 -> 0xFF8FBF5A;
            case 9 -> 0xFFE0C04A;
            default -> 0xFF7FA6E0;
        };
    }

    // ---- Formes ----------------------------------------------------------

    /** Carte : corps à plat, filet teinté par l'accent et bandeau d'accent en tête. */
    public static void card(GuiGraphics g, int x, int y, int w, int h) {
        // Filet de l'accent tout autour...
        g.fill(x, y, x + w, y + h, mix(accent & 0xFFFFFF, 0x2A2C2E, 0.45f));
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, CARD);
        // ...le bandeau d'accent en tête, comme une tranche de reliure.
        g.fill(x + 1, y + 1, x + w - 1, y + 3, accent);
        // 1px blend under the 2px accent band, fading it into the card body.
        g.fill(x + 1, y + 3, x + w - 1, y + 4, mix(accent & 0xFFFFFF, 0x1F2326, 0.25f));
    }

    public static void outline(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.fill(x, y, x + w, y + 1, color);
        g.fill(x, y + h - 1, x + w, y + h, color);
        g.fill(x, y, x + 1, y + h, color);
        g.fill(x + w - 1, y, x + w, y + h, color);
    }

    /** Barre de progression ; ratio dans [0,1]. */
    public static void bar(GuiGraphics g, int x, int y, int w, int h, double ratio, int color) {
        g.fill(x, y, x + w, y + h, 0xFF3A3A2A);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, TRACK);
        // Ratio is clamped to [0, 1], and NaN draws an empty bar. For example, w 52 at 0.5 fills
        // 25px inside the 1px frame.
        int fw = (int) Math.round((w - 2) * Math.max(0, Math.min(1, ratio)));
        if (fw > 0) g.fill(x + 1, y + 1, x + 1 + fw, y + h - 1, color);
    }

    /** Titre de section : capitales teintées accent. */
    public static void title(GuiGraphics g, Font f, String text, int x, int y) {
        text = L.tr(text);
        g.drawString(f, L.tr(text.toUpperCase(Locale.ROOT)),
                x, y, lighten(accent & 0xFFFFFF), false);
    }

    /** Texte enveloppé sur plusieurs lignes ; retourne la prochaine ligne y. */
    public static int wrap(GuiGraphics g, Font f, String text, int x, int y, int w, int color, int maxLines) {
        text = L.tr(text);
        // Width is floored at 10px. Each line advances y by 10, and maxLines at 0 or below means
        // no limit.
        List<FormattedCharSequence> lines = f.split(FormattedText.of(L.tr(text)), Math.max(10, w));
        int n = 0;
        for (FormattedCharSequence l : lines) {
            if (maxLines > 0 && n >= maxLines) break;
            g.drawString(f, L.tr(l), x, y, color, false);
            y += 10;
            n++;
        }
        return y;
    }

    public static int lines(Font f, String text, int w) {
        text = L.tr(text);
        // Uses the same 10px width floor as wrap, so line counts agree with what wrap draws.
        return f.split(FormattedText.of(L.tr(text)), Math.max(10, w)).size();
    }

    /** Échantillon de couleur : carré bordé portant la couleur elle-même.
     *  Les couleurs arrivent SANS canal alpha (rgb packé) : l'alpha est forcé
     *  à opaque, sinon elles seraient transparentes. */
    public static int swatch(GuiGraphics g, int x, int y, int w, int h, int rgb) {
        g.fill(x, y, x + w, y + h, 0xFF000000);
        // OR-ing in 0xFF000000 turns the packed rgb into an opaque ARGB color.
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF000000 | rgb);
        return x + w;
    }

    // ---- Mise en page & formatage ---------------------------------------

    /** Mélange rgb sur bg avec l'opacité a ; résultat opaque. */
    public static int mix(int rgb, int bg, float a) {
        // Channels are truncated and input alpha bits are ignored. For example, white on black at
        // 0.5 gives 0xFF7F7F7F.
        int r = (int) (((rgb >> 16) & 0xFF) * a + ((bg >> 16) & 0xFF) * (1 - a));
        int gr = (int) (((rgb >> 8) & 0xFF) * a + ((bg >> 8) & 0xFF) * (1 - a));
        int b = (int) ((rgb & 0xFF) * a + (bg & 0xFF) * (1 - a));
        return 0xFF000000 | (r << 16) | (gr << 8) | b;
    }

    /** Éclaircit une couleur seulement si elle est trop sombre pour lire le texte dessus. */
    public static int lighten(int rgb) {
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        // Weighted luminance with weights of 0.299, 0.587 and 0.114. At 110 or above the color is
        // kept. Below it, each channel moves halfway to 255. For example, 0x204060 has luminance
        // 58 and becomes 0xFF8F9FAF.
        int lum = (r * 299 + g * 587 + b * 114) / 1000;
        if (lum >= 110) return 0xFF000000 | rgb;
        return 0xFF000000 | ((r + (255 - r) / 2) << 16) | ((g + (255 - g) / 2) << 8)
                | (b + (255 - b) / 2);
    }

    /** Durée lisible à partir de millisecondes. */
    public static String duration(long millis) {
        // Zero or negative durations read as finished. Only the two largest units are shown,
        // truncated; 90061000 ms gives "1 j 1 h".
        if (millis <= 0) return "terminé";
        long s = millis / 1000, m = s / 60, h = m / 60, d = h / 24;
        if (d > 0) return L.f("%s j %s h", d, h % 24);
        if (h > 0) return L.f("%s h %s min", h, m % 60);
        if (m > 0) return L.f("%s min", m);
        return L.f("%s s", s);
    }

    /** 1 chiffre après la virgule, séparateur français (taux, %). */
    public static String num(double v) {
        return String.format(Locale.FRANCE, "%.1f", v);
    }

    /** Montant entier (arrondi à l'entier inférieur, à 1e-6 près) avec
     *  séparateur de milliers français. */
    public static String num0(double v) {
        // Les espaces insécables du format français deviennent des espaces simples.
        return String.format(Locale.FRANCE, "%,d", (long) Math.floor(v + 1e-6))
                .replace('\u202F', ' ').replace('\u00A0', ' ');
    }

    /** Tronque le texte pour tenir dans la largeur (ajoute "…"). */
    public static String fit(Font f, String text, int w) {
        text = L.tr(text);
        if (f.width(L.tr(text)) <= w) return text;
        // Returns empty when the width cannot even hold the ellipsis.
        if (w <= f.width(L.tr("…"))) return "";
        return f.plainSubstrByWidth(text, w - f.width(L.tr("…"))) + "…";
    }

    /** Hauteur qu'un kv(…) va occuper : 12 en une ligne, 22 si l'étiquette passe au-dessus. */
    public static int kvHeight(Font f, String label, String value, int w) {
        label = L.tr(label);
        value = L.tr(value);
        // Must keep the same fit test and 8px gap as kv, or reserved space and drawn height
        // disagree.
        return f.width(L.tr(label)) + 8 + f.width(L.tr(value)) <= w ? 12 : 22;
    }

    /** Ligne « étiquette … valeur alignée à droite », sur deux lignes quand elle ne tient pas. */
    public static int kv(GuiGraphics g, Font f, String label, String value, int x, int y, int w, int valueColor) {
        label = L.tr(label);
        value = L.tr(value);
        if (f.width(L.tr(label)) + 8 + f.width(L.tr(value)) <= w) {
            g.drawString(f, L.tr(label), x, y, MUTED, false);
            g.drawString(f, L.tr(value), x + w - f.width(L.tr(value)), y, valueColor, false);
            return y + 12;
        }
        g.drawString(f, L.tr(fit(f, label, w)), x, y, MUTED, false);
        String v = fit(f, value, w);
        g.drawString(f, L.tr(v), x + w - f.width(L.tr(v)), y + 10, valueColor, false);
        return y + 22;
    }

    /** Hauteur d'un wrap bloqué sur maxLines (0 = sans limite). */
    public static int wrapHeight(Font f, String text, int w, int maxLines) {
        text = L.tr(text);
        int n = lines(f, text, w);
        // Uses 10px per line, the same step that wrap advances.
        return 10 * (maxLines > 0 ? Math.min(n, maxLines) : n);
    }

    /** Pastille colorée autour du texte ; retourne la largeur occupée (pour enchaîner). */
    public static int badge(GuiGraphics g, Font f, String text, int x, int y, int color) {
        text = L.tr(text);
        // 3px padding on each side. The pill is always 11px tall.
        int w = f.width(L.tr(text)) + 6;
        g.fill(x, y, x + w, y + 11, mix(color & 0xFFFFFF, 0x14171A, 0.25f));
        outline(g, x, y, w, 11, color);
        g.drawString(f, L.tr(text), x + 3, y + 2, color, false);
        return w;
    }

    public static boolean in(double mx, double my, int x, int y, int w, int h) {
        // Half-open rectangle: the right and bottom edges are outside.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }
}
