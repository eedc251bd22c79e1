package fr.beltavan.territoires.client;

import fr.beltavan.territoires.lits.LitsPayloads;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Choix du point de réapparition à la mort : la liste des lits connus du joueur
 * est ajoutée à l'écran de mort, avec la capitale et éventuellement le camp de
 * guerre en option supplémentaire.
 *
 * Le libellé du camp de guerre affiche le décompte de son délai, mis à jour à
 * chaque frame ; le bouton reste grisé tant que ce délai court.
 */
@EventBusSubscriber(modid = "paxterritoires", value = Dist.CLIENT)
public final class LitsMort {

    private LitsMort() {}

    private static List<LitsPayloads.Lit> lits = new ArrayList<>();
    private static boolean capitale;
    private static boolean recu;
    /** Ordonnée de la rangée de boutons, déposée à l'ajout et relue au rendu. -1 s'il n'y en a pas. */
    private static int rangY = -1;
    // Camp de guerre : bouton grisé tant que son délai court.
    private static String camp = "";
    private static int cx, cy, cz;
    private static long campPret;
    /** Le bouton du camp de guerre, conservé pour être regrisé/relibellé à chaque frame. */
    private static Button boutonCamp;

    public static void recevoir(LitsPayloads.Vue v) {
        lits = v.lits();
        capitale = v.capitale();
        camp = v.camp();
        cx = v.cx(); cy = v.cy(); cz = v.cz();
        // The delay in seconds becomes a wall-clock deadline. For example, attente 5 becomes now +
        // 5000 ms.
        campPret = System.currentTimeMillis() + v.attente() * 1000L;
        recu = true;
        // Si l'écran de mort est déjà ouvert, on le redimensionne pour y ajouter la liste.
        Minecraft mc = Minecraft.getInstance();
        // resize re-runs init, so Init.Post fires again and adds the buttons when the data arrives
        // after the death screen opened.
        if (mc.screen instanceof DeathScreen ds) ds.resize(mc, ds.width, ds.height);
    }

    @SubscribeEvent
    static void onInit(ScreenEvent.Init.Post e) {
        // Nothing is added until the server has sent a view.
        if (!(e.getScreen() instanceof DeathScreen ds) || !recu) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null && mc.level.getLevelData().isHardcore()) return;
        // Cleared so onRenderPre never updates a button from a previous screen.
        boutonCamp = null;

        int n = lits.size() + (capitale ? 1 : 0) + (camp.isEmpty() ? 0 : 1);
        if (n == 0) return;

        // Each button gets 100 px with 4 px gaps, capped at screen width minus 20. For n=3 this
        // gives 308 px total and bw=(308-8)/3=100.
        int largeur = Math.min(ds.width - 20, 100 * n + 4 * (n - 1));
        int bw = (largeur - 4 * (n - 1)) / n;
        int x = (ds.width - largeur) / 2;
        int y = ds.height / 4 + 132;
        // Pulled up so the 20 px row stays inside the screen bottom.
        if (y + 20 > ds.height - 4) y = ds.height - 24;
        rangY = y;

        if (!camp.isEmpty()) {
            // Choice codes: 98 is the war camp, 99 the capital, and 0..n-1 the bed index. Buttons
            // are ordered camp, beds, capital.
            Button b = Button.builder(Component.literal(libelleCamp(mc, bw - 8)), btn -> choisir(98))
                    .bounds(x, y, bw, 20)
                    .tooltip(Tooltip.create(Component.literal(
                            L.f("Camp de guerre : %s", camp) + "\n" + cx + ", " + cy + ", " + cz))).build();
            b.active = System.currentTimeMillis() >= campPret;
            boutonCamp = b;
            e.addListener(b);
            x += bw + 4;
        }
        for (int i = 0; i < lits.size(); i++) {
            LitsPayloads.Lit l = lits.get(i);
            int k = i;
            Button b = Button.builder(Component.literal(court(mc, l.nom(), bw - 8)), btn -> choisir(k))
                    .bounds(x, y, bw, 20)
                    .tooltip(Tooltip.create(Component.literal(
                            l.nom() + "\n" + l.x() + ", " + l.y() + ", " + l.z()))).build();
            e.addListener(b);
            x += bw + 4;
        }
        if (capitale) {
            String t = L.tr("Capitale (au hasard)");
            Button b = Button.builder(Component.literal(court(mc, t, bw - 8)), btn -> choisir(99))
                    .bounds(x, y, bw, 20)
                    .tooltip(Tooltip.create(Component.literal(L.tr(
                            "Un endroit au hasard, en plein air, dans la région de la capitale de votre nation."))))
                    .build();
            e.addListener(b);
        }
    }

    /** Réactive le bouton du camp à la fin du délai et met à jour son décompte. */
    @SubscribeEvent
    static void onRenderPre(ScreenEvent.Render.Pre e) {
        if (boutonCamp == null || !(e.getScreen() instanceof DeathScreen)) return;
        Minecraft mc = Minecraft.getInstance();
        boutonCamp.active = System.currentTimeMillis() >= campPret;
        boutonCamp.setMessage(Component.literal(libelleCamp(mc, boutonCamp.getWidth() - 8)));
    }

    /** Libellé du camp : annonce le décompte tant que le délai court. */
    private static String libelleCamp(Minecraft mc, int w) {
        // Rounds up. 1500 ms left shows "2 s", and the countdown disappears only once the deadline
        // has passed.
        long reste = (campPret - System.currentTimeMillis() + 999L) / 1000L;
        String t = reste > 0 ? L.f("⛺ Camp (%s s)", reste) : L.tr("⛺ Camp de guerre");
        return court(mc, t, w);
    }

    /** Titre sur fond sombre au-dessus de la rangée de boutons. */
    @SubscribeEvent
    static void onRender(ScreenEvent.Render.Post e) {
        // Same button count and width as onInit, so the dark band spans exactly the row placed at
        // rangY.
        if (!(e.getScreen() instanceof DeathScreen ds)
                || rangY < 0 || !recu
                || lits.size() + (capitale ? 1 : 0) + (camp.isEmpty() ? 0 : 1) == 0) return;
        Minecraft mc = Minecraft.getInstance();
        int n = lits.size() + (capitale ? 1 : 0) + (camp.isEmpty() ? 0 : 1);
        int largeur = Math.min(ds.width - 20, 100 * n + 4 * (n - 1));
        int x = (ds.width - largeur) / 2;
        e.getGuiGraphics().fill(x - 4, rangY - 14, x + largeur + 4, rangY - 2, 0xA0000000);
        e.getGuiGraphics().drawCenteredString(mc.font, L.tr("Réapparaître à :"), ds.width / 2, rangY - 12, 0xFFFFFF);
    }

    /** Envoie le choix puis fait réapparaître le joueur. */
    private static void choisir(int k) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        // The choice is sent before the respawn request, so it precedes it on the connection.
        PacketDistributor.sendToServer(new LitsPayloads.Choix(k));
        mc.player.respawn();
    }

    private static String court(Minecraft mc, String s, int w) {
        if (mc.font.width(s) <= w) return s;
        while (s.length() > 1 && mc.font.width(s + "…") > w) s = s.substring(0, s.length() - 1);
        return s + "…";
    }
}
