package fr.beltavan.territoires.compat;

import com.atsuishio.superbwarfare.tools.RadarScanner;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.event.Radars;

import net.minecraft.server.level.ServerLevel;

/**
 * Enveloppe les scans radar SBW.
 */
public final class SbwRadarScan {
    private SbwRadarScan() {}

    /**
     * Pendant l'appel à {@code scan(...)}, {@link Radars#fumoScan} reflète l'option
     * {@code RADAR_UR_AIR_ONLY} ; il est remis à {@code false} ensuite.
     */
    public static RadarScanner.ScanResult filtre(
            RadarScanner scanner, ServerLevel level, RadarScanner.RadarConfig cfg,
            Operation<RadarScanner.ScanResult> op) {
        // The finally block clears the flag even if the scan throws, so it never leaks into scans
        // made outside this wrapper.
        Radars.fumoScan = Config.get(Config.RADAR_UR_AIR_ONLY);
        try {
            return op.call(scanner, level, cfg);
        } finally {
            Radars.fumoScan = false;
        }
    }
}
