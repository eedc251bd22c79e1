// Stand-in for Minecraft (not served): the game server: its levels, players, ticks and operators.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

public class MinecraftServer {

    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Set<UUID> operators = new HashSet<>();
    private final Path runFolder;
    private final Consumer<String> out;
    private int tickCount;

    public MinecraftServer(Path runFolder, Consumer<String> out) {
        this.runFolder = runFolder;
        this.out = out;
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER));
        levels.put(Level.END, new ServerLevel(this, Level.END));
    }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public PlayerList getPlayerList() { return playerList; }
    public int getTickCount() { return tickCount; }
    public Path getServerDirectory() { return runFolder; }

    public void setOperator(UUID id, boolean op) { if (op) operators.add(id); else operators.remove(id); }
    public int getProfilePermissions(GameProfile p) { return operators.contains(p.getId()) ? 4 : 0; }

    /** The host counts one more tick. */
    public void countTick() { tickCount++; }

    /** What a player's client receives: chat, action bar, title... */
    public void receive(ServerPlayer p, String channel, String text) {
        out.accept("[" + channel + " -> " + p.getGameProfile().getName() + "] " + text);
    }

    public ServerPlayer connect(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        ServerPlayer p = new ServerPlayer(this, overworld(), new GameProfile(id, name));
        playerList.getPlayers().add(p);
        return p;
    }
}
