// Stand-in for Minecraft (not served): the game server: its levels, players, ticks and operators.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

public class MinecraftServer {

    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Set<UUID> operators = new HashSet<>();
    /** The players who left, kept as the game keeps their data. */
    private final Map<UUID, ServerPlayer> left = new HashMap<>();
    private final Path runFolder;
    private final Consumer<String> out;
    private final Commands commands = new Commands();
    private final GameProfileCache profileCache;
    private final RecipeManager recipeManager = new RecipeManager();
    private final ServerScoreboard scoreboard = new ServerScoreboard(this);
    private ResourceManager resourceManager;
    private int tickCount;

    public MinecraftServer(Path runFolder, Consumer<String> out) {
        this.runFolder = runFolder;
        this.out = out;
        this.profileCache = new GameProfileCache(runFolder.resolve("usercache.json"));
        this.resourceManager = new MultiPackResourceManager(PackType.SERVER_DATA);
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER));
        levels.put(Level.END, new ServerLevel(this, Level.END));
    }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public PlayerList getPlayerList() { return playerList; }
    public GameRules getGameRules() { return overworld().getGameRules(); }
    public int getTickCount() { return tickCount; }
    public Path getServerDirectory() { return runFolder; }
    public Commands getCommands() { return commands; }
    public GameProfileCache getProfileCache() { return profileCache; }
    public RecipeManager getRecipeManager() { return recipeManager; }
    public ServerScoreboard getScoreboard() { return scoreboard; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public RegistryAccess.Frozen registryAccess() { return RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY); }
    /** The host is an integrated server (the local client's). */
    public boolean isSingleplayer() { return true; }

    public void setOperator(UUID id, boolean op) { if (op) operators.add(id); else operators.remove(id); }
    public int getProfilePermissions(GameProfile p) { return operators.contains(p.getId()) ? 4 : 0; }

    /** Loads the datapacks of the classpath anew: the reload listeners the mods add (AddReloadListenerEvent) read them. */
    public CompletableFuture<Void> reloadResources(Collection<String> selectedPacks) {
        resourceManager = new MultiPackResourceManager(PackType.SERVER_DATA);
        recipeManager.load(resourceManager);
        AddReloadListenerEvent event = new AddReloadListenerEvent();
        NeoForge.EVENT_BUS.post(event);
        PreparableReloadListener.PreparationBarrier barrier = new PreparableReloadListener.PreparationBarrier() {
            @Override public <T> CompletableFuture<T> wait(T prepared) { return CompletableFuture.completedFuture(prepared); }
        };
        for (PreparableReloadListener l : event.getListeners())
            l.reload(barrier, resourceManager, ProfilerFiller.EMPTY, ProfilerFiller.EMPTY, Runnable::run, Runnable::run).join();
        return CompletableFuture.completedFuture(null);
    }

    /** The host counts one more tick. */
    public void countTick() { tickCount++; }

    /** What a player's client receives: chat, action bar, title... as the player reads it (invisible format marks dropped). */
    public void receive(ServerPlayer p, String channel, String text) {
        out.accept("[" + channel + " -> " + p.getGameProfile().getName() + "] " + text.replaceAll("\\p{Cf}", ""));
    }

    /** A player's id on this offline server: from his name. */
    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** Connects a player through a new connection whose client opened {@code channels} (null: all those of the mods);
     *  a player who left comes back as he was (his data was kept), else he is new. */
    public ServerPlayer connect(String name, Set<ResourceLocation> channels) {
        UUID id = offlineId(name);
        ServerPlayer p = left.remove(id);
        if (p == null) { // a new player, at the world spawn
            p = new ServerPlayer(this, overworld(), new GameProfile(id, name));
            p.teleportTo(0.5, 64, 0.5);
        }
        p.connection = new ServerGamePacketListenerImpl(this, p, channels);
        profileCache.add(p.getGameProfile());
        playerList.getPlayers().add(p);
        return p;
    }

    /** The player leaves: the logged-out event, his open menu closed, his data kept for his return; the local
     *  client leaves the world when he is its player. */
    public void quit(ServerPlayer p) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
        if (p.containerMenu != p.inventoryMenu) p.closeContainer();
        playerList.getPlayers().remove(p);
        left.put(p.getUUID(), p);
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && mc.player.getUUID().equals(p.getUUID())) mc.disconnect();
    }
}
