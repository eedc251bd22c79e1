// Stand-in for Superb Warfare (not served): the entities the server syncs to clients beyond their view distance.
package com.atsuishio.superbwarfare.tools;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.entity.Entity;

public final class ServerSyncedEntityHandler {
    private ServerSyncedEntityHandler() {}

    private static final Set<Integer> SYNCED = ConcurrentHashMap.newKeySet();

    public static void register(Entity entity) { SYNCED.add(entity.getId()); }

}
