// Stand-in for Minecraft (not served): a boss bar shown to a set of players; each player's client prints
// it as `[boss bar -> NAME] TEXT` when it appears or its text changes, and `[boss bar -> NAME] none` when it goes.
package net.minecraft.server.level;

import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class ServerBossEvent extends BossEvent {

    private final Map<ServerPlayer, String> players = new LinkedHashMap<>(); // player -> text last shown

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        super(UUID.randomUUID(), name, color, overlay);
    }

    public void addPlayer(ServerPlayer p) { montrer(p); }
    public void removePlayer(ServerPlayer p) { if (players.remove(p) != null) p.getServer().receive(p, "boss bar", "none"); }
    public void removeAllPlayers() { for (ServerPlayer p : getPlayers()) removePlayer(p); }
    public Collection<ServerPlayer> getPlayers() { return java.util.List.copyOf(players.keySet()); }

    @Override public void setName(Component c) {
        super.setName(c);
        for (ServerPlayer p : getPlayers()) montrer(p);
    }

    private void montrer(ServerPlayer p) {
        String t = getName().getString();
        if (!t.equals(players.put(p, t))) p.getServer().receive(p, "boss bar", t);
    }
}
