// Stand-in for Minecraft (not served): the client's connection to the server. The host is one process: the
// tab list mirrors the server's player list (game modes, tab list names); a channel is open when its payload is registered.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class ClientPacketListener {

    private final Map<UUID, PlayerInfo> infos = new LinkedHashMap<>();

    /** Brings the tab list in line with the server's players. */
    private void refresh() {
        var server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        Map<UUID, PlayerInfo> old = new LinkedHashMap<>(infos);
        infos.clear();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            PlayerInfo i = old.getOrDefault(p.getUUID(), new PlayerInfo(p.getGameProfile(), false));
            // Adventure mode shows as survival here; Minecraft's tab list carries the player's
            // exact game mode.
            i.setGameMode(p.isSpectator() ? GameType.SPECTATOR : p.isCreative() ? GameType.CREATIVE : GameType.SURVIVAL);
            i.setTabListDisplayName(p.getTabListDisplayName());
            infos.put(p.getUUID(), i);
        }
    }

    public Collection<PlayerInfo> getOnlinePlayers() { refresh(); return infos.values(); }


    public PlayerInfo getPlayerInfo(UUID id) { refresh(); return infos.get(id); }

    public PlayerInfo getPlayerInfo(String name) {
        refresh();
        for (PlayerInfo i : infos.values()) if (i.getProfile().getName().equals(name)) return i;
        return null;
    }

    public ClientLevel getLevel() { return Minecraft.getInstance().level; }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return NetworkRegistry.has(type.id()); }
}
