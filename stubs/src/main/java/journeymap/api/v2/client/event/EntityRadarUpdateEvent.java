// Stand-in for JourneyMap API (not served): an entity about to be shown on JourneyMap's radar.
package journeymap.api.v2.client.event;

import journeymap.api.v2.common.event.impl.ClientEvent;

public class EntityRadarUpdateEvent extends ClientEvent {
    private final WrappedEntity wrappedEntity;

    public EntityRadarUpdateEvent(WrappedEntity wrappedEntity) {
        super(true);
        this.wrappedEntity = wrappedEntity;
    }

    public WrappedEntity getWrappedEntity() { return wrappedEntity; }

    /** JourneyMap's view of a radar entity; a disabled one is not drawn. */
    public static class WrappedEntity {
        private boolean disable;

        public void setDisable(boolean disable) { this.disable = disable; }
    }
}
