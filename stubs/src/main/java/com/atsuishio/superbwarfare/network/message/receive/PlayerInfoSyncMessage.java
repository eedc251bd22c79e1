// Stand-in for Superb Warfare (not served): the radar's list of players sent to a client, per dimension.
package com.atsuishio.superbwarfare.network.message.receive;

import java.util.List;
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public class PlayerInfoSyncMessage {
    private final ResourceLocation dimension;
    private final List<SyncedPlayerInfo> list;

    public PlayerInfoSyncMessage(ResourceLocation dimension, List<SyncedPlayerInfo> list) {
        this.dimension = dimension;
        this.list = list;
    }

    public ResourceLocation getDimension() { return dimension; }
    public List<SyncedPlayerInfo> getList() { return list; }

    /** A player seen by a radar: where, on a vehicle or not, and how the radar's owner sees them. */
    public static class SyncedPlayerInfo {
        private final UUID uuid;
        private final Vec3 pos;
        private final String name, relation;
        private final boolean onVehicle, isDriver;
        private final int entityId;

        public SyncedPlayerInfo(UUID uuid, Vec3 pos, String name, boolean onVehicle, boolean isDriver, String relation,
                                int entityId) {
            this.uuid = uuid;
            this.pos = pos;
            this.name = name;
            this.onVehicle = onVehicle;
            this.isDriver = isDriver;
            this.relation = relation;
            this.entityId = entityId;
        }

        public UUID getUuid() { return uuid; }
        public Vec3 getPos() { return pos; }
        public String getName() { return name; }
        public boolean getOnVehicle() { return onVehicle; }
        public boolean isDriver() { return isDriver; }
        public String getRelation() { return relation; }
        public int getEntityId() { return entityId; }
    }
}
