// Stand-in for Minecraft (not served): the players connected to the server.
package net.minecraft.server.players;

import net.minecraft.server.level.ServerPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PlayerList {

    private final List<ServerPlayer> players = new ArrayList<>();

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

    public void broadcastSystemMessage(net.minecraft.network.chat.Component c, boolean actionBar) {
        for (ServerPlayer p : players) p.sendSystemMessage(c, actionBar);
    }
}
