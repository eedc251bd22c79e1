// Stand-in for Superb Warfare (not served): a radar sweep of the entities around a centre, sorted by relation to its owner.
package com.atsuishio.superbwarfare.tools;

import java.util.ArrayList;
import java.util.List;
import com.atsuishio.superbwarfare.entity.projectile.MissileProjectile;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.network.message.receive.PlayerInfoSyncMessage;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class RadarScanner {
    public enum SearchType { ALL, VEHICLES }

    /** The players seen and the ids of the hostile and neutral entities (friendly ones are left out). */
    public ScanResult scan(ServerLevel level, RadarConfig cfg) {
        List<Integer> hostile = new ArrayList<>(), neutral = new ArrayList<>();
        List<PlayerInfoSyncMessage.SyncedPlayerInfo> players = new ArrayList<>();
        Entity owner = cfg.getOwner();
        for (Entity e : SeekTool.getEntitiesWithinRange(BlockPos.containing(cfg.getCenter()), level, cfg.getRadius())) {
            if (e == owner) continue;
            boolean friendly = owner != null && SeekTool.IS_FRIENDLY.test(owner, e);
            if (e instanceof Player p) {
                Entity v = p.getVehicle();
                players.add(new PlayerInfoSyncMessage.SyncedPlayerInfo(p.getUUID(), p.position(), p.getName().getString(),
                        v != null, v != null && v.getControllingPassenger() == p, friendly ? "friendly" : "hostile", p.getId()));
            } else if (!friendly && (cfg.getSearchType() == SearchType.ALL || e instanceof VehicleEntity)) {
                (e instanceof VehicleEntity || e instanceof MissileProjectile ? hostile : neutral).add(e.getId());
            }
        }
        return new ScanResult(level.dimension().location(), hostile, neutral, players);
    }

    /** Who scans, from where, how far, what, and the sweep (angle width, start and turn per tick, in degrees). */
    public static class RadarConfig {
        private final Entity owner;
        private final Vec3 center;
        private final double radius, sweepAngle, startYRot, degreesPerTick;
        private final SearchType searchType;

        public RadarConfig(Entity owner, Vec3 center, double radius, SearchType searchType, double sweepAngle,
                           double startYRot, double degreesPerTick) {
            this.owner = owner;
            this.center = center;
            this.radius = radius;
            this.searchType = searchType;
            this.sweepAngle = sweepAngle;
            this.startYRot = startYRot;
            this.degreesPerTick = degreesPerTick;
        }

        public Entity getOwner() { return owner; }
        public Vec3 getCenter() { return center; }
        public double getRadius() { return radius; }
        public SearchType getSearchType() { return searchType; }
        public double getSweepAngle() { return sweepAngle; }

        /** The direction the sweep points at, at this server tick. */
        public double effectiveYRot(int tickCount) { return (startYRot + degreesPerTick * tickCount) % 360.0; }
    }

    public static class ScanResult {
        private final ResourceLocation dim;
        private final List<Integer> hostileIds, neutralIds;
        private final List<PlayerInfoSyncMessage.SyncedPlayerInfo> playerInfos;

        public ScanResult(ResourceLocation dim, List<Integer> hostileIds, List<Integer> neutralIds,
                          List<PlayerInfoSyncMessage.SyncedPlayerInfo> playerInfos) {
            this.dim = dim;
            this.hostileIds = hostileIds;
            this.neutralIds = neutralIds;
            this.playerInfos = playerInfos;
        }

        public ResourceLocation getDim() { return dim; }
        public List<Integer> getHostileIds() { return hostileIds; }
        public List<Integer> getNeutralIds() { return neutralIds; }
        public List<PlayerInfoSyncMessage.SyncedPlayerInfo> getPlayerInfos() { return playerInfos; }
    }
}
