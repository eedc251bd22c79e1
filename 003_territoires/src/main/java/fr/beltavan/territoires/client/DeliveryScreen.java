/*
 * Lists a customer's pending orders for one terminal and lets the user deliver them one at a time.
 * Each server view replaces the payload and rebuilds the widgets. `init` clamps the scroll offset
 * and creates a "Livrer" button only for the rows on screen. `renderBackground` draws the same
 * rows with their three text lines, and `render` adds the message or note at the bottom. Deliver
 * and refresh requests go out as `NationActionPayload` with the terminal position.
 */
package fr.beltavan.territoires.client;

import fr.beltavan.territoires.client.ui.FlatButton;
import fr.beltavan.territoires.client.ui.Theme;
import fr.beltavan.territoires.network.DeliveryViewPayload;
import fr.beltavan.territoires.network.NationActionPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Bon de livraison : la liste des commandes à livrer au client, avec un
 * bouton « Livrer » par ligne, actif seulement quand la commande est prête.
 */
public class DeliveryScreen extends Screen {
    private DeliveryViewPayload p;
    private int px, py, pw, ph, scroll;
    private static final int ROW = 36;

    public DeliveryScreen(DeliveryViewPayload p) {
        super(Component.literal("Livraison"));
        this.p = p;
    }

    public static void onView(DeliveryViewPayload p) {
        Minecraft mc = Minecraft.getInstance();
        // Same terminal: swap data and rebuild, keeping the scroll offset. Otherwise a screen
        // opens only if `open()` is set.
        if (mc.screen instanceof DeliveryScreen s && s.p.pos() == p.pos()) {
            s.p = p;
            s.rebuildWidgets();
        } else if (p.open()) mc.setScreen(new DeliveryScreen(p));
    }

    private void send(String action, String id) {
        PacketDistributor.sendToServer(new NationActionPayload(action,
                p.pos() + (id.isEmpty() ? "" : "|" + id), 0));
    }

    private int listTop() {
        return py + 26;
    }

    private int visible() {
        // Rows that fit between the list top and 34 px above the bottom, at least one. For ph=280:
        // (280-34-26)/36 = 6.
        return Math.max(1, (py + ph - 34 - listTop()) / ROW);
    }

    @Override
    protected void init() {
        pw = Math.min(440, width - 16);
        ph = Math.min(280, height - 16);
        px = (width - pw) / 2;
        py = (height - ph) / 2;
        // The offset is clamped to 0..rows-visible here, which also bounds the unclamped change
        // made by `mouseScrolled`.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, p.rows().size() - visible())));
        int bw = 58;
        for (int i = 0; i < visible() && scroll + i < p.rows().size(); i++) {
            DeliveryViewPayload.Row r = p.rows().get(scroll + i);
            // Each lambda captures its own row, so the button sends that row's id. It is disabled
            // until the row is ready.
            addRenderableWidget(new FlatButton(px + pw - 10 - bw, listTop() + i * ROW + 9, bw, 16,
                    "Livrer", FlatButton.Style.PRIMARY, () -> send("deliv_do", r.id())).disabled(!r.ok()));
        }
        addRenderableWidget(FlatButton.of(px + pw - 40, py + 4, 16, 14, "↻", () -> send("deliv_view", "")));
        addRenderableWidget(FlatButton.of(px + pw - 22, py + 4, 16, 14, "×", this::onClose));
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick);
        Theme.card(g, px, py, pw, ph);
        g.drawString(font, Theme.fit(font, p.title(), pw - 60), px + 8, py + 8, 0xFFF0D68A, false);
        if (p.rows().isEmpty())
            Theme.wrap(g, font, "Plus aucune commande à livrer à ce client.",
                    px + 10, listTop() + 6, pw - 20, 0xFF8F8A74, 2);
        int w = pw - 20, room = w - 70;
        for (int i = 0; i < visible() && scroll + i < p.rows().size(); i++) {
            DeliveryViewPayload.Row r = p.rows().get(scroll + i);
            int x = px + 10, y = listTop() + i * ROW;
            g.fill(x, y, x + w, y + ROW - 2, 0xFF1A1D20);
            g.drawString(font, Theme.fit(font, r.label(), room), x + 5, y + 3, 0xFFE8E2CC, false);
            g.drawString(font, Theme.fit(font, r.detail(), room), x + 5, y + 13, 0xFFA9A48C, false);
            g.drawString(font, Theme.fit(font, r.info(), room), x + 5, y + 23,
                    r.ok() ? 0xFFA6C98A : 0xFFE0A46A, false);
        }
        // The range counter appears only when rows overflow, for example "3–8 / 10".
        if (p.rows().size() > visible())
            g.drawString(font, (scroll + 1) + "–"
                            + Math.min(p.rows().size(), scroll + visible()) + " / " + p.rows().size(),
                    px + 10, py + ph - 42, 0xFF8F8A74, false);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // A server message replaces the note and is coloured as error or success. The note uses a
        // neutral colour.
        String msg = !p.message().isEmpty() ? p.message() : p.note();
        int c = !p.message().isEmpty() ? (p.messageIsError() ? 0xFFE07A5A : 0xFFA6C98A) : 0xFFA9A48C;
        Theme.wrap(g, font, msg, px + 8, py + ph - 28, pw - 16, c, 3);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // One row per wheel event whatever its size. The rebuild re-runs `init`, which clamps the
        // offset and recreates the buttons for the new rows.
        scroll -= (int) Math.signum(sy);
        rebuildWidgets();
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
