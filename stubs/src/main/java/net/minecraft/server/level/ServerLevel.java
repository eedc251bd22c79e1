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

    /** Whether the players were last told it rains. */
    private boolean rainTold, thunderTold;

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
    /**
     * A fixed seed in this stub; in Minecraft it is the world's own seed.
     */
    public long getSeed() { return 20240601L; }
    /**
     * Always plains in this stub; Minecraft gives the biome stored at that position.
     */
    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> getBiome(BlockPos pos) { return net.minecraft.core.Holder.direct(PLAINS); }

    public boolean isPositionEntityTicking(BlockPos pos) { return getChunkSource().isEntityTicking(pos.getX() >> 4, pos.getZ() >> 4); }
    public boolean areEntitiesLoaded(long chunk) { return hasChunk(net.minecraft.world.level.ChunkPos.getX(chunk), net.minecraft.world.level.ChunkPos.getZ(chunk)); }
    /**
     * Unlike Minecraft, this stub neither refuses an entity whose UUID, or a passenger's, is
     * already in the level, nor adds its passengers.
     */
    public boolean tryAddFreshEntityWithPassengers(net.minecraft.world.entity.Entity e) { return addFreshEntity(e); }
    /** Ticks an entity, with NeoForge's events before and after. */
    public void tickNonPassenger(net.minecraft.world.entity.Entity e) {
        // Passengers are not ticked after their vehicle here, as Minecraft does; with tick()
        // skipping them too, riders never tick in this stub.
        e.setOldPosAndRot();
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.EntityTickEvent.Pre(e));
        e.tick();
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.EntityTickEvent.Post(e));
    }
    /**
     * Empty in this stub; Minecraft sends the breaking progress to the players near the block.
     */
    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) { }

    /** Particles are not shown here; returns how many would have been sent. */
    public <T extends net.minecraft.core.particles.ParticleOptions> int sendParticles(T type, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        // Sends nothing and counts every player in the level; Minecraft counts only the players in
        // range that it sent to.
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

    /** What the level's chunks keep in the game, its entities or its blocks and block entities, as a list under KEY:
     *  written when it saves, read back when it loads. */
    private static final class Kept extends net.minecraft.world.level.saveddata.SavedData {
        static Factory<Kept> factory(String key) {
            return new Factory<>(() -> new Kept(key), (t, r) -> {
                Kept k = new Kept(key);
                k.list = t.getList(key, net.minecraft.nbt.Tag.TAG_COMPOUND);
                return k;
            });
        }
        final String key;
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();

        Kept(String key) { this.key = key; }

        @Override public net.minecraft.nbt.CompoundTag save(net.minecraft.nbt.CompoundTag t, net.minecraft.core.HolderLookup.Provider r) {
            t.put(key, list);
            return t;
        }
    }

    /** Reads back the blocks saved with the level, into their chunks; returns how many. */
    public int loadBlocks() {
        Kept saved = getDataStorage().get(Kept.factory("Blocks"), "level_blocks");
        if (saved != null) getChunkSource().loadBlocks(saved.list);
        return saved == null ? 0 : saved.list.size();
    }

    /** Reads back the entities saved with the level; each joins it as loaded from the disk (the join event may refuse it).
     *  Returns how many were saved and how many joined. */
    public int[] loadEntities() {
        Kept saved = getDataStorage().get(Kept.factory("Entities"), "level_entities");
        if (saved == null) return new int[2];
        int n = 0;
        for (int i = 0; i < saved.list.size(); i++)
            if (net.minecraft.world.entity.EntityType.loadEntityRecursive(saved.list.getCompound(i), this, e -> addEntity(e, true) ? e : null) != null) n++;
        return new int[] {saved.list.size(), n};
    }

    /** Writes the saved data that changed, the entities that are to be saved and the blocks (the host calls it when the server saves or stops). */
    public void save() {
        Clocks c = getDataStorage().computeIfAbsent(Clocks.FACTORY, "level_clocks");
        c.game = gameTime;
        c.day = dayTime;
        c.setDirty();
        Kept saved = getDataStorage().computeIfAbsent(Kept.factory("Entities"), "level_entities");
        saved.list = new net.minecraft.nbt.ListTag();
        for (net.minecraft.world.entity.Entity e : getAllEntities()) {
            net.minecraft.nbt.CompoundTag t = new net.minecraft.nbt.CompoundTag();
            if (!(e instanceof net.minecraft.world.entity.player.Player) && e.shouldBeSaved() && e.save(t)) saved.list.add(t);
        }
        saved.setDirty();
        Kept blocks = getDataStorage().computeIfAbsent(Kept.factory("Blocks"), "level_blocks");
        blocks.list = getChunkSource().saveBlocks();
        blocks.setDirty();
        dataStorage.save();
    }

    /** How long a spell of rain, of thunder, or of clear sky before them lasts (ticks), drawn for each spell. */
    public static int rainDuration(net.minecraft.util.RandomSource r) { return 12_000 + r.nextInt(12_000); }
    public static int thunderDuration(net.minecraft.util.RandomSource r) { return 3_600 + r.nextInt(12_000); }
    public static int clearDuration(net.minecraft.util.RandomSource r) { return 12_000 + r.nextInt(168_000); }

    public void setWeatherParameters(int clearTime, int rainTime, boolean raining, boolean thundering) {
        levelData.setClearWeatherTime(clearTime);
        levelData.setRainTime(rainTime);
        levelData.setThunderTime(rainTime);
        levelData.setRaining(raining);
        levelData.setThundering(thundering);
    }

    @Override public void scheduleTick(BlockPos pos, Block block, int delay) { scheduled.add(new ScheduledTick(pos.immutable(), block, gameTime + Math.max(1, delay))); }

    /** Advances the level one tick (the host calls it): the chunks that load or unload, time, due block ticks, block entity
     *  tickers, entities (not players) in the chunks where entities tick. */
    public void tick() {
        getChunkSource().tick();
        gameTime++;
        if (getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)) dayTime++;
        if (dimension() == OVERWORLD) advanceWeatherCycle(); // the one level with a sky here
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
            if (!(e instanceof net.minecraft.world.entity.player.Player) && !e.isRemoved() && !e.isPassenger() && isPositionEntityTicking(e.blockPosition())) guardEntityTick(this::tickNonPassenger, e);
    }

    /** The weather goes its way while the doWeatherCycle rule is on: a clear spell (/weather clear) runs out first; then
     *  rain and thunder each keep their state for a drawn time, then turn. The players are told when the rain starts or
     *  stops, and the thunder's level when it starts or stops, whoever changed it. */
    private void advanceWeatherCycle() {
        if (getGameRules().getBoolean(GameRules.RULE_WEATHER_CYCLE)) {
            int clear = levelData.getClearWeatherTime();
            if (clear > 0) levelData.setClearWeatherTime(clear - 1);
            else {
                int rain = levelData.getRainTime(), thunder = levelData.getThunderTime();
                if (rain <= 0) levelData.setRainTime(levelData.isRaining() ? rainDuration(random) : clearDuration(random));
                else if (rain == 1) { levelData.setRainTime(0); levelData.setRaining(!levelData.isRaining()); }
                else levelData.setRainTime(rain - 1);
                if (thunder <= 0) levelData.setThunderTime(levelData.isThundering() ? thunderDuration(random) : clearDuration(random));
                else if (thunder == 1) { levelData.setThunderTime(0); levelData.setThundering(!levelData.isThundering()); }
                else levelData.setThunderTime(thunder - 1);
            }
        }
        if (isRaining() != rainTold) {
            rainTold = isRaining();
            var p = new net.minecraft.network.protocol.game.ClientboundGameEventPacket(rainTold
                    ? net.minecraft.network.protocol.game.ClientboundGameEventPacket.START_RAINING
                    : net.minecraft.network.protocol.game.ClientboundGameEventPacket.STOP_RAINING, 0f);
            server.getPlayerList().broadcastAll(p, dimension());
        }
        if (isThundering() != thunderTold) {
            thunderTold = isThundering();
            server.getPlayerList().broadcastAll(new net.minecraft.network.protocol.game.ClientboundGameEventPacket(
                    net.minecraft.network.protocol.game.ClientboundGameEventPacket.THUNDER_LEVEL_CHANGE, getThunderLevel(1f)), dimension());
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickBlockEntity(T be) {
        BlockEntityTicker<T> t = be.getBlockState().getTicker(this, (net.minecraft.world.level.block.entity.BlockEntityType<T>) be.getType());
        if (t != null) t.tick(this, be.getBlockPos(), be.getBlockState(), be);
    }
}
