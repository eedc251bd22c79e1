// Stand-in for Superb Warfare (not served): entities a client sees beyond its view distance, per dimension.
package com.atsuishio.superbwarfare.network.message.receive;

import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public class BeyondVisualEntitySyncMessage {
    private final ResourceLocation dimension;
    private final List<SyncedEntity> list;

    public BeyondVisualEntitySyncMessage(ResourceLocation dimension, List<SyncedEntity> list) {
        this.dimension = dimension;
        this.list = list;
    }

    public ResourceLocation getDimension() { return dimension; }
    public List<SyncedEntity> getList() { return list; }

    /** An entity by id and position, or the news that it was removed. */
    public static class SyncedEntity {
        private final int id;
        private final Vec3 pos;
        private final boolean removed;

        public SyncedEntity(int id, Vec3 pos, boolean removed) {
            this.id = id;
            this.pos = pos;
            this.removed = removed;
        }

        public int getId() { return id; }
        public Vec3 getPos() { return pos; }
        public boolean getRemoved() { return removed; }
    }
}
