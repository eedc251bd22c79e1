// Stand-in for Minecraft (not served): the players connected to the server.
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
