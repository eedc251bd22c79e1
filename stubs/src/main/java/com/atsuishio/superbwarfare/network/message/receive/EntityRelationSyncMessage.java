// Stand-in for Superb Warfare (not served): the ids of friendly, hostile and neutral entities a client's radar shows.
package com.atsuishio.superbwarfare.network.message.receive;

import java.util.List;
import net.minecraft.resources.ResourceLocation;

public class EntityRelationSyncMessage {
    private final ResourceLocation dimension;
    private final List<Integer> friendlyIds;
    private final List<Integer> hostileIds;
    private final List<Integer> neutralIds;

    public EntityRelationSyncMessage(ResourceLocation dimension, List<Integer> friendlyIds, List<Integer> hostileIds,
                                     List<Integer> neutralIds) {
        this.dimension = dimension;
        this.friendlyIds = friendlyIds;
        this.hostileIds = hostileIds;
        this.neutralIds = neutralIds;
    }

    public ResourceLocation getDimension() { return dimension; }
    public List<Integer> getFriendlyIds() { return friendlyIds; }
    public List<Integer> getHostileIds() { return hostileIds; }
    public List<Integer> getNeutralIds() { return neutralIds; }
}
