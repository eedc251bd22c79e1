// Stand-in for JourneyMap API (not served): the client events a plugin subscribes to.
package journeymap.api.v2.common.event;

import journeymap.api.v2.client.event.EntityRadarUpdateEvent;
import journeymap.api.v2.client.event.FullscreenMapEvent;
import journeymap.api.v2.client.event.PopupMenuEvent;
import journeymap.api.v2.common.event.impl.Event;

public final class ClientEventRegistry {
    private ClientEventRegistry() {}

    public static final Event<FullscreenMapEvent.MouseMoveEvent> FULLSCREEN_MAP_MOVE_EVENT = new Event<>();
    public static final Event<FullscreenMapEvent.ClickEvent> FULLSCREEN_MAP_CLICK_EVENT = new Event<>();
    public static final Event<FullscreenMapEvent.MouseDraggedEvent> FULLSCREEN_MAP_DRAG_EVENT = new Event<>();
    public static final Event<PopupMenuEvent.FullscreenPopupMenuEvent> FULLSCREEN_POPUP_MENU_EVENT = new Event<>();
    public static final Event<EntityRadarUpdateEvent> ENTITY_RADAR_UPDATE_EVENT = new Event<>();
}
