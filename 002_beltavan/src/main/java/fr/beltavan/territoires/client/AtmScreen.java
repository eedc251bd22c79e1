/*
 * Shows the player's bank account at an ATM and sends withdraw, deposit and transfer requests to
 * the server as NationActionPayload actions whose argument begins with the machine's position.
 * onView either refreshes an already open screen for the same ATM or opens a new one when the
 * payload asks for it. init lays out the boxes and buttons and keeps the typed amount and
 * recipient across rebuilds. render draws the balance, nation details and suggestion chips, and
 * records each chip's rectangle so mouseClicked can copy its name into the recipient box.
 */
package fr.beltavan.territoires.client;

import fr.beltavan.territoires.client.ui.FlatButton;
import fr.beltavan.territoires.client.ui.Theme;
import fr.beltavan.territoires.network.AtmViewPayload;
import fr.beltavan.territoires.network.NationActionPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/** Écran ATM : le compte du joueur. Retrait, dépôt de billets, virements.
 *  Le destinataire est libre (joueur ou nation) et des suggestions
 *  remplissent le champ d'un clic. */
public class AtmScreen extends Screen {

    /**
     * Latest server snapshot; onView swaps it in place so the open screen shows new balances and
     * messages without being reopened.
     */
    private AtmViewPayload p;
    private int px, py, pw, ph;
    private EditBox amountBox;
    private EditBox toBox;
    /**
     * Typed text survives rebuilds: init copies the old boxes' values here before creating new
     * boxes.
     */
    private String amountText = "100";
    private String toText = "";
    /**
     * Hit boxes {x, y, width, height} of the chips drawn in the last frame, index-aligned with
     * chipNames.
     */
    private final List<int[]> chips = new ArrayList<>();
    private final List<String> chipNames = new ArrayList<>();

    public AtmScreen(AtmViewPayload p) {
        super(Component.literal(L.tr("Distributeur")));
        this.p = p;
    }

    /** Position du distributeur affiché. */
    public long pos() { return p.pos(); }

    public static void onView(AtmViewPayload p) {
        Minecraft mc = Minecraft.getInstance();
        // Only a payload for the same position counts as a refresh; a payload for another ATM with
        // open() false is ignored, so updates never pop a screen up unasked.
        if (mc.screen instanceof AtmScreen s && s.p.pos() == p.pos()) {
            s.p = p;
            s.rebuildWidgets();
        } else if (p.open()) {
            mc.setScreen(new AtmScreen(p));
        }
    }

    /** La position du distributeur précède l'argument de l'action. */
    private void send(String action, String extra) {
        // Example: withdrawing 250 at position 123 sends the argument "123|250".
        PacketDistributor.sendToServer(
                new NationActionPayload(action, p.pos() + "|" + extra, 0));
    }

    /**
     * An empty box makes parseInt throw, so the result is 0; the digits-only filter and the
     * 9-character limit keep any value below Integer.MAX_VALUE.
     */
    private int amount() {
        try { return Integer.parseInt(amountBox.getValue().trim()); }
        catch (NumberFormatException e) { return 0; }
    }

    @Override
    protected void init() {
        // The panel is at most 360 by 250 and shrinks to keep an 8 pixel margin on small windows.
        pw = Math.min(360, width - 16);
        ph = Math.min(250, height - 16);
        px = (width - pw) / 2;
        py = (height - ph) / 2;
        // init runs again on resize and on rebuildWidgets, so the current values are saved before
        // the boxes are replaced.
        if (amountBox != null) amountText = amountBox.getValue();
        if (toBox != null) toText = toBox.getValue();

        int x = px + 10;
        int w = pw - 20;
        int y = py + 86;

        amountBox = new EditBox(font, x + 60, y, 80, 16, Component.literal(L.tr("Montant")));
        amountBox.setMaxLength(9);
        amountBox.setFilter(s -> s.matches("\\d*"));
        amountBox.setValue(amountText);
        addRenderableWidget(amountBox);
        int bx = x + 146;
        // The two action buttons split the width right of the amount box, with a 4 pixel gap
        // between them.
        int bw = (x + w - bx - 4) / 2;
        addRenderableWidget(new FlatButton(bx, y, bw, 16, "Retirer", FlatButton.Style.PRIMARY,
                () -> send("atm_withdraw", String.valueOf(amount()))));
        // The deposit sends an empty argument after the position and is disabled while the player
        // carries no notes.
        addRenderableWidget(FlatButton.of(bx + bw + 4, y, bw, 16, "Déposer billets",
                () -> send("atm_deposit", ""))
                .disabled(p.notesHeld() <= 0));

        y += 20;
        int[] quick = {10, 100, 500, 1000};
        // Four buttons share the width after the 60 pixel label column, minus three 4 pixel gaps.
        int qw = (w - 60 - 12) / 4;
        for (int i = 0; i < quick.length; i++) {
            int q = quick[i];
            // Each quick button sends its fixed amount and ignores the amount box; 1000 is
            // labelled "1 000". The 1e-9 tolerance keeps a balance such as 99.9999999999 from
            // disabling the 100 button.
            addRenderableWidget(FlatButton.of(x + 60 + i * (qw + 4), y, qw, 14,
                            q >= 1000 ? (q/1000) + " 000" : String.valueOf(q),
                            () -> send("atm_withdraw", String.valueOf(q)))
                    .disabled(p.balance() + 1e-9 < q));
        }

        y += 32;
        toBox = new EditBox(font, x + 60, y, w - 60 - 94, 16, Component.literal(L.tr("Destinataire")));
        toBox.setMaxLength(48);
        toBox.setValue(toText);
        toBox.setHint(Component.literal(L.tr("joueur ou nation")));
        addRenderableWidget(toBox);
        // The transfer argument is amount then recipient, e.g. "123|500|name"; an empty amount box
        // sends 0.
        addRenderableWidget(new FlatButton(x + w - 90, y, 90, 16, "Virer le montant",
                FlatButton.Style.PRIMARY,
                () -> send("atm_transfer", amount() + "|" + toBox.getValue())));
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0xB0000000);
        Theme.card(g, px, py, pw, ph);
        g.fill(px + 1, py + 1, px + pw - 1, py + 19, 0xFF0D0F11);
        g.fill(px + 1, py + 19, px + pw - 1, py + 20, 0xFF5A4C26);
        g.drawString(font, L.tr("DISTRIBUTEUR · VOTRE COMPTE"), px + 8, py + 6, 0xFFF0D68A, false);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        int x = px + 10;
        int w = pw - 20;
        int y = py + 26;

        // Le solde, en grand.
        String bal = L.f("%s pax", Theme.num0(p.balance()));
        // Translating before scaling keeps the 2x balance anchored at (x, y); a negative balance
        // is drawn in red.
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(2f, 2f, 1f);
        g.drawString(font, L.tr(bal), 0, 0,
                p.balance() < 0 ? 0xFFE07A5A : 0xFFF0D68A, false);
        g.pose().popPose();
        String held = L.f("Billets sur vous : %s pax", Theme.num0(p.notesHeld()));
        // Right-aligned by subtracting the translated text width from the panel's right edge.
        g.drawString(font, L.tr(held), x + w - font.width(L.tr(held)), y + 4, 0xFFA9A48C, false);

        y += 22;
        String info;
        if (p.nation().isEmpty()) {
            info = "Sans nation : pas de salaire. Votre compte vous suit partout.";
        } else {
            // The next-pay clause is added only when nextPayIn is positive; "%%" prints a literal
            // percent sign.
            info = L.f("%s · %s · salaire %s pax/h%s · impôt sur le revenu %s %%",
                    p.nation(), p.role(), p.salary(),
                    p.nextPayIn() > 0 ? L.f(" · paie dans %s", Theme.duration(p.nextPayIn())) : "",
                    p.incomeTax());
        }
        // The y returned by Theme.wrap is used as the top of the salary note below.
        y = Theme.wrap(g, font, info, x, y, w, 0xFFE8E2CC, 2);
        if (!p.nation().isEmpty() && p.salary() > 0) {
            Theme.wrap(g, font, "Salaire payé chaque jour si vous avez joué.",
                    x, y + 1, w, 0xFF8F8A74, 1);
        }

        g.drawString(font, L.tr("Montant"), x, py + 90, 0xFFA9A48C, false);
        g.drawString(font, L.tr("Retirer"), x, py + 109, 0xFF8F8A74, false);

        Theme.title(g, font, "Virement", x, py + 128);
        g.drawString(font, L.tr("Vers"), x, py + 142, 0xFFA9A48C, false);
        // Cleared every frame so clicks only match chips that were actually drawn.
        chips.clear();
        chipNames.clear();
        int cx = x + 60;
        int cy = py + 162;
        int maxX = x + w;
        for (String s : p.suggestions()) {
            int cw = font.width(L.tr(s)) + 8;
            // A chip that would cross the right edge starts a new row 13 pixels lower.
            if (cx + cw > maxX) {
                cx = x + 60;
                cy += 13;
            }
            // Drawing stops before the bottom 20 pixels kept for the message bar; later
            // suggestions are neither drawn nor clickable.
            if (cy + 11 > py + ph - 20) break;
            boolean hover = Theme.in(mouseX, mouseY, cx, cy, cw, 11);
            g.fill(cx, cy, cx + cw, cy + 11, hover ? 0xFF3A3220 : 0xFF23272A);
            g.drawString(font, L.tr(s), cx + 4, cy + 2, hover ? 0xFFF0D68A : 0xFFA9A48C, false);
            chips.add(new int[]{cx, cy, cw, 11});
            chipNames.add(s);
            cx += cw + 4;
        }

        if (!p.message().isEmpty()) {
            g.fill(px + 1, py + ph - 14, px + pw - 1, py + ph - 1, 0xFF0D0F11);
            g.drawString(font, L.tr(Theme.fit(font, p.message(), pw - 16)), px + 8, py + ph - 11,
                    p.messageIsError() ? 0xFFE07A5A : 0xFFA6C98A, false);
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Chips are tested before the widgets, so a click on a chip fills the recipient box and
        // goes no further.
        for (int i = 0; i < chips.size(); i++) {
            int[] c = chips.get(i);
            if (Theme.in(mx, my, c[0], c[1], c[2], c[3])) {
                toBox.setValue(chipNames.get(i));
                return true;
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    /**
     * Returning false keeps the game running while the screen is open.
     */
    @Override
    public boolean isPauseScreen() { return false; }
}
