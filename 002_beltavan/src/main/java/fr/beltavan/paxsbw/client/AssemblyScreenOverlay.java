/*
 * After a vehicle assembling screen finishes drawing, overlays a status panel for that screen's
 * container, if the client holds a status for its container id. The panel sits at a fixed offset
 * from the GUI's top-left corner. It shows a title with the vehicle name, a progress bar with a
 * percentage, the stage, the remaining time and the owner. Remaining time comes from ClientStatus
 * at draw time, so it updates every frame without a new payload.
 */
package fr.beltavan.paxsbw.client;

import com.atsuishio.superbwarfare.client.screens.VehicleAssemblingScreen;

import fr.beltavan.paxsbw.assembly.AssemblyService;
import fr.beltavan.paxsbw.network.ClientStatus;
import fr.beltavan.paxsbw.network.StatusPayload;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

@EventBusSubscriber(modid = "paxsbw", value = Dist.CLIENT)
public final class AssemblyScreenOverlay {

    private static final int X = 118;
    private static final int Y = 4;
    private static final int W = 232;
    private static final int H = 46;

    @SubscribeEvent
    public static void onRender(ScreenEvent.Render.Post event) {
        // Only the vehicle assembling screen gets the panel; every other screen is left untouched.
        if (!(event.getScreen() instanceof VehicleAssemblingScreen screen)) {
            return;
        }
        StatusPayload s = ClientStatus.forContainer(screen.getMenu().containerId);
        // A null status means nothing is known for this container, so nothing is drawn.
        if (s == null) {
            return;
        }
        GuiGraphics g = event.getGuiGraphics();
        Font font = screen.getMinecraft().font;
        int x = screen.getGuiLeft() + X;
        int y = screen.getGuiTop() + Y;

        g.pose().pushPose();
        // Depth 400 draws the fills and text in front of what the screen already drew. The
        // matching popPose at the end undoes this.
        g.pose().translate(0, 0, 400);
        // The border fill is one pixel larger on every side, so after the inner fill only a
        // one-pixel frame stays visible.
        g.fill(x - 1, y - 1, x + W + 1, y + H + 1, 0xFFE0A21B);
        g.fill(x, y, x + W, y + H, 0xF0161B22);

        g.drawString(font, Component.translatable("paxsbw.overlay.title")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)
                .append(s.vehicle().copy().withStyle(ChatFormatting.WHITE)), x + 5, y + 4, 0xFFFFFF, false);

        int bx = x + 5;
        int by = y + 16;
        // The bar is 232 - 54 = 178 pixels wide, which leaves room for the percentage drawn 5
        // pixels to its right.
        int bw = W - 54;
        int bh = 8;
        g.fill(bx, by, bx + bw, by + bh, 0xFF3A3F47);
        // Progress is capped at 1 so the fill never overruns the bar. For example, progress 0.5
        // fills round(178 * 0.5) = 89 pixels.
        g.fill(bx, by, bx + Math.round(bw * Math.min(1f, s.progress())), by + bh, 0xFF4CC24C);
        boolean fr = net.minecraft.client.Minecraft.getInstance().getLanguageManager()
                .getSelected().startsWith("fr");
        double tenths = Math.floor(s.progress() * 1000f) / 10.0; // arrondi vers le BAS
        // The French format uses a comma and a space before the sign, as in "99,9 %". Other
        // languages get "99.9%". Because of the floor above, 0.9999 shows 99.9 rather than 100.0.
        String pct = fr ? String.format(java.util.Locale.FRANCE, "%.1f %%", tenths)
                : String.format(java.util.Locale.ROOT, "%.1f%%", tenths);
        g.drawString(font, pct, bx + bw + 5, by, 0xFFFFFF, false);

        g.drawString(font, Component.translatable("paxsbw.screen.stage", s.stage())
                .withStyle(ChatFormatting.AQUA), x + 5, y + 27, 0xFFFFFF, false);
        g.drawString(font, Component.translatable("paxsbw.screen.remaining",
                        AssemblyService.formatRemaining(ClientStatus.remainingTicksNow(s)))
                .withStyle(ChatFormatting.YELLOW), x + 5, y + 36, 0xFFFFFF, false);

        String owner = Component.translatable("paxsbw.screen.by", s.owner()).getString();
        // Right-aligns the owner text 5 pixels inside the panel's right edge, on the same row as
        // the remaining time.
        g.drawString(font, owner, x + W - 5 - font.width(owner), y + 36, 0x8A8F98, false);
        g.pose().popPose();
    }

    private AssemblyScreenOverlay() {
    }
}
