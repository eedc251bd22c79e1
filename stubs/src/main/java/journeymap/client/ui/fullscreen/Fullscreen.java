// Stand-in for JourneyMap (not served): the fullscreen map, centred on the player, two blocks a GUI pixel. Each overlay
// shown is drawn as its title at the middle of its outline. The mouse over the map posts the move event; a click posts
// the click event (before and after JourneyMap's own part, which has nothing to do here); a right click posts the popup
// menu event, whose items then show as buttons.
package journeymap.client.ui.fullscreen;

import journeymap.api.v2.client.display.PolygonOverlay;
import journeymap.api.v2.client.event.FullscreenMapEvent;
import journeymap.api.v2.client.event.PopupMenuEvent;
import journeymap.api.v2.common.event.ClientEventRegistry;
import journeymap.client.JourneyMapClient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import java.util.List;

public class Fullscreen extends Screen {

    /** Blocks a GUI pixel. */
    public static final int SCALE = 2;

    private final int centreX, centreZ;
    private BlockPos hovered, popupAt;
    private List<PopupMenuEvent.ModPopupMenu.Item> popup = List.of();

    public Fullscreen() {
        super(Component.literal("JourneyMap"));
        BlockPos p = Minecraft.getInstance().player.blockPosition();
        centreX = p.getX();
        centreZ = p.getZ();
    }

    /** The block under a point of the screen. */
    public BlockPos blockAt(double mx, double my) {
        return new BlockPos(centreX + ((int) Math.floor(mx) - width / 2) * SCALE, 64, centreZ + ((int) Math.floor(my) - height / 2) * SCALE);
    }

    /** The point of the screen over a block. */
    public int[] pointAt(int x, int z) { return new int[]{width / 2 + Math.floorDiv(x - centreX, SCALE), height / 2 + Math.floorDiv(z - centreZ, SCALE)}; }

    @Override
    protected void init() {
        int y = 4;
        for (PopupMenuEvent.ModPopupMenu.Item item : popup) {
            BlockPos at = popupAt;
            addRenderableWidget(Button.builder(Component.literal(item.label()), b -> {
                popup = List.of();
                rebuildWidgets();
                item.action().accept(at);
            }).bounds(width - 184, y, 180, 20).build());
            y += 22;
        }
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        if (mx >= 0 && my >= 0 && !blockAt(mx, my).equals(hovered)) {
            hovered = blockAt(mx, my);
            ClientEventRegistry.FULLSCREEN_MAP_MOVE_EVENT.post(new FullscreenMapEvent.MouseMoveEvent(hovered));
        }
        var dim = Minecraft.getInstance().player.level().dimension();
        for (PolygonOverlay o : List.copyOf(JourneyMapClient.SHOWN)) {
            if (o.getDimension() != dim) continue;
            List<BlockPos> pts = o.getOuterArea().getPoints();
            int x = 0, z = 0;
            for (BlockPos b : pts) { x += b.getX(); z += b.getZ(); }
            int[] at = pointAt(x / Math.max(1, pts.size()), z / Math.max(1, pts.size()));
            if (at[0] >= 0 && at[0] < width && at[1] >= 0 && at[1] < height)
                g.drawString(font, o.getTitle() != null ? o.getTitle() : o.getLabel(), at[0], at[1], 0xFFFFFF);
        }
        super.render(g, mx, my, pt);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (super.mouseClicked(mx, my, button)) return true;
        BlockPos at = blockAt(mx, my);
        if (!popup.isEmpty()) { // a click beside the popup menu closes it
            popup = List.of();
            rebuildWidgets();
        }
        if (button == 1) {
            PopupMenuEvent.FullscreenPopupMenuEvent e = new PopupMenuEvent.FullscreenPopupMenuEvent();
            ClientEventRegistry.FULLSCREEN_POPUP_MENU_EVENT.post(e);
            popup = e.isCancelled() ? List.of() : e.getPopupMenu().getItems();
            popupAt = at;
            rebuildWidgets();
            return true;
        }
        FullscreenMapEvent.ClickEvent pre = new FullscreenMapEvent.ClickEvent(FullscreenMapEvent.Stage.PRE, at, button, mx, my);
        ClientEventRegistry.FULLSCREEN_MAP_CLICK_EVENT.post(pre);
        if (!pre.isCancelled())
            ClientEventRegistry.FULLSCREEN_MAP_CLICK_EVENT.post(new FullscreenMapEvent.ClickEvent(FullscreenMapEvent.Stage.POST, at, button, mx, my));
        return true;
    }
}
