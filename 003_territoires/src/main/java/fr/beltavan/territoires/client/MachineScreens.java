/*
 * Client-side screens for two machine blocks, driven entirely by MachineViewPayload frames sent
 * from the server. onView either refreshes the matching open screen in place or, when the frame
 * asks to open, creates a Calculator or an Engraver. Base keeps the latest payload and its local
 * arrival time, so now() can extrapolate the server clock between frames, and update swaps the
 * payload and rebuilds the widgets. Each button sends a NationActionPayload built from the machine
 * position and an optional detail, and the server answers with a new frame; Base.tick asks for a
 * view again when frames stop arriving.
 */
package fr.beltavan.territoires.client;

import fr.beltavan.territoires.client.ui.FlatButton;
import fr.beltavan.territoires.network.MachineViewPayload;
import fr.beltavan.territoires.network.NationActionPayload;
import fr.beltavan.territoires.registry.ChipItem;
import fr.beltavan.territoires.registry.ModRegistry;
import fr.beltavan.territoires.research.ResearchService;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Écrans du Calculateur et du Graveur, ouverts à la demande du serveur
 * (MachineViewPayload). Tous les montants viennent du serveur : rien n'est
 * recalculé ici que pour animer l'affichage entre deux trames.
 */
final class MachineScreens {

    /**
     * Static holder only; never instantiated.
     */
    private MachineScreens() {}

    /** Ouvre ou met à jour l'écran correspondant à la vue reçue. */
    static void onView(MachineViewPayload p) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        // When the current screen already shows this machine (same pos and kind by this
        // comparison), the frame refreshes it even if open is false, keeping buttons and timers
        // current.
        if (mc.screen instanceof Base b && b.p.pos() == p.pos() && b.p.kind() == p.kind()) {
            b.update(p);
            return;
        }
        if (!p.open()) {
            return; // pas de demande d'ouverture : on ignore
        }
        // kind 1 selects the Calculator; every other kind value opens the Engraver.
        mc.setScreen(p.kind() == 1
                ? new Calculator(p) : new Engraver(p));
    }

    /** Base commune : panneau central épuré, rafraîchissement en douceur. */
    abstract static class Base extends Screen {
        /**
         * Latest frame; replaced as a whole by update, never modified here.
         */
        MachineViewPayload p;
        /**
         * Local wall-clock time at which p arrived, paired with p.serverNow() by now().
         */
        long receivedAt = System.currentTimeMillis();
        /**
         * Panel rectangle set by layoutPanel during init; all drawing and hit boxes are offsets
         * from it.
         */
        int px, py, pw, ph;

        Base(String title, MachineViewPayload p) {
            super(Component.literal(title));
            this.p = p;
        }

        void update(MachineViewPayload np) {
            p = np;
            receivedAt = System.currentTimeMillis();
            // rebuildWidgets reruns init, so button labels and disabled states follow the new
            // frame.
            rebuildWidgets();
        }

        /** Horloge serveur, interpolée entre deux trames. */
        long now() {
            // Example: serverNow 100000 received at local time 5000, local time now 5750, gives
            // 100750.
            return p.serverNow() + (System.currentTimeMillis() - receivedAt);
        }

        void send(String action, String detail) {
            // The target is the position alone, or position + "|" + detail when a detail is given;
            // e.g. detail "3" appends "|3". The last argument is always 0.
            PacketDistributor.sendToServer(new NationActionPayload(action,
                    p.pos() + (detail.isEmpty() ? "" : "|" + detail), 0));
        }

        void layoutPanel(int maxW, int maxH) {
            // Each size is capped by its maximum and by the screen minus 16 px, keeping an 8 px
            // margin; e.g. width 300 with maxW 380 gives pw 284 and px 8.
            pw = Math.min(maxW, width - 16);
            ph = Math.min(maxH, height - 16);
            px = (width - pw) / 2;
            py = (height - ph) / 2;
        }

        /** Y du bas utile du panneau, réservé au bandeau de message si présent. */
        int contentBottom() {
            // The message banner covers ph-14 to ph-1, so 18 px are reserved when a message
            // exists, 6 px otherwise.
            return py + ph - (p.message().isEmpty() ? 6 : 18);
        }

        /** Fond + coque commune : en-tête, bandeau de message, puis `renderContent`. */
        @Override
        public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            // Order: dimmed overlay, card, 19 px header strip, 1 px rule, then the upper-case
            // title.
            g.fill(0, 0, width, height, 0xB0000000);
            fr.beltavan.territoires.client.ui.Theme.card(g, px, py, pw, ph);
            g.fill(px + 1, py + 1, px + pw - 1, py + 19, 0xFF0D0F11);
            g.fill(px + 1, py + 19, px + pw - 1, py + 20, 0xFF5A4C26);
            g.drawString(font, getTitle().getString().toUpperCase(java.util.Locale.ROOT), px + 8, py + 6, 0xFFF0D68A, false);
            // Content is drawn before the banner so the banner stays on top of it.
            renderContent(g, mouseX, mouseY);
            if (!p.message().isEmpty()) {
                g.fill(px + 1, py + ph - 14, px + pw - 1, py + ph - 1, 0xFF0D0F11);
                g.drawString(font, fr.beltavan.territoires.client.ui.Theme.fit(font, p.message(),
                        pw - 16), px + 8, py + ph - 11,
                        p.messageIsError() ? 0xFFE07A5A : 0xFFA6C98A, false);
            }
        }

        abstract void renderContent(GuiGraphics g, int mouseX, int mouseY);

        @Override
        public boolean isPauseScreen() {
            // The game keeps running behind this screen, so server frames keep arriving.
            return false;
        }

        /** Sans nouvelle trame depuis 5 s : redemande la vue au serveur. */
        @Override
        public void tick() {
            // Fires once more than 5000 ms have passed since the last frame arrived.
            if (System.currentTimeMillis() - receivedAt > 5000L) {
                receivedAt = System.currentTimeMillis()
                        - (now() - p.serverNow()) + 0L;
                // The view request matches the machine kind and carries no detail.
                send(p.kind() == 1 ? "calc_view" : "grav_view", "");
                // Restarting the window here means one request per five seconds while no reply
                // comes back.
                receivedAt = System.currentTimeMillis();
            }
        }
    }

    // --- CALCULATEUR -------------------------------------------------------------------------

    static final class Calculator extends Base {
        /**
         * Click rectangles {x1, y1, x2, y2} of the research rows drawn in the last frame.
         */
        private final java.util.List<int[]> rows = new java.util.ArrayList<>();
        /**
         * Parallel to rows: index i holds the research id of rectangle i.
         */
        private final java.util.List<String> rowIds = new java.util.ArrayList<>();

        Calculator(MachineViewPayload p) {
            super("Calculateur", p);
        }

        /**
         * Left column is two fifths of the panel, capped at 150; e.g. pw 380 gives 152, capped to
         * 150; pw 300 gives 120.
         */
        private int leftW() { return Math.min(150, pw * 2 / 5); }

        @Override
        protected void init() {
            layoutPanel(380, 230);
            int x = px + 8, w = leftW() - 8, bh = 16;
            int y = py + 98;
            // A held item value of 1 to 3 is read as a chip tier and shown in the insert label.
            boolean heldChip = p.heldItem() >= 1 && p.heldItem() <= 3;
            // chipTier 0 means the slot is empty; the insert button is disabled unless a chip is
            // in hand.
            if (p.chipTier() == 0) {
                addRenderableWidget(new FlatButton(x, y, w, bh,
                        heldChip ? "Insérer la puce T" + p.heldItem() : "Puce en main requise",
                        FlatButton.Style.PRIMARY, () -> send("calc_insert", "")).disabled(!heldChip));
            } else {
                addRenderableWidget(FlatButton.of(x, y, w, bh,
                        p.burnt() ? "Retirer la puce grillée" : "Retirer la puce",
                        () -> send("calc_remove", "")));
            }
            // Pause de la recherche courante : arrête le compte à rebours de vie.
            int rx = px + leftW() + 8, rw = px + pw - 8 - rx;
            // Pausing sends calc_target with no id; disabled when no target is selected.
            addRenderableWidget(FlatButton.of(rx, contentBottom() - bh, rw, bh,
                    "Mettre en pause", () -> send("calc_target", "")).disabled(p.target().isEmpty()));
        }

        /** Vie restante de la puce, interpolée entre les trames. */
        private long remaining() {
            // Le compte à rebours ne descend que si une recherche travaille.
            boolean working = p.chipTier() > 0 && !p.burnt()
                    && p.targets().stream().anyMatch(t -> t.id().equals(p.target()));
            // Elapsed time is subtracted only while working, then clamped at 0; e.g. chipRemaining
            // 60000 and 1500 ms since the frame gives 58500.
            return Math.max(0L, p.chipRemaining() - (working ? now() - p.serverNow() : 0L));
        }

        @Override
        void renderContent(GuiGraphics g, int mouseX, int mouseY) {
            int x = px + 8, w = leftW() - 8;
            int y = py + 26;
            int slot = 36;
            int sx = x + (w - slot) / 2;
            // A 36 px slot with a 1 px border; the item, scaled by 2 from a 2 px offset, fills 32
            // px inside it.
            g.fill(sx, y, sx + slot, y + slot, 0xFF5A4C26);
            g.fill(sx + 1, y + 1, sx + slot - 1, y + slot - 1, 0xFF0D0F11);
            if (p.chipTier() > 0) {
                // A burnt chip shows the burnt-chip item, otherwise the chip of the current tier.
                var st = new net.minecraft.world.item.ItemStack(
                        p.burnt() ? (net.minecraft.world.level.ItemLike) ModRegistry.PUCE_GRILLEE.get()
                                : ModRegistry.chip(p.chipTier()));
                // push/pop confines the translate and scale to this item so later drawing is
                // unaffected.
                g.pose().pushPose();
                g.pose().translate(sx + 2, y + 2, 0);
                g.pose().scale(2, 2, 1);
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
                // Full lifetime in milliseconds from the tier's minutes; rem / life is the bar's
                // fill.
                long life = ChipItem.lifetimeMinutes(p.chipTier()) * 60000L;
                long rem = remaining();
                center(g, "Puce T" + p.chipTier() + " · +" + ResearchService.chipBonus(p.chipTier())
                        + " %", x, y, w, 0xFFF0D68A);
                fr.beltavan.territoires.client.ui.Theme.bar(g, x, y + 11, w, 5,
                        (double) rem / life, 0xFF7FD0E0);
                center(g, "Vie " + fr.beltavan.territoires.client.ui.Theme.duration(rem),
                        x, y + 18, w, 0xFF8F8A74);
            }
            // Encart explicatif léger, sous la puce.
            int infoY = py + 120;
            // Number of 10 px text lines that fit below infoY; with a small panel this is zero or
            // negative and the note is skipped.
            int lines = (contentBottom() - infoY) / 10;
            if (lines > 0) {
                fr.beltavan.territoires.client.ui.Theme.wrap(g, font, "La puce ne s'use que pendant qu'elle calcule pour une recherche en cours. Bonus cumulés plafonnés à +100 %.",
                        x, infoY, w, 0xFF8F8A74, lines);
            }

            // Recherches accélérées de la nation — séparateur vertical léger.
            int rx = px + leftW() + 8;
            int rw = px + pw - 8 - rx;
            // Vertical separator 5 px left of the right column, down to the content bottom.
            g.fill(rx - 5, py + 24, rx - 4, contentBottom(), 0xFF2E3330);
            int ry = py + 26;
            fr.beltavan.territoires.client.ui.Theme.title(g, font, "Recherche accélérée", rx, ry);
            ry += 13;
            // Cleared each frame before rows are re-added, so clicks only hit what is currently
            // visible; with no targets they stay empty.
            rows.clear();
            rowIds.clear();
            if (p.targets().isEmpty()) {
                fr.beltavan.territoires.client.ui.Theme.wrap(g, font,
                        "Aucune recherche en cours. Lancez-en une dans l'onglet Recherche (touche N).",
                        rx, ry, rw, 0xFF8F8A74, 0);
                return;
            }
            int rh = 30;
            // Rows stop 20 px above the content bottom, leaving room for the 16 px pause button.
            int end = contentBottom() - 20;
            for (var t : p.targets()) {
                // Rows that would overflow are not drawn and get no click box.
                if (ry + rh > end) {
                    break;
                }
                boolean sel = t.id().equals(p.target());
                boolean hover = fr.beltavan.territoires.client.ui.Theme.in(mouseX, mouseY, rx - 2, ry - 2, rw + 4, rh - 2);
                // Border colour: selected, then hovered, then default; the inner fill below is
                // inset by 1 px.
                g.fill(rx - 2, ry - 2, rx + rw + 2, ry + rh - 4,
                        sel ? 0xFFC9A64A : hover ? 0xFF8A7234 : 0xFF4A4128);
                g.fill(rx - 1, ry - 1, rx + rw + 1, ry + rh - 5, sel ? 0xFF2C2A20 : 0xFF1F2326);
                String pct = t.progressPct() + " %";
                // The name is trimmed to leave room for the percentage plus 6 px.
                g.drawString(font, fr.beltavan.territoires.client.ui.Theme.fit(font, t.name(),
                        rw - font.width(pct) - 6), rx + 2, ry + 1, 0xFFE8E2CC, false);
                g.drawString(font, pct, rx + rw - font.width(pct), ry + 1, 0xFFF0D68A, false);
                String sub = "Reste " + t.remaining() + (t.bonusPct() > 0 ? " · +" + t.bonusPct() + " %" : "");
                g.drawString(font, fr.beltavan.territoires.client.ui.Theme.fit(font, sub, rw - 2), rx + 2, ry + 12,
                        t.bonusPct() > 0 ? 0xFF7FD0E0 : 0xFF8F8A74, false);
                // Stored rectangle equals the outer border fill, so the click area matches the
                // drawn box.
                rows.add(new int[]{rx - 2, ry - 2, rx + rw + 2, ry + rh - 4});
                rowIds.add(t.id());
                ry += rh;
            }
        }

        private void center(GuiGraphics g, String s, int x, int y, int w, int c) {
            // Text is fitted to w and then centred within it.
            String t = fr.beltavan.territoires.client.ui.Theme.fit(font, s, w);
            g.drawString(font, t, x + (w - font.width(t)) / 2, y, c, false);
        }

        @Override
        public boolean mouseClicked(double mx, double my, int button) {
            // Widgets are tried first, so buttons take precedence over rows.
            if (super.mouseClicked(mx, my, button)) {
                return true;
            }
            for (int i = 0; i < rows.size(); i++) {
                var r = rows.get(i);
                // Half-open test: the right and bottom edges are excluded.
                if (mx >= r[0] && mx < r[2] && my >= r[1] && my < r[3]) {
                    // Selects this research as the target; the server replies with a new frame.
                    send("calc_target", rowIds.get(i));
                    return true;
                }
            }
            return false;
        }
    }

    // --- GRAVEUR -----------------------------------------------------------------------------

    static final class Engraver extends Base {
        Engraver(MachineViewPayload p) {
            super("Graveur de puces", p);
        }

        /**
         * Three cards across pw - 16 with two 4 px gaps; e.g. pw 420 gives 132.
         */
        private int cardW() { return (pw - 16 - 8) / 3; }

        @Override
        protected void init() {
            layoutPanel(420, 240);
            int bh = 16, x = px + 8;
            boolean busy = p.jobTier() > 0;
            if (busy) {
                // Evaluated with the interpolated clock when widgets are built; renderContent
                // rebuilds them later so the label can change.
                boolean done = now() >= p.jobEnd();
                addRenderableWidget(new FlatButton(px + pw - 8 - 110, py + 26, 110, bh,
                        done ? "Récupérer" : "En cours…", FlatButton.Style.PRIMARY,
                        () -> send("grav_collect", "")).disabled(!done));
            }
            int cw = cardW();
            // At most three recipes, one per card.
            for (int i = 0; i < p.recipes().size() && i < 3; i++) {
                var r = p.recipes().get(i);
                // Ready when each ingredient has have >= need; a recipe with no ingredients counts
                // as ready.
                boolean enough = r.ingredients().stream().allMatch(i2 -> i2.have() >= i2.need());
                // The button sits inside card i, inset 4 px, with its bottom 22 px above the
                // content bottom, over the recycle button.
                addRenderableWidget(new FlatButton(x + i * (cw + 4) + 4, contentBottom() - 22 - bh,
                        cw - 8, bh, "Graver", FlatButton.Style.PRIMARY,
                        () -> send("grav_start", String.valueOf(r.tier())))
                        .disabled(busy || !r.unlocked() || !enough));
            }
            // Full-width recycle button on the content bottom, disabled when no burnt chip is
            // carried.
            addRenderableWidget(FlatButton.of(x, contentBottom() - bh, pw - 16, bh,
                    p.burntInInventory() > 0 ? "Recycler " + p.burntInInventory() + " puce(s) grillée(s)"
                            : "Aucune puce grillée à recycler",
                    () -> send("grav_recycle", "")).disabled(p.burntInInventory() == 0));
        }

        @Override
        void renderContent(GuiGraphics g, int mouseX, int mouseY) {
            int x = px + 8, w = pw - 16;
            int y = py + 26;
            // Travail en cours
            if (p.jobTier() > 0) {
                // Total is at least 1, so the ratio below never divides by zero.
                long total = Math.max(1, p.jobEnd() - p.jobStart());
                long left = p.jobEnd() - now();
                g.renderItem(new net.minecraft.world.item.ItemStack(ModRegistry.chip(p.jobTier())), x, y);
                int tx = x + 20, tw = w - 20 - 118;
                g.drawString(font, fr.beltavan.territoires.client.ui.Theme.fit(font,
                        "Gravure : puce T" + p.jobTier(), tw), tx, y, 0xFFE8E2CC, false);
                fr.beltavan.territoires.client.ui.Theme.bar(g, tx, y + 10, tw, 5,
                        1.0 - (double) left / total, 0xFFC9A64A);
                // Once the job time has passed, a frame received less than 100 ms ago triggers a
                // widget rebuild so the collect button can become active.
                if (left <= 0 && System.currentTimeMillis() - receivedAt < 100) {
                    rebuildWidgets();
                }
            } else {
                g.drawString(font, fr.beltavan.territoires.client.ui.Theme.fit(font,
                        "Graveur libre. Les ingrédients sont pris dans votre inventaire.", w),
                        x, y + 4, 0xFFA9A48C, false);
            }
            int cw = cardW();
            // Cards run from py + 48 down to 20 px above the content bottom.
            int cy = py + 48, chh = contentBottom() - 20 - cy;
            for (int i = 0; i < p.recipes().size() && i < 3; i++) {
                var r = p.recipes().get(i);
                int cx = x + i * (cw + 4);
                fr.beltavan.territoires.client.ui.Theme.card(g, cx, cy, cw, chh);
                g.renderItem(new net.minecraft.world.item.ItemStack(ModRegistry.chip(r.tier())), cx + 4, cy + 4);
                g.drawString(font, "Puce T" + r.tier(), cx + 23, cy + 4, r.unlocked() ? 0xFFF0D68A : 0xFF8F8A74, false);
                g.drawString(font, fr.beltavan.territoires.client.ui.Theme.fit(font, r.duration(), cw - 27),
                        cx + 23, cy + 13, 0xFF8F8A74, false);
                // Ingrédients
                int iy = cy + 25;
                // Ingredient lines stop 2 px above the top of the Graver button.
                int limit = contentBottom() - 22 - 16 - 2;
                if (r.unlocked()) {
                    for (var ing : r.ingredients()) {
                        // Ingredients that would not fit are left out.
                        if (iy + 10 > limit) {
                            break;
                        }
                        String n = ing.have() + "/" + ing.need();
                        int c = ing.have() >= ing.need() ? 0xFFA6C98A : 0xFFE07A5A;
                        // The have/need count is right-aligned, green when enough and red
                        // otherwise; the label gets the remaining width.
                        g.drawString(font, n, cx + cw - 4 - font.width(n), iy, c, false);
                        g.drawString(font, fr.beltavan.territoires.client.ui.Theme.fit(font, ing.label(),
                                cw - 12 - font.width(n)), cx + 4, iy, 0xFFE8E2CC, false);
                        iy += 10;
                    }
                } else {
                    fr.beltavan.territoires.client.ui.Theme.wrap(g, font, r.lockReason(),
                            cx + 4, iy, cw - 8, 0xFFE0A46A, Math.max(1, (limit - iy) / 10));
                }
            }
        }
    }
}
