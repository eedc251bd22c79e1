// Stand-in for Superb Warfare (not served): what the client's radar knows, from the server's sync messages.
package com.atsuishio.superbwarfare.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.atsuishio.superbwarfare.network.message.receive.BeyondVisualEntitySyncMessage;
import com.atsuishio.superbwarfare.network.message.receive.EntityRelationSyncMessage;
import com.atsuishio.superbwarfare.network.message.receive.PlayerInfoSyncMessage;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public final class ClientSyncedEntityHandler {
    private ClientSyncedEntityHandler() {}

    private static List<Integer> friendly = List.of(), hostile = List.of(), neutral = List.of();
    private static final List<ClientSyncedPlayer> PLAYERS = new ArrayList<>();
    private static final Map<Integer, ClientSyncedEntity> ENTRIES = new HashMap<>();

    public static void handle(EntityRelationSyncMessage m) {
        friendly = List.copyOf(m.getFriendlyIds());
        hostile = List.copyOf(m.getHostileIds());
        neutral = List.copyOf(m.getNeutralIds());
    }

    public static void handle(PlayerInfoSyncMessage m) {
        PLAYERS.clear();
        for (PlayerInfoSyncMessage.SyncedPlayerInfo p : m.getList()) {
            PLAYERS.add(new ClientSyncedPlayer(p.getName(), p.getRelation(), p.getOnVehicle(), p.getEntityId()));
        }
    }

    public static void handle(BeyondVisualEntitySyncMessage m, Level level) {
        for (BeyondVisualEntitySyncMessage.SyncedEntity e : m.getList()) {
            if (e.getRemoved()) ENTRIES.remove(e.getId());
            else ENTRIES.put(e.getId(), new ClientSyncedEntity(e.getId(),
                    e.getPos().y - level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
                            (int) Math.floor(e.getPos().x), (int) Math.floor(e.getPos().z))));
        }
    }

    public static List<Entity> getSyncedFriendlyEntities(Level level) { return resolve(level, friendly); }
    public static List<Entity> getSyncedHostileEntities(Level level) { return resolve(level, hostile); }
    public static List<Entity> getSyncedNeutralEntities(Level level) { return resolve(level, neutral); }
    public static List<ClientSyncedPlayer> getSyncedPlayerInfo(Level level) { return new ArrayList<>(PLAYERS); }
    public static ClientSyncedEntity getSyncedEntry(Level level, int id) { return ENTRIES.get(id); }

    private static List<Entity> resolve(Level level, List<Integer> ids) {
        List<Entity> out = new ArrayList<>();
        for (int id : ids) {
            Entity e = level.getEntity(id);
            if (e != null) out.add(e);
        }
        return out;
    }

    public static class ClientSyncedPlayer {
        private final String name, relation;
        private final boolean onVehicle;
        private final int entityId;

        public ClientSyncedPlayer(String name, String relation, boolean onVehicle, int entityId) {
            this.name = name;
            this.relation = relation;
            this.onVehicle = onVehicle;
            this.entityId = entityId;
        }

        public String getName() { return name; }
        public String getRelation() { return relation; }
        public boolean getOnVehicle() { return onVehicle; }
        public int getEntityId() { return entityId; }
    }

    public static class ClientSyncedEntity {
        private final int id;
        private final double heightAboveGround;

        public ClientSyncedEntity(int id, double heightAboveGround) {
            this.id = id;
            this.heightAboveGround = heightAboveGround;
        }

        public int getId() { return id; }
        public double getHeightAboveGround() { return heightAboveGround; }
    }
}
