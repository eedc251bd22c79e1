// Stand-in for Minecraft (not served): a level on the server: it ticks (time, scheduled block ticks,
// block entity tickers) and keeps its saved data in the run folder.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.DimensionDataStorage;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class ServerLevel extends Level implements net.minecraft.world.level.ServerLevelAccessor {

    private final MinecraftServer server;
    private DimensionDataStorage dataStorage;
    private final List<ScheduledTick> scheduled = new ArrayList<>();
    private final net.minecraft.world.entity.ai.village.poi.PoiManager poiManager = new net.minecraft.world.entity.ai.village.poi.PoiManager();

    private static final net.minecraft.world.level.biome.Biome PLAINS = new net.minecraft.world.level.biome.Biome(net.minecraft.world.level.biome.Biome.Precipitation.RAIN, 0.8f);

    private record ScheduledTick(BlockPos pos, Block block, long at) { }

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        Clocks c = getDataStorage().get(Clocks.FACTORY, "level_clocks");
        if (c != null) { gameTime = c.game; dayTime = c.day; }
    }

    /** The level's clocks, which level.dat keeps in the game: read back when the level is made, written when it saves. */
    private static final class Clocks extends net.minecraft.world.level.saveddata.SavedData {
        static final Factory<Clocks> FACTORY = new Factory<>(Clocks::new, (t, r) -> {
            Clocks c = new Clocks();
            c.game = t.getLong("Time");
            c.day = t.getLong("DayTime");
            return c;
        });
        long game, day;

        @Override public net.minecraft.nbt.CompoundTag save(net.minecraft.nbt.CompoundTag t, net.minecraft.core.HolderLookup.Provider r) {
            t.putLong("Time", game);
            t.putLong("DayTime", day);
            return t;
        }
    }

    @Override public MinecraftServer getServer() { return server; }
    @Override public ServerLevel getLevel() { return this; }
    public net.minecraft.world.entity.ai.village.poi.PoiManager getPoiManager() { return poiManager; }
    public long getSeed() { return 20240601L; }
    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> getBiome(BlockPos pos) { return net.minecraft.core.Holder.direct(PLAINS); }

    public boolean isPositionEntityTicking(BlockPos pos) { return hasChunkAt(pos); }
    public boolean areEntitiesLoaded(long chunk) { return hasChunk(net.minecraft.world.level.ChunkPos.getX(chunk), net.minecraft.world.level.ChunkPos.getZ(chunk)); }
    public boolean tryAddFreshEntityWithPassengers(net.minecraft.world.entity.Entity e) { return addFreshEntity(e); }
    public void tickNonPassenger(net.minecraft.world.entity.Entity e) {
        e.setOldPosAndRot();
        e.tick();
    }
    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) { }

    /** Particles are not shown here; returns how many would have been sent. */
    public <T extends net.minecraft.core.particles.ParticleOptions> int sendParticles(T type, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return players().size();
    }

    public <T extends net.minecraft.core.particles.ParticleOptions> boolean sendParticles(ServerPlayer to, T type, boolean force, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return to.level() == this;
    }

    @Override public List<ServerPlayer> players() {
        return server.getPlayerList().getPlayers().stream().filter(p -> p.level() == this).toList();
    }

    @Override protected ChunkSource createChunkSource() { return new ServerChunkCache(this); }
    @Override public ServerChunkCache getChunkSource() { return (ServerChunkCache) super.getChunkSource(); }

    /** Game rules are the server's: every level shares the overworld's. */
    @Override public GameRules getGameRules() {
        ServerLevel o = server.overworld();
        return o == null || o == this ? gameRules : o.getGameRules();
    }

    /** The saved data of this level: `<run>/data/` for the overworld, `<run>/dimensions/<ns>/<path>/data/` for the others. */
    public DimensionDataStorage getDataStorage() {
        if (dataStorage == null) {
            Path run = server.getServerDirectory();
            Path dir = dimension() == OVERWORLD ? run.resolve("data")
                    : run.resolve("dimensions").resolve(dimension().location().getNamespace()).resolve(dimension().location().getPath()).resolve("data");
            dataStorage = new DimensionDataStorage(dir, server::registryAccess);
        }
        return dataStorage;
    }

    /** Writes the saved data that changed (the host calls it when the server saves or stops). */
    public void save() {
        Clocks c = getDataStorage().computeIfAbsent(Clocks.FACTORY, "level_clocks");
        c.game = gameTime;
        c.day = dayTime;
        c.setDirty();
        dataStorage.save();
    }

    public void setWeatherParameters(int clearTime, int rainTime, boolean raining, boolean thundering) {
        levelData.setClearWeatherTime(clearTime);
        levelData.setRainTime(rainTime);
        levelData.setThunderTime(rainTime);
        levelData.setRaining(raining);
        levelData.setThundering(thundering);
    }

    @Override public void scheduleTick(BlockPos pos, Block block, int delay) { scheduled.add(new ScheduledTick(pos.immutable(), block, gameTime + Math.max(1, delay))); }

    /** Advances the level one tick (the host calls it): the chunks that load or unload, time, due block ticks, block entity
     *  tickers, entities (not players). */
    public void tick() {
        getChunkSource().tick();
        gameTime++;
        if (getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)) dayTime++;
        List<ScheduledTick> due = new ArrayList<>();
        scheduled.removeIf(t -> t.at() <= gameTime && due.add(t));
        for (ScheduledTick t : due) {
            BlockState s = getBlockState(t.pos());
            if (s.is(t.block())) s.tick(this, t.pos(), random);
        }
        List<BlockEntity> all = new ArrayList<>();
        for (LevelChunk c : getChunkSource().getLoadedChunks()) if (!c.getBlockEntities().isEmpty()) all.addAll(c.getBlockEntities().values());
        for (BlockEntity be : all) if (!be.isRemoved()) tickBlockEntity(be);
        for (net.minecraft.world.entity.Entity e : getAllEntities())
            if (!(e instanceof net.minecraft.world.entity.player.Player) && !e.isRemoved() && !e.isPassenger()) guardEntityTick(this::tickNonPassenger, e);
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickBlockEntity(T be) {
        BlockEntityTicker<T> t = be.getBlockState().getTicker(this, (net.minecraft.world.level.block.entity.BlockEntityType<T>) be.getType());
        if (t != null) t.tick(this, be.getBlockPos(), be.getBlockState(), be);
    }
}
