/*
 * Rewrites the return value of RadarScanner.scan, but only while SbwFumoScanMixin has set
 * Radars.fumoScan. Hostile ids, neutral ids and player infos are each narrowed to entities that
 * resolve in the level and pass Radars.aerien. In vehicle search mode, shooters from
 * Radars.tireurs inside the sweep cone are then moved to hostile. A new ScanResult with the
 * original dimension is returned; the native result's own lists are not modified.
 */
package fr.beltavan.territoires.mixin;

import com.atsuishio.superbwarfare.network.message.receive.PlayerInfoSyncMessage;
import com.atsuishio.superbwarfare.tools.RadarScanner;
import com.atsuishio.superbwarfare.tools.SeekTool;
import com.atsuishio.superbwarfare.tools.ServerSyncedEntityHandler;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;

import fr.beltavan.territoires.event.Radars;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** FuMO25 aerial filtering: only while the flag set by {@link SbwFumoScanMixin} is on, the result
 *  of the native scan is rebuilt to keep aerial entities only. */
@Mixin(targets = "com.atsuishio.superbwarfare.tools.RadarScanner", remap = false)
public abstract class SbwRadarFilterMixin {

    @ModifyReturnValue(method = "scan", at = @At("RETURN"), require = 0)
    private RadarScanner.ScanResult paxterritoires$airOnly(RadarScanner.ScanResult r,
                                        @Local(argsOnly = true) ServerLevel level,
                                        @Local(argsOnly = true) RadarScanner.RadarConfig cfg) {
        // Outside the flagged window, or on a null result, the native result passes through
        // unchanged.
        if (!Radars.fumoScan || r == null) return r;

        List<Integer> hostile = new ArrayList<>();
        List<Integer> neutral = new ArrayList<>();
        // Ids whose entity cannot be found in this level are dropped, because aerien returns false
        // for them.
        for (int id : r.getHostileIds()) if (aerien(level, id)) hostile.add(id);
        for (int id : r.getNeutralIds()) if (aerien(level, id)) neutral.add(id);
        java.util.ArrayList<PlayerInfoSyncMessage.SyncedPlayerInfo> players =
                new java.util.ArrayList<>(r.getPlayerInfos());
        // Works on a copy, so removeIf does not touch the original result's player list.
        players.removeIf(p -> !aerien(level, p.getEntityId()));

        // In vehicle search mode, shooters from Radars.tireurs that are neither the owner nor
        // friendly and lie inside the sweep cone are added back as hostile.
        if (cfg.getSearchType() == RadarScanner.SearchType.VEHICLES) {
            // Sweep direction comes from the effective yaw at the current server tick, in radians.
            // A yaw of 0 gives (0, 0, -1) and a yaw of 90 gives (1, 0, 0).
            double a = cfg.effectiveYRot(level.getServer().getTickCount()) * Math.PI / 180.0;
            Vec3 balayage = new Vec3(Mth.sin((float) a), 0, -Mth.cos((float) a));
            for (Entity t : Radars.tireurs(level, cfg.getCenter(), cfg.getRadius())) {
                // Skips the radar owner and targets already hostile, which keeps ids in the
                // hostile list unique.
                if (t.getId() == cfg.getOwner().getId()) continue;
                if (hostile.contains(t.getId())) continue;
                if (SeekTool.IS_FRIENDLY.test(cfg.getOwner(), t)) continue;
                // Horizontal vector from the center to the target; y is zeroed so height plays no
                // part in the cone test.
                Vec3 vers = cfg.getCenter().vectorTo(t.position()).multiply(1, 0, 1);
                // A target straight above or below the center has no horizontal direction and is
                // accepted without the angle test.
                if (vers.lengthSqr() > 1e-6) {
                    double cosTh = Mth.clamp(vers.normalize().dot(balayage), -1, 1);
                    // The clamp keeps acos inside its domain despite rounding. A target is kept
                    // when its angle from the sweep is at most half the sweep angle, for example
                    // within 30 degrees for a 60-degree sweep.
                    if (Math.toDegrees(Math.acos(cosTh)) > cfg.getSweepAngle() / 2.0) continue;
                }
                // Registers the shooter with ServerSyncedEntityHandler, then moves its id from
                // neutral to hostile.
                ServerSyncedEntityHandler.register(t);
                // Integer.valueOf selects remove(Object); remove(int) would delete by index
                // instead.
                neutral.remove(Integer.valueOf(t.getId()));
                hostile.add(t.getId());
            }
        }

        return new RadarScanner.ScanResult(r.getDim(), hostile, neutral, players);
    }

    private static boolean aerien(ServerLevel level, int id) {
        Entity e = level.getEntity(id);
        // A missing entity counts as not aerial.
        return e != null && Radars.aerien(e);
    }
}
