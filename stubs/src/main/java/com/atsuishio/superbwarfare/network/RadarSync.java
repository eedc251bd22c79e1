// Stand-in for Superb Warfare (not served): a radar's scan sent to the client of the player it scans for: the relations
// of the entities seen, the players seen, and where they are (the map beyond sight). The local client's handler takes
// them; what each client receives is printed when it changed.
package com.atsuishio.superbwarfare.network;

import com.atsuishio.superbwarfare.client.ClientSyncedEntityHandler;
import com.atsuishio.superbwarfare.network.message.receive.BeyondVisualEntitySyncMessage;
import com.atsuishio.superbwarfare.network.message.receive.EntityRelationSyncMessage;
import com.atsuishio.superbwarfare.network.message.receive.PlayerInfoSyncMessage;
import com.atsuishio.superbwarfare.tools.RadarScanner;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class RadarSync {
    private RadarSync() {}

    /** What each client last received, by player and kind of message. */
    private static final Map<UUID, Map<String, String>> LAST = new HashMap<>();

    public static void send(ServerLevel level, RadarScanner.ScanResult scan, Entity to) {
        if (scan == null || !(to instanceof ServerPlayer player) || player.level() != level) return;
        EntityRelationSyncMessage relations = new EntityRelationSyncMessage(scan.getDim(), List.of(), scan.getHostileIds(), scan.getNeutralIds());
        PlayerInfoSyncMessage players = new PlayerInfoSyncMessage(scan.getDim(), scan.getPlayerInfos());
        List<BeyondVisualEntitySyncMessage.SyncedEntity> seen = new ArrayList<>();
        List<Integer> ids = new ArrayList<>(scan.getHostileIds());
        ids.addAll(scan.getNeutralIds());
        for (PlayerInfoSyncMessage.SyncedPlayerInfo p : scan.getPlayerInfos()) ids.add(p.getEntityId());
        for (int id : ids) {
            Entity e = level.getEntity(id);
            if (e != null) seen.add(new BeyondVisualEntitySyncMessage.SyncedEntity(id, e.position(), false));
        }
        BeyondVisualEntitySyncMessage beyond = new BeyondVisualEntitySyncMessage(scan.getDim(), seen);

        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && mc.player.getUUID().equals(player.getUUID())) {
            ClientSyncedEntityHandler.handle(relations);
            ClientSyncedEntityHandler.handle(players);
            if (mc.level != null) ClientSyncedEntityHandler.handle(beyond, mc.level);
        }
        List<String> who = new ArrayList<>();
        for (PlayerInfoSyncMessage.SyncedPlayerInfo p : players.getList())
            who.add(p.getName() + " (" + p.getRelation() + (p.getOnVehicle() ? ", on a vehicle" : "") + ")");
        List<String> where = new ArrayList<>();
        for (BeyondVisualEntitySyncMessage.SyncedEntity e : beyond.getList())
            where.add(name(level, e.getId()) + " " + (int) Math.floor(e.getPos().x) + " " + (int) Math.floor(e.getPos().y) + " " + (int) Math.floor(e.getPos().z));
        print(player, "relations", "hostile: " + names(level, relations.getHostileIds()) + " · neutral: " + names(level, relations.getNeutralIds()));
        print(player, "players", "players: " + (who.isEmpty() ? "none" : String.join(", ", who)));
        print(player, "beyond", "beyond sight: " + (where.isEmpty() ? "none" : String.join(", ", where)));
    }

    private static void print(ServerPlayer to, String kind, String text) {
        if (text.equals(LAST.computeIfAbsent(to.getUUID(), k -> new HashMap<>()).put(kind, text))) return;
        to.getServer().receive(to, "radar", text);
    }

    private static String names(ServerLevel level, List<Integer> ids) {
        List<String> l = new ArrayList<>();
        for (int id : ids) l.add(name(level, id));
        return l.isEmpty() ? "none" : String.join(", ", l);
    }

    private static String name(ServerLevel level, int id) {
        Entity e = level.getEntity(id);
        return e == null ? "#" + id : e.getName().getString();
    }
}
