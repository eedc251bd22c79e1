// Stand-in for Minecraft (not served): the players connected to the server; a dead player respawns
// at his respawn point (or where players join), as the respawn position event decides.
package net.minecraft.server.players;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PlayerList {

    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }

    /** Brings a dead player back: the respawn position event may change where, then full health and the respawn event. */
    public ServerPlayer respawn(ServerPlayer p, boolean fromEnd) {
        net.minecraft.core.BlockPos b = p.getRespawnPosition();
        net.minecraft.server.level.ServerLevel l = server.getLevel(p.getRespawnDimension());
        if (l == null) l = server.overworld();
        var t = new net.minecraft.world.level.portal.DimensionTransition(l,
                b == null ? net.minecraft.world.phys.Vec3.ZERO : net.minecraft.world.phys.Vec3.atBottomCenterOf(b),
                net.minecraft.world.phys.Vec3.ZERO, p.getYRot(), p.getXRot(), net.minecraft.world.level.portal.DimensionTransition.DO_NOTHING);
        t = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.PlayerRespawnPositionEvent(p, t, fromEnd)).getDimensionTransition();
        p.setHealth(p.getMaxHealth());
        p.teleportTo(t.newLevel(), t.pos().x, t.pos().y, t.pos().z, t.yRot(), t.xRot());
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerRespawnEvent(p, fromEnd));
        server.receive(p, "respawn", p.blockPosition().toShortString());
        return p;
    }

    public int getSimulationDistance() { return 10; }

    public List<ServerPlayer> getPlayers() { return players; }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public int getPlayerCount() { return players.size(); }

    public String[] getPlayerNamesArray() { return players.stream().map(p -> p.getGameProfile().getName()).toArray(String[]::new); }

    public void broadcastAll(Packet<?> packet, ResourceKey<Level> dimension) {
        for (ServerPlayer p : players) if (p.level().dimension().equals(dimension)) p.connection.send(packet);
    }

    public void broadcastSystemMessage(net.minecraft.network.chat.Component c, boolean actionBar) {
        for (ServerPlayer p : players) p.sendSystemMessage(c, actionBar);
    }
}
