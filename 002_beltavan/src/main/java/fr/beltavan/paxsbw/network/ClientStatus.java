package fr.beltavan.paxsbw.network;

/**
 * Client-side cache of the last build status received from the server.
 */
public final class ClientStatus {

    private static volatile StatusPayload last;
    private static volatile long receivedAtMillis;

    public static void accept(StatusPayload p) {
        last = p;
        receivedAtMillis = System.currentTimeMillis();
    }

    /** The active status for the given container, or null. */
    public static StatusPayload forContainer(int containerId) {
        StatusPayload p = last;
        // An inactive status, or one for another container, yields null, so a status left over
        // from an earlier menu is not shown.
        return (p != null && p.active() && p.containerId() == containerId) ? p : null;
    }

    /**
     * Display-time only: the status sync carries a snapshot, so the client
     * counts down locally between two syncs for a smooth bar. A fresh sync
     * always corrects the drift.
     */
    public static long remainingTicksNow(StatusPayload p) {
        // Integer division: 149 ms elapsed counts as 2 ticks.
        long elapsedTicks = (System.currentTimeMillis() - receivedAtMillis) / 50L;
        // Clamped so the countdown stops at 0 instead of going negative before the next sync.
        return Math.max(0L, p.remainingTicks() - elapsedTicks);
    }

    private ClientStatus() {}
}
