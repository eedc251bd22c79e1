// Stand-in for JourneyMap API (not served): the right-click menu of a map, to which mods add items.
package journeymap.api.v2.client.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import journeymap.api.v2.common.event.impl.ClientEvent;
import net.minecraft.core.BlockPos;

public abstract class PopupMenuEvent extends ClientEvent {
    private final ModPopupMenu popupMenu = new ModPopupMenu();

    protected PopupMenuEvent() { super(true); }

    public ModPopupMenu getPopupMenu() { return popupMenu; }

    public static class FullscreenPopupMenuEvent extends PopupMenuEvent {
    }

    /** The items of the menu: a label and what a click on it does with the block clicked. */
    public static class ModPopupMenu {
        public record Item(String label, Consumer<BlockPos> action) {}

        private final List<Item> items = new ArrayList<>();

        public ModPopupMenu addMenuItem(String label, Consumer<BlockPos> action) {
            items.add(new Item(label, action));
            return this;
        }

        public List<Item> getItems() { return items; }
    }
}
