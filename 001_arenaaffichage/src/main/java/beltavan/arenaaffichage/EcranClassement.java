/*
 * Shows the received leaderboard as a centred panel that grows with the row count, up to the
 * screen height. It has a title band, column headings, a scrolling window of rows and a footer
 * with the player's rank. Mouse scrolling changes a row offset that render clamps each frame
 * before drawing, so no range check is needed at scroll time.
 */
package beltavan.arenaaffichage;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Classement de l'Île du Tribut, ouvert à réception d'un {@link ClassementPayload}.
 * Ne met pas le jeu en pause.
 */
public final class EcranClassement extends Screen {

    private static final int FOND = 0xF0101214;
    private static final int BANDEAU = 0xFF1A1D20;
    private static final int BORD = 0xFFC9A64A;
    private static final int OR = 0xFFF0D68A, CREME = 0xFFE8E2CC;
    private static final int GRIS = 0xFFA9A48C, GRIS2 = 0xFF8F8A74;
    private static final int ARGENT = 0xFFD8D8D8, BRONZE = 0xFFE0A46A;
    private static final int MOI = 0x502A6E8A, ZEBRE = 0x14FFFFFF;

    /**
     * LIGNE is the row height in pixels and W is the panel width.
     */
    private static final int LIGNE = 14, W = 300;

    private final List<ClassementPayload.Ligne> l;
    private final int moi;
    private final boolean fr;
    /**
     * Index of the first visible row; it may be out of range between a scroll and the next render.
     */
    private int defil;

    public EcranClassement(ClassementPayload p) {
        super(Component.literal("Classement"));
        this.l = p.lignes();
        this.moi = p.moi();
        this.fr = Minecraft.getInstance().getLanguageManager().getSelected().startsWith("fr");
    }

    public static void ouvrir(ClassementPayload p) {
        Minecraft.getInstance().setScreen(new EcranClassement(p));
    }

    private int hauteur() {
        // Allows 52 pixels for title and headings plus 26 for the footer, with at least one row;
        // 20 rows need 358 pixels, which a 300-pixel-high screen caps at 260.
        return Math.min(height - 40, 52 + Math.max(1, l.size()) * LIGNE + 26);
    }

    /**
     * With that 260-pixel panel, (260 − 78) / 14 gives 13 visible rows.
     */
    private int visibles() { return (hauteur() - 52 - 26) / LIGNE; }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        final int h = hauteur();
        final int x0 = (width - W) / 2, y0 = (height - h) / 2;

        g.fill(x0 - 1, y0 - 1, x0 + W + 1, y0 + h + 1, BORD);
        g.fill(x0, y0, x0 + W, y0 + h, FOND);
        g.fill(x0, y0, x0 + W, y0 + 24, BANDEAU);
        g.fill(x0, y0 + 24, x0 + W, y0 + 25, BORD);
        g.drawCenteredString(font, fr ? "★ Île du Tribut — Classement" : "★ Tribute Island — Leaderboard",
                x0 + W / 2, y0 + 8, OR);

        // Entêtes : les colonnes de chiffres sont alignées à droite.
        final int cRang = x0 + 10, cNom = x0 + 34, cP = x0 + 180, cV = x0 + 222, cK = x0 + 264;
        final int yh = y0 + 32;
        g.drawString(font, "#", cRang, yh, GRIS2, false);
        g.drawString(font, fr ? "Joueur" : "Player", cNom, yh, GRIS2, false);
        droite(g, fr ? "Part." : "Games", cP + 20, yh, GRIS2);
        droite(g, fr ? "Vict." : "Wins", cV + 20, yh, GRIS2);
        droite(g, "Kills", cK + 20, yh, GRIS2);
        g.fill(x0 + 8, yh + 11, x0 + W - 8, yh + 12, 0x40C9A64A);

        int yl = y0 + 50;
        int vis = visibles();
        // Clamps the offset into 0..size − vis; with 20 rows and 13 visible, it runs from 0 to 7.
        defil = Math.max(0, Math.min(defil, Math.max(0, l.size() - vis)));

        if (l.isEmpty()) {
            g.drawCenteredString(font, fr ? "Aucune partie jouée pour l'instant." : "No games played yet.",
                    x0 + W / 2, yl + 2, GRIS);
        }
        for (int k = 0; k < vis && defil + k < l.size(); k++) {
            int i = defil + k, y = yl + k * LIGNE;
            var li = l.get(i);
            // The player's own row gets its highlight instead of the alternating stripe.
            if (i == moi) g.fill(x0 + 4, y - 3, x0 + W - 4, y + LIGNE - 3, MOI);
            else if (k % 2 == 1) g.fill(x0 + 4, y - 3, x0 + W - 4, y + LIGNE - 3, ZEBRE);
            // The first three ranks get gold, silver and bronze, and the same colour is reused for
            // their wins.
            int c = i == 0 ? OR : i == 1 ? ARGENT : i == 2 ? BRONZE : CREME;
            g.drawString(font, String.valueOf(i + 1), cRang, y, c, false);
            // The name is cut to 138 pixels so it stops before the Games column.
            g.drawString(font, font.plainSubstrByWidth(li.nom(), cP - cNom - 8), cNom, y, c, false);
            droite(g, String.valueOf(li.parties()), cP + 20, y, CREME);
            droite(g, String.valueOf(li.victoires()), cV + 20, y, i < 3 ? c : CREME);
            droite(g, String.valueOf(li.kills()), cK + 20, y, CREME);
        }

        // Défilement si la liste dépasse (indication, pas d'ascenseur cliquable).
        if (l.size() > vis) {
            int zh = vis * LIGNE;
            // The thumb's height follows the share of rows visible, with a minimum of 12: 13 of 20
            // rows in a 182-pixel track gives 118.
            int bh = Math.max(12, zh * vis / l.size());
            // The thumb slides over the free part of the track in step with the offset; max(1, …)
            // keeps the divisor above zero.
            int by = yl - 3 + (zh - bh) * defil / Math.max(1, l.size() - vis);
            g.fill(x0 + W - 4, yl - 3, x0 + W - 2, yl - 3 + zh, 0x30FFFFFF);
            g.fill(x0 + W - 4, by, x0 + W - 2, by + bh, BORD);
        }

        int yp = y0 + h - 16;
        g.fill(x0 + 8, yp - 6, x0 + W - 8, yp - 5, 0x40C9A64A);
        // moi is zero-based, so index 0 reads as first place.
        String toi = moi >= 0
                ? (fr ? "Toi : " + (moi + 1) + "e sur " + l.size() : "You: " + (moi + 1) + " of " + l.size())
                : (fr ? "Toi : pas encore classé" : "You: not ranked yet");
        g.drawString(font, toi, x0 + 10, yp, 0xFF7FC4DA, false);
        droite(g, fr ? "Échap pour fermer" : "Esc to close", x0 + W - 10, yp, GRIS2);
    }

    private void droite(GuiGraphics g, String t, int xDroite, int y, int c) {
        // Right-aligns the text by starting it its own width to the left of xDroite.
        g.drawString(font, t, xDroite - font.width(t), y, c, false);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // Only the sign of dy counts, so each scroll event moves three rows, however small the
        // delta.
        defil -= (int) Math.signum(dy) * 3;
        return true;
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
