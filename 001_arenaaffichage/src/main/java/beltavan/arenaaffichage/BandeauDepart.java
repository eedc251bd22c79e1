/*
 * Draws a full-width banner across the middle of the HUD, for the start countdown, the launch
 * message and the winner announcement. The two recevoir methods only store the latest payload and
 * its arrival time in static fields. The one registered GUI layer then works out, each frame, the
 * age of that payload, its lifetime and its opacity, and clears the field once the age passes the
 * lifetime. The victory is drawn first, so a countdown would paint over it, and receiving a
 * victory drops any pending countdown.
 */
package beltavan.arenaaffichage;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * Bandeau de début de partie : compte à rebours puis lancement, et annonce du vainqueur.
 * Reçoit {@link DepartPayload} / {@link VictoirePayload} et les affiche brièvement.
 */
@EventBusSubscriber(modid = PaxArenaAffichage.MODID, bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class BandeauDepart {

    private static final int OR = 0xF0D68A, OR2 = 0xC9A64A, CREME = 0xE8E2CC, GRIS = 0xA9A48C;
    /**
     * Null when nothing is shown; recu holds the wall-clock millisecond of receipt, and each frame
     * measures the age from it.
     */
    private static DepartPayload etat; // compte à rebours affiché
    private static long recu;

    private static VictoirePayload victoire; // annonce du vainqueur
    private static long recuV;

    private BandeauDepart() {}

    public static void recevoir(DepartPayload p) { etat = p; recu = System.currentTimeMillis(); }

    /**
     * Clearing etat means a late countdown or launch banner cannot overlap the winner
     * announcement.
     */
    public static void recevoir(VictoirePayload p) { victoire = p; recuV = System.currentTimeMillis(); etat = null; }

    @SubscribeEvent
    public static void couches(RegisterGuiLayersEvent e) {
        // The layer sits above the vanilla title layer, so the banner is drawn over on-screen
        // titles.
        e.registerAbove(VanillaGuiLayers.TITLE, ResourceLocation.fromNamespaceAndPath("paxarena", "depart"), BandeauDepart::dessiner);
    }

    private static void dessiner(GuiGraphics g, DeltaTracker dt) {
        dessinerVictoire(g); // victoire éventuelle d'abord
        // Read once into a local so the whole frame uses one payload, even if the field is cleared
        // or replaced meanwhile.
        DepartPayload p = etat;
        if (p == null) return;
        long age = System.currentTimeMillis() - recu;
        boolean go = p.secondes() <= 0;
        // A countdown frame lives 1300 ms, so it vanishes unless the next second's payload arrives
        // in time; zero or fewer seconds means the launch, which stays 3500 ms.
        long vie = go ? 3500 : 1300;
        if (age > vie) { etat = null; return; }
        // Le lancement s'affiche plein et reste ; il ne s'efface qu'en tout dernier instant.
        float a = go ? Mth.clamp((vie - age) / 600f, 0f, 1f) : 1f;
        // For the launch, opacity ramps from 0 to 1 over the first 150 ms; for the countdown the
        // added 1 keeps this term at 1 or more, so it shows fully at once.
        a = Math.min(a, Mth.clamp(age / 150f, 0f, 1f) + (go ? 0 : 1)); // léger fondu d'entrée
        if (a < 0.05f) return;

        Minecraft mc = Minecraft.getInstance();
        Font f = mc.font;
        boolean fr = mc.getLanguageManager().getSelected().startsWith("fr");
        int w = g.guiWidth(), cy = g.guiHeight() / 2 - 10, demi = 30;
        // Opacity becomes an ARGB alpha byte, full for text and borders and at most 0xBE for the
        // backdrop; with a = 0.5, A is 127 << 24.
        int A = (int) (a * 255) << 24, Af = (int) (a * 0xBE) << 24;
        g.fill(0, cy - demi, w, cy + demi, Af | 0xA0C0E);    // bande foncée
        g.fill(0, cy - demi, w, cy - demi + 1, A | OR2);     // liserés or
        g.fill(0, cy + demi - 1, w, cy + demi, A | OR2);
        if (!go) {
            // Compte à rebours : "DÉPART DANS" + grand nombre à droite du texte
            // (écartés d'un espace pour ne jamais se chevaucher, même large).
            String t = fr ? "DÉPART DANS" : "STARTING IN";
            // Always at least two digits, so 5 reads "05".
            String n = String.format("%02d", p.secondes());
            // Widths are multiplied by their drawing scale (2x for the label, 4x for the number),
            // so both are in screen pixels before centring.
            int lt = espace(f, t, 2) * 2, ln = f.width(n) * 4, ecart = 16;
            // Centres label, 16-pixel gap and number as one block.
            int x = (w - lt - ecart - ln) / 2;
            texte(g, f, t, x, cy - 8, 2f, 2, A | 0xE8E2CC);
            g.pose().pushPose();
            g.pose().translate(x + lt + ecart, cy - 16, 0);
            g.pose().scale(4f, 4f, 1f);
            g.drawString(f, n, 0, 0, A | 0xF0D68A, true);
            g.pose().popPose();
            // The bar shrinks with the time left: 5 of 10 seconds fills half the width, and a
            // total of zero draws no bar rather than dividing by zero.
            float frac = p.total() > 0 ? Mth.clamp((float) p.secondes() / p.total(), 0f, 1f) : 0f;
            g.fill(0, cy + demi - 3, (int) (w * frac), cy + demi - 1, A | 0xF0D68A); // décompte
        } else {
            // Lancement : titre et sous-titre
            String t = fr ? "QUE LES JEUX COMMENCENT" : "LET THE GAMES BEGIN";
            int lt = espace(f, t, 2) * 2;
            texte(g, f, t, (w - lt) / 2, cy - 14, 2f, 2, A | OR);
            String s = (fr ? "Puisse le sort vous être favorable  ·  " : "May the odds be ever in your favor  ·  ")
                    + p.tributs() + (fr ? " tributs" : " tributes");
            g.drawString(f, s, (w - f.width(s)) / 2, cy + 10, A | GRIS, false);
        }
    }

    /** Écran de victoire (annonce ou discrète). */
    private static void dessinerVictoire(GuiGraphics g) {
        VictoirePayload v = victoire;
        if (v == null) return;
        long age = System.currentTimeMillis() - recuV;
        // Discret : durée d'affichage plus courte.
        long vie = v.discret() ? 5000 : 6000;
        if (age > vie) { victoire = null; return; }
        // Fades in over 250 ms and out over the last 700 ms; for the 6000 ms banner, age 5650
        // gives min(1, 0.5) = 0.5.
        float a = Math.min(Mth.clamp(age / 250f, 0f, 1f), Mth.clamp((vie - age) / 700f, 0f, 1f));
        if (a < 0.05f) return;

        Minecraft mc = Minecraft.getInstance();
        Font f = mc.font;
        boolean fr = mc.getLanguageManager().getSelected().startsWith("fr");

        if (v.discret()) {
            // Discret : une fine bande en haut d'écran — "★ Nom remporte l'Île du Tribut".
            int A = (int) (a * 255) << 24, Af = (int) (a * 0xB0) << 24;
            String t1 = "★ ", t2 = v.nom();
            String t3 = fr ? " remporte l'Île du Tribut  ·  " + v.kills() + (v.kills() > 1 ? " éliminations" : " élimination")
                    : " wins the Tribute Island  ·  " + v.kills() + " kills";
            // The three segments use different colours, so their widths are summed to centre the
            // line and to size the strip, with 10 pixels of margin.
            int lw = f.width(t1) + f.width(t2) + f.width(t3);
            int x = (g.guiWidth() - lw) / 2, y = 6;
            g.fill(x - 10, y - 4, x + lw + 10, y + 12, Af | 0xA0C0E);
            g.fill(x - 10, y + 11, x + lw + 10, y + 12, A | OR2);
            g.drawString(f, t1, x, y, A | OR2, false);
            g.drawString(f, t2, x + f.width(t1), y, A | OR, false);
            g.drawString(f, t3, x + f.width(t1) + f.width(t2), y, A | CREME, false);
            return;
        }

        int w = g.guiWidth(), cy = g.guiHeight() / 2 - 10, demi = 38;
        int A = (int) (a * 255) << 24, Af = (int) (a * 0xBE) << 24;
        g.fill(0, cy - demi, w, cy + demi, Af | 0xA0C0E);
        g.fill(0, cy - demi, w, cy - demi + 1, A | OR2);
        g.fill(0, cy + demi - 1, w, cy + demi, A | OR2);
        String haut = fr ? "★  VAINQUEUR  ★" : "★  WINNER  ★";
        int lh = espace(f, haut, 3);
        texte(g, f, haut, (w - lh) / 2, cy - 30, 1f, 3, A | OR2);
        // The name is drawn at 3x, hence the spaced width times 3; the heading above is at scale 1
        // and needs no factor.
        int ln = espace(f, v.nom(), 2) * 3;
        texte(g, f, v.nom(), (w - ln) / 2, cy - 16, 3f, 2, A | OR);
        String bas = (fr ? "remporte l'Île du Tribut  ·  " : "wins the Tribute Island  ·  ")
                + v.kills() + (fr ? (v.kills() > 1 ? " éliminations" : " élimination") : " kills")
                + "  ·  " + v.tributs() + (fr ? " tributs" : " tributes");
        g.drawString(f, bas, (w - f.width(bas)) / 2, cy + 18, A | GRIS, false);
    }

    /**
     * Adds each character's width plus sp, then removes the spacing after the last one: "AB" with
     * sp 2 gives wA + wB + 2. An empty string returns −sp, and the result is in unscaled units.
     */
    private static int espace(Font f, String t, int sp) {
        int l = 0;
        for (int i = 0; i < t.length(); i++) l += f.width(String.valueOf(t.charAt(i))) + sp;
        return l - sp;
    }

    /** Texte élargi (échelle) + espacement entre lettres. */
    private static void texte(GuiGraphics g, Font f, String t, int x, int y, float echelle, int sp, int c) {
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(echelle, echelle, 1f);
        int cx = 0;
        for (int i = 0; i < t.length(); i++) {
            String ch = String.valueOf(t.charAt(i));
            g.drawString(f, ch, cx, 0, c, true);
            // cx advances in unscaled units because the pose scale already applies to each
            // drawString, which matches what espace measures.
            cx += f.width(ch) + sp;
        }
        // Popping restores the pose so the translate and scale don't carry over to later drawing.
        g.pose().popPose();
    }
}
