package fr.beltavan.paxsbw.network;

import java.util.List;

/** Client-side build sites, as last synced by the server. */
public final class ClientSites {

    private static volatile List<SitesPayload.Site> sites = List.of();
    // Bumps on every update or clear.
    private static volatile int version = 0;
    private static volatile long receivedAtMillis;

    /** Bumps on every update or clear — render caches can key off this. */
    public static int version() { return version; }

    public static void accept(SitesPayload p) {
        // List.copyOf makes an immutable copy, so readers of all() never see later changes to the
        // payload's list.
        sites = List.copyOf(p.sites());
        receivedAtMillis = System.currentTimeMillis();
        version++;
    }

    public static List<SitesPayload.Site> all() { return sites; }

    /**
     * Display-time only: the sync carries a snapshot, so between two syncs the
     * local clock advances the build (at most 200 ticks) for a smooth bar. A
     * fresh sync always corrects the drift.
     */
    public static double progressNow(SitesPayload.Site s) {
        // 50 ms per tick at 20 ticks per second; 3 s since the sync gives 60 ticks, and the cap is
        // 200 ticks (10 s).
        double elapsedTicks = Math.min(200.0, (System.currentTimeMillis() - receivedAtMillis) / 50.0);
        // Math.max guards against a zero duration; the result is clamped to 1.0 so the bar never
        // overshoots.
        return Math.min(1.0, s.progress() + elapsedTicks / Math.max(1L, s.durationTicks()));
    }

    public static void clear() {
        sites = List.of();
        version++;
    }

    private ClientSites() {}
}
