// Stand-in for JourneyMap API (not served): a client event that a subscriber may cancel.
package journeymap.api.v2.common.event.impl;

public abstract class ClientEvent {
    private final boolean cancellable;
    private boolean cancelled;

    protected ClientEvent(boolean cancellable) { this.cancellable = cancellable; }

    public boolean isCancellable() { return cancellable; }
    public boolean isCancelled() { return cancelled; }
    public void cancel() { if (cancellable) cancelled = true; }
}
