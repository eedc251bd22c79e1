/*
 * Client menus for the Calculateur and the Graveur, driven by MachineViewPayload snapshots from
 * the server. onView either refreshes the open menu for the same machine or opens a new one. Base
 * keeps the latest payload and its arrival time, from which it interpolates the server clock. It
 * also centres a panel that fits the window, draws the frame and status bar, and asks for a fresh
 * view every 5 s. Each button sends a NationActionPayload carrying an action name and the machine
 * position. The server's answer comes back through onView, which re-runs init so the buttons'
 * enabled states follow the new snapshot.
 */
package fr.beltavan.territoires.client;

import fr.beltavan.territoires.client.ui.FlatButton;
import fr.beltavan.territoires.client.ui.Theme;
import fr.beltavan.territoires.network.MachineViewPayload;
import fr.beltavan.territoires.network.NationActionPayload;
import fr.beltavan.territoires.registry.ChipItem;
import fr.beltavan.territoires.registry.ModRegistry;
import fr.beltavan.territoires.research.ResearchService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Écrans du Calculateur et du Graveur. Le panneau s'ajuste à la taille de
 * l'écran, et les compteurs serveur (puce, gravure) sont réinterpolés chaque
 * frame depuis le `serverNow` reçu au dernier paquet + l'écoulement d'horloge client.
 */
final class MachineScreens {

    /**
     * Holds only static and nested members; it is never instantiated.
     */
    private MachineScreens() {}

    /**
     * Un rafraîchissement d'état met à jour la vue de CETTE machine si elle est
     * ouverte et reconstruit ses boutons ; sinon, un paquet d'ouverture ouvre
     * l'écran correspondant.
     */
    static void onView(MachineViewPayload p) {
        Minecraft mc = Minecraft.getInstance();
        // Only a menu of the same kind at the same position is refreshed in place; a payload for
        // any other machine falls through.
        if (mc.screen instanceof Base b && b.p.pos() == p.pos() && b.p.kind() == p.kind()) {
            b.update(p);                       // reconstruit les boutons sur l'état frais
            return;
        }
        if (!p.open()) return;                 // simple rafraîchissement sans écran ouvert : ignoré
        // Kind 1 opens the Calculateur; any other kind opens the Graveur.
        mc.setScreen(p.kind() == 1 ? new Calculator(p) : new Engraver(p));
    }

    // =========================================================================
    // Base : panneau ajusté à l'écran + horloge interpolée + rafraîchissement
    // =========================================================================

    abstract static class Base extends Screen {
        /**
         * Replaced whole by update; every drawing and button decision reads from this snapshot.
         */
        MachineViewPayload p;
        /** Heure client (ms) à la réception du dernier paquet (calage de `serverNow`). */
        long gotAt = System.currentTimeMillis();
        /**
         * Panel rectangle, set by layoutPanel at the start of each subclass's init. It is zero
         * before the first init, and drawing depends on it.
         */
        int px, py, pw, ph;

        Base(String title, MachineViewPayload p) {
            super(Component.literal(L.tr(title)));
            this.p = p;
        }

        /** Remplace l'état affiché et RECONSTRUIT les boutons (état frais = bon clic). */
        void update(MachineViewPayload np) {
            this.p = np;
            // Resetting the arrival time restarts interpolation from the new serverNow;
            // rebuildWidgets re-runs init so the buttons reflect the fresh state.
            this.gotAt = System.currentTimeMillis();
            rebuildWidgets();
        }

        /** Horloge serveur interpolée : le temps restant ne « saute » plus. */
        long now() {
            // Example: serverNow 1,000,000, received 2,500 ms ago, gives 1,002,500. This assumes
            // both clocks run at the same rate between packets.
            return p.serverNow() + (System.currentTimeMillis() - gotAt);
        }

        void send(String action, String target) {
            // The target follows the position after "|"; an empty target sends the position alone.
            PacketDistributor.sendToServer(new NationActionPayload(action,
                    p.pos() + (target.isEmpty() ? "" : "|" + target), 0));
        }

        /**
         * Panneau adaptatif : occupe l'espace souhaité mais reste dans les marges
         * (8 px).
         */
        void layoutPanel(int wantW, int wantH) {
            // Keeps 8 px on each side. Example: a 300-pixel-wide window asked for 380 gives pw =
            // 284 and px = 8.
            pw = Math.min(wantW, width - 16);
            ph = Math.min(wantH, height - 16);
            px = (width - pw) / 2;
            py = (height - ph) / 2;
        }

        /** Bas utile du panneau (au-dessus de la barre de statut si présente). */
        int contentBottom() {
            // When a message is shown, 18 px are reserved so content stays clear of the status bar
            // drawn from ph - 14.
            return py + ph - (p.message().isEmpty() ? 6 : 18);
        }

        @Override
        public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            // Dims the whole world view, then draws the card, a 19-pixel title band and a 1-pixel
            // rule under it.
            g.fill(0, 0, width, height, 0xB0000000);
            Theme.card(g, px, py, pw, ph);
            g.fill(px + 1, py + 1, px + pw - 1, py + 19, 0xFF0D0F11);
            g.fill(px + 1, py + 19, px + pw - 1, py + 20, 0xFF5A4C26);
            g.drawString(font, L.tr(getTitle().getString().toUpperCase(Locale.ROOT)),
                    px + 8, py + 6, 0xFFF0D68A, false);

            // Content is drawn as part of the background, so widgets rendered afterwards appear on
            // top of it.
            renderContent(g, mouseX, mouseY);

            // The status bar uses a warm colour for errors and a green tone for other messages,
            // and is cut to the panel's inner width.
            if (!p.message().isEmpty()) {
                g.fill(px + 1, py + ph - 14, px + pw - 1, py + ph - 1, 0xFF0D0F11);
                g.drawString(font, L.tr(Theme.fit(font, p.message(), pw - 16)), px + 8, py + ph - 11,
                        p.messageIsError() ? 0xFFE07A5A : 0xFFA6C98A, false);
            }
        }

        abstract void renderContent(GuiGraphics g, int mouseX, int mouseY);

        /** Ne fige pas le jeu (recherche, gravure et calcul tournent en réel). */
        @Override
        public boolean isPauseScreen() {
            return false;
        }

        /** Demande un rafraîchissement de l'état au serveur toutes les 5 s. */
        @Override
        public void tick() {
            // Checked every client tick. After 5 s with no new payload, it sends a view request
            // for this kind, then resets the arrival time so the next request waits another 5 s
            // instead of firing each tick.
            if (System.currentTimeMillis() - gotAt > 5000) {
                gotAt = System.currentTimeMillis() - (now() - p.serverNow()) + 0L;
                send(p.kind() == 1 ? "calc_view" : "grav_view", "");
                gotAt = System.currentTimeMillis();
            }
        }
    }

    // =========================================================================
    // Calculateur : puce à gauche, pause ; file de la recherche à droite
    // (cliquer une ligne la sélectionne comme cible de la puce)
    // =========================================================================

    static final class Calculator extends Base {
        /**
         * Filled in parallel with rowIds, one entry per drawn row, during each renderContent. This
         * way clicks test exactly the rows drawn in the last frame.
         */
        private final List<int[]> rows = new ArrayList<>(); // x1,y1,x2,y2 de la file cliquable
        private final List<String> rowIds = new ArrayList<>();

        Calculator(MachineViewPayload p) {
            super("Calculateur", p);
        }

        private int leftW() {
            // Example: pw 380 gives 152, capped at 150; pw 300 gives 120.
            return Math.min(150, pw * 2 / 5);   // colonne puce (~40 % du panneau)
        }

        @Override
        protected void init() {
            layoutPanel(380, 230);
            int x = px + 8, w = leftW() - 8, bh = 16;
            // Buttons start below the chip slot and its two caption lines, which begin at py + 26.
            int y = py + 98;
            // Held-item values 1 to 3 are treated as the tier of a chip in hand; any other value
            // disables the insert button.
            boolean heldChip = p.heldItem() >= 1 && p.heldItem() <= 3;
            if (p.chipTier() == 0) { // aucune puce : insérer celle tenue en main
                addRenderableWidget(new FlatButton(x, y, w, bh,
                        heldChip ? L.f("Insérer la puce T%s", p.heldItem()) : "Puce en main requise",
                        FlatButton.Style.PRIMARY, () -> send("calc_insert", ""))
                        .disabled(!heldChip));
            } else {                 // puce posée (utilisable ou grillée) : la retirer
                addRenderableWidget(FlatButton.of(x, y, w, bh,
                        p.burnt() ? "Retirer la puce grillée" : "Retirer la puce",
                        () -> send("calc_remove", "")));
            }
            // Pause de la recherche ciblée (cliquer une ligne la sélectionne).
            int rx = px + leftW() + 8, rw = (px + pw - 8) - rx;
            // Sending calc_target with no target is the pause action; it is disabled while nothing
            // is targeted.
            addRenderableWidget(FlatButton.of(rx, contentBottom() - bh, rw, bh,
                    "Mettre en pause", () -> send("calc_target", ""))
                    .disabled(p.target().isEmpty()));
        }

        /** Temps restant affiché : la puce ne s'use que pendant une recherche en cours. */
        private long remaining() {
            // The chip only counts down while it is usable and its target is among the listed
            // researches; otherwise the server's figure is shown frozen. Example: 600,000 ms
            // reported, 2,000 ms ago, with the chip working, gives 598,000.
            boolean working = p.chipTier() > 0 && !p.burnt()
                    && p.targets().stream().anyMatch(t -> t.id().equals(p.target()));
            return Math.max(0, p.chipRemaining() - (working ? now() - p.serverNow() : 0));
        }

        @Override
        void renderContent(GuiGraphics g, int mouseX, int mouseY) {
            int x = px + 8, w = leftW() - 8;
            int y = py + 26;

            // Puce centrée
            int slot = 36, sx = x + (w - slot) / 2;
            // A 36-pixel slot with a 1-pixel border; the item is drawn at double scale (32 px) and
            // offset by 2 to centre it.
            g.fill(sx, y, sx + slot, y + slot, 0xFF5A4C26);
            g.fill(sx + 1, y + 1, sx + slot - 1, y + slot - 1, 0xFF0D0F11);
            if (p.chipTier() > 0) {
                ItemStack st = new ItemStack(p.burnt() ? ModRegistry.PUCE_GRILLEE.get()
                        : ModRegistry.chip(p.chipTier()));
                g.pose().pushPose();
                g.pose().translate(sx + 2, y + 2, 0);
                g.pose().scale(2f, 2f, 1f);
                g.renderItem(st, 0, 0);
                g.pose().popPose();
            }
            y += slot + 4;

            if (p.chipTier() == 0) {
                center(g, "Aucune puce", x, y, w, 0xFFE0A46A);
                center(g, "+15 / +30 / +50 %", x, y + 11, w, 0xFF8F8A74);
            } else if (p.burnt()) {
                center(g, "Puce grillée", x, y, w, 0xFFE07A5A);
                center(g, "Recyclez-la au Graveur", x, y + 11, w, 0xFF8F8A74);
            } else {
                // Full lifetime in ms, so the bar shows the remaining share of a fresh chip's
                // life.
                long life = ChipItem.lifetimeMinutes(p.chipTier()) * 60_000L;
                long rem = remaining();          // ne décroît que pendant que la puce calcule
                center(g, L.f("Puce T%s · +%s %%", p.chipTier(), ResearchService.chipBonus(p.chipTier())),
                        x, y, w, 0xFFF0D68A);
                Theme.bar(g, x, y + 11, w, 5, (double) rem / life, 0xFF7FD0E0);
                center(g, L.f("Vie %s", Theme.duration(rem)), x, y + 18, w, 0xFF8F8A74);
            }

            int infoY = py + 120;
            // At 10 px per line, the note gets as many lines as fit above the content bottom, and
            // none if there is no room.
            int lines = (contentBottom() - infoY) / 10;
            if (lines > 0)
                Theme.wrap(g, font, "La puce ne s'use que pendant qu'elle calcule pour une recherche en cours. " +
                        "Bonus cumulés plafonnés à +125 %.", x, infoY, w, 0xFF8F8A74, lines);

            // ---- File de la recherche à droite ----
            int rx = px + leftW() + 8, rw = (px + pw - 8) - rx;
            g.fill(rx - 5, py + 24, rx - 4, contentBottom(), 0xFF2E3330);
            int ry = py + 26;
            Theme.title(g, font, "Recherche accélérée", rx, ry);
            ry += 13;

            // Both lists are cleared before the rows are redrawn, so a click cannot hit a row left
            // from an earlier frame or snapshot.
            rows.clear();
            rowIds.clear();
            if (p.targets().isEmpty()) {
                Theme.wrap(g, font, "Aucune recherche en cours. Lancez-en une dans l'onglet Recherche (touche N).",
                        rx, ry, rw, 0xFF8F8A74, 0);
                return;
            }
            int rh = 30;
            for (MachineViewPayload.CalcTarget t : p.targets()) {
                // Stops before a row would enter the 20 px kept above the content bottom for the
                // pause button.
                if (ry + rh > contentBottom() - 20) break;   // plus de place pour une ligne
                boolean sel = t.id().equals(p.target());
                boolean hover = Theme.in(mouseX, mouseY, rx - 2, ry - 2, rw + 4, rh - 2);
                // The outer rectangle is the border colour (gold when selected, lighter on hover);
                // the inner fill leaves a 1-pixel frame.
                g.fill(rx - 2, ry - 2, rx + rw + 2, ry + rh - 4, sel ? 0xFFC9A64A : (hover ? 0xFF8A7234 : 0xFF4A4128));
                g.fill(rx - 1, ry - 1, rx + rw + 1, ry + rh - 5, sel ? 0xFF2C2A20 : 0xFF1F2326);
                String pct = t.progressPct() + " %";
                // The name is cut to leave room for the right-aligned percentage plus a 6-pixel
                // gap.
                g.drawString(font, L.tr(Theme.fit(font, t.name(), rw - font.width(L.tr(pct)) - 6)), rx + 2, ry + 1, 0xFFE8E2CC, false);
                g.drawString(font, L.tr(pct), rx + rw - font.width(L.tr(pct)), ry + 1, 0xFFF0D68A, false);
                String sub = L.f("Reste %s%s", t.remaining(), t.bonusPct() > 0 ? " · +" + t.bonusPct() + " %" : "");
                g.drawString(font, L.tr(Theme.fit(font, sub, rw - 2)), rx + 2, ry + 12, t.bonusPct() > 0 ? 0xFF7FD0E0 : 0xFF8F8A74, false);
                // The click box is the row's outer rectangle as drawn.
                rows.add(new int[]{rx - 2, ry - 2, rx + rw + 2, ry + rh - 4});
                rowIds.add(t.id());
                ry += rh;
            }
        }

        private void center(GuiGraphics g, String s, int x, int y, int w, int c) {
            // The string is fitted to the column before its width is measured, so centring uses
            // the width actually drawn.
            String t = Theme.fit(font, s, w);
            g.drawString(font, L.tr(t), x + (w - font.width(L.tr(t))) / 2, y, c, false);
        }

        /** Cliquer une ligne de la file de la recherche la sélectionne comme cible de la puce. */
        @Override
        public boolean mouseClicked(double mx, double my, int button) {
            // Buttons get the click first, so a press on the pause button never also selects a
            // row.
            if (super.mouseClicked(mx, my, button)) return true;
            for (int i = 0; i < rows.size(); i++) {
                int[] r = rows.get(i);
                // Bounds are half-open, so a point on a shared edge belongs to only one row.
                if (mx >= r[0] && mx < r[2] && my >= r[1] && my < r[3]) {
                    send("calc_target", rowIds.get(i));
                    return true;
                }
            }
            return false;
        }
    }

    // =========================================================================
    // Graveur : 3 cartes de puce côte à côte
    // =========================================================================

    static final class Engraver extends Base {
        Engraver(MachineViewPayload p) {
            super("Graveur de puces", p);
        }

        private int cardW() {
            // Three cards share the inner width less two 4-pixel gaps; pw 420 gives (420 - 24) / 3
            // = 132.
            return (pw - 16 - 8) / 3;
        }

        @Override
        protected void init() {
            layoutPanel(420, 240);
            int bh = 16, x = px + 8;
            boolean busy = p.jobTier() > 0;
            if (busy) {
                // Ready is judged on the interpolated clock, but the button only changes state
                // when init runs again.
                boolean done = now() >= p.jobEnd();
                addRenderableWidget(new FlatButton(px + pw - 8 - 110, py + 26, 110, bh,
                        done ? "Récupérer" : "En cours…", FlatButton.Style.PRIMARY,
                        () -> send("grav_collect", "")).disabled(!done));
            }
            int cw = cardW();
            // Only the first three recipes get a card and a button; any beyond that are ignored.
            for (int i = 0; i < p.recipes().size() && i < 3; i++) {
                MachineViewPayload.RecipeView r = p.recipes().get(i);
                // True when every ingredient is met; a recipe with no ingredients counts as
                // enough.
                boolean enough = r.ingredients().stream().allMatch(ing -> ing.have() >= ing.need());
                // Each button is inset 4 px within its card and sits 22 px above the bottom, over
                // the recycle row.
                addRenderableWidget(new FlatButton(x + i * (cw + 4) + 4, contentBottom() - 22 - bh, cw - 8, bh,
                        "Graver", FlatButton.Style.PRIMARY, () -> send("grav_start", String.valueOf(r.tier())))
                        .disabled(busy || !r.unlocked() || !enough));
            }
            // The full-width recycle button fills the lowest 16 px of the content area.
            addRenderableWidget(FlatButton.of(x, contentBottom() - bh, pw - 16, bh,
                    p.burntInInventory() > 0
                            ? L.f("Recycler %s puce(s) grillée(s)", p.burntInInventory())
                            : "Aucune puce grillée à recycler",
                    () -> send("grav_recycle", ""))
                    .disabled(p.burntInInventory() == 0));
        }

        @Override
        void renderContent(GuiGraphics g, int mouseX, int mouseY) {
            int x = px + 8, w = pw - 16;
            int y = py + 26;

            if (p.jobTier() > 0) { // bandeau de gravure en cours
                // The total is at least 1 ms, so the progress ratio never divides by zero.
                long total = Math.max(1, p.jobEnd() - p.jobStart());
                long left = p.jobEnd() - now();
                g.renderItem(new ItemStack(ModRegistry.chip(p.jobTier())), x, y);
                int tx = x + 20, tw = w - 20 - 118;
                g.drawString(font, L.tr(Theme.fit(font, L.f("Gravure : puce T%s", p.jobTier()), tw)), tx, y, 0xFFE8E2CC, false);
                Theme.bar(g, tx, y + 10, tw, 5, 1.0 - (double) left / total, 0xFFC9A64A);
                // Once the job is done, the menu rebuilds its buttons so Récupérer unlocks. This
                // happens only within 100 ms of the last payload or refresh request, so it runs
                // for a few frames instead of every frame.
                if (left <= 0 && System.currentTimeMillis() - gotAt < 100) rebuildWidgets(); // prêt : débloque « Récupérer »
            } else {
                g.drawString(font, L.tr(Theme.fit(font, "Graveur libre. Les ingrédients sont pris dans votre inventaire.", w)), x, y + 4, 0xFFA9A48C, false);
            }

            // 3 cartes de puce
            int cw = cardW(), cy = py + 48, chh = (contentBottom() - 20) - cy;
            for (int i = 0; i < p.recipes().size() && i < 3; i++) {
                MachineViewPayload.RecipeView r = p.recipes().get(i);
                int cx = x + i * (cw + 4);
                Theme.card(g, cx, cy, cw, chh);
                g.renderItem(new ItemStack(ModRegistry.chip(r.tier())), cx + 4, cy + 4);
                g.drawString(font, L.f("Puce T%s", r.tier()), cx + 23, cy + 4, r.unlocked() ? 0xFFF0D68A : 0xFF8F8A74, false);
                g.drawString(font, L.tr(Theme.fit(font, r.duration(), cw - 27)), cx + 23, cy + 13, 0xFF8F8A74, false);

                int iy = cy + 25;
                // The Graver button's top (content bottom - 22 - 16) minus a 2-pixel gap.
                int limit = (contentBottom() - 22) - 16 - 2; // borne des ingrédients, avant le bouton
                if (r.unlocked()) {
                    for (MachineViewPayload.Ingredient ing : r.ingredients()) {
                        if (iy + 10 > limit) break; // on ne déborde pas sur le bouton « Graver »
                        String n = ing.have() + "/" + ing.need();
                        int c = ing.have() >= ing.need() ? 0xFFA6C98A : 0xFFE07A5A;
                        g.drawString(font, L.tr(n), cx + cw - 4 - font.width(L.tr(n)), iy, c, false);
                        g.drawString(font, L.tr(Theme.fit(font, ing.label(), cw - 12 - font.width(L.tr(n)))), cx + 4, iy, 0xFFE8E2CC, false);
                        iy += 10;
                    }
                } else {
                    // The lock reason is wrapped into as many 10-pixel lines as fit above the
                    // button, and always at least one.
                    Theme.wrap(g, font, r.lockReason(), cx + 4, iy, cw - 8, 0xFFE0A46A, Math.max(1, (limit - iy) / 10));
                }
            }
        }
    }
}
