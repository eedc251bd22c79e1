// Stand-in for Minecraft (not served): a world, server or client side: its blocks (a map, air by default),
// block entities, entities, time and weather.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.AABB;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

public abstract class Level implements LevelAccessor {

    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));

    private final ResourceKey<Level> dimension;
    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    protected long gameTime, dayTime;
    protected final ServerLevelData levelData = new ServerLevelData.Simple();
    protected final GameRules gameRules = new GameRules();
    private final ChunkSource chunkSource = createChunkSource();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.isClientSide = clientSide;
    }

    public ResourceKey<Level> dimension() { return dimension; }
    @Override public boolean isClientSide() { return isClientSide; }
    @Override public long getGameTime() { return gameTime; }
    public long getDayTime() { return dayTime; }
    public void setDayTime(long t) { dayTime = t; }
    /** The sun's angle through the day, 0..1 (0 at noon). */
    public float getTimeOfDay(float partial) {
        // Every dimension follows the day cycle here, unlike Minecraft, where a dimension type
        // with a fixed time, as the Nether has, gives a fixed angle.
        double d = dayTime / 24000.0 - 0.25;
        d -= Math.floor(d);
        return (float) ((d * 2.0 + (0.5 - Math.cos(d * Math.PI) / 2.0)) / 3.0);
    }
    @Override public RandomSource getRandom() { return random; }
    @Override public MinecraftServer getServer() { return null; }
    @Override public LevelData getLevelData() { return levelData; }
    public GameRules getGameRules() { return gameRules; }
    public ChunkSource getChunkSource() { return chunkSource; }
    protected ChunkSource createChunkSource() { return new ChunkSource(this); }

    // ---- weather ----
    public boolean isRaining() { return levelData.isRaining(); }
    public boolean isThundering() { return levelData.isThundering(); }
    /**
     * Rain and thunder jump between 0 and 1 here, while Minecraft fades them in and out over ticks
     * and uses partial to blend between ticks.
     */
    public float getRainLevel(float partial) { return isRaining() ? 1f : 0f; }
    public float getThunderLevel(float partial) { return isThundering() ? 1f : 0f; }

    // ---- chunks and blocks ----
    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    public LevelChunk getChunk(int x, int z) { return chunkSource.getChunk(x, z); }
    @Override public boolean hasChunk(int x, int z) { return chunkSource.hasChunk(x, z); }
    public boolean hasChunksAt(int x1, int z1, int x2, int z2) {
        for (int x = x1 >> 4; x <= x2 >> 4; x++) for (int z = z1 >> 4; z <= z2 >> 4; z++) if (!hasChunk(x, z)) return false;
        return true;
    }
    public boolean hasChunksAt(BlockPos a, BlockPos b) { return hasChunksAt(a.getX(), a.getZ(), b.getX(), b.getZ()); }
    public boolean isLoaded(BlockPos pos) { return hasChunkAt(pos); }
    public boolean isInWorldBounds(BlockPos pos) { return !isOutsideBuildHeight(pos) && Math.abs(pos.getX()) < 30000000 && Math.abs(pos.getZ()) < 30000000; }
    public boolean shouldTickBlocksAt(long chunk) { return chunkSource.hasChunk(ChunkPos.getX(chunk), ChunkPos.getZ(chunk)); }
    public boolean shouldTickBlocksAt(BlockPos pos) { return hasChunkAt(pos); }

    @Override public BlockState getBlockState(BlockPos pos) {
        LevelChunk c = chunkSource.getChunkIfExists(pos.getX() >> 4, pos.getZ() >> 4);
        return c == null ? Blocks.AIR.defaultBlockState() : c.getBlockState(pos);
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }

    /** Puts the state: the old block is told it is removed, the block entity follows the block, neighbours' shapes are updated. */
    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (!isInWorldBounds(pos)) return false;
        pos = pos.immutable();
        LevelChunk c = getChunkAt(pos);
        BlockState old = c.getBlockState(pos);
        if (old == state) return false;
        c.setBlockState(pos, state);
        boolean moved = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        if (!isClientSide) old.onRemove(this, pos, state, moved);
        else if (!old.is(state.getBlock()) && old.hasBlockEntity()) removeBlockEntity(pos);
        if (!isClientSide) state.onPlace(this, pos, old, moved);
        if (state.hasBlockEntity() && getBlockState(pos) == state) {
            BlockEntity be = c.getBlockEntity(pos);
            if (be == null) {
                be = ((EntityBlock) state.getBlock()).newBlockEntity(pos, state);
                if (be != null) setBlockEntity(be);
            } else be.setBlockState(state);
        }
        // Only shape updates reach the neighbours; UPDATE_NEIGHBORS and UPDATE_CLIENTS are
        // ignored, so unlike Minecraft no neighbour is told and no client is sent the change.
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
            int f = flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS);
            for (Direction d : Direction.values()) {
                BlockPos n = pos.relative(d);
                BlockState ns = getBlockState(n);
                if (ns.isAir()) continue;
                BlockState upd = ns.updateShape(d.getOpposite(), getBlockState(pos), this, n, pos);
                if (upd != ns) setBlock(n, upd, f, recursionLeft - 1);
            }
        }
        return true;
    }

    @Override public boolean removeBlock(BlockPos pos, boolean moving) {
        // A fluid source keeps the block as it is and any other fluid gives air, while Minecraft
        // places the fluid's own block instead, such as water where the block was waterlogged.
        return setBlock(pos, getFluidState(pos).isSource() ? getBlockState(pos) : Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | (moving ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    /** Breaks the block; with drop, its drops fall as item entities. */
    @Override public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker, int recursionLeft) {
        BlockState s = getBlockState(pos);
        if (s.isAir()) return false;
        if (drop) Block.dropResources(s, this, pos, getBlockEntity(pos), breaker, net.minecraft.world.item.ItemStack.EMPTY);
        // This always leaves air, while Minecraft leaves the fluid's own block and plays break
        // particles.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL, recursionLeft);
    }

    @Override public BlockEntity getBlockEntity(BlockPos pos) {
        LevelChunk c = chunkSource.getChunkIfExists(pos.getX() >> 4, pos.getZ() >> 4);
        BlockEntity be = c == null ? null : c.getBlockEntity(pos);
        return be == null || be.isRemoved() ? null : be;
    }

    public void setBlockEntity(BlockEntity be) {
        BlockPos pos = be.getBlockPos();
        if (!getBlockState(pos).hasBlockEntity()) return;
        be.setLevel(this);
        be.clearRemoved();
        BlockEntity old = getChunkAt(pos).getBlockEntities().put(pos, be);
        if (old != null && old != be) old.setRemoved();
        be.onLoad();
    }

    public void removeBlockEntity(BlockPos pos) {
        LevelChunk c = chunkSource.getChunkIfExists(pos.getX() >> 4, pos.getZ() >> 4);
        BlockEntity be = c == null ? null : c.getBlockEntities().remove(pos);
        if (be != null) be.setRemoved();
    }

    /** NeoForge: the capability of the block there (its block's providers, then its block entity's), or null. */
    public <T, C> T getCapability(net.neoforged.neoforge.capabilities.BlockCapability<T, C> cap, BlockPos pos, C context) {
        return cap.getCapability(this, pos, getBlockState(pos), getBlockEntity(pos), context);
    }

    /**
     * These do nothing here, whereas Minecraft sends level events and block changes to clients and
     * tells comparators of a change.
     */
    public void levelEvent(int type, BlockPos pos, int data) { }
    public void levelEvent(Player except, int type, BlockPos pos, int data) { }
    public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags) { }
    public void updateNeighbourForOutputSignal(BlockPos pos, Block block) { }
    /**
     * No tick is scheduled, so a block's scheduled tick never runs, unlike Minecraft.
     */
    @Override public void scheduleTick(BlockPos pos, Block block, int delay) { }

    @Override public int getHeight(Heightmap.Types type, int x, int z) {
        LevelChunk c = chunkSource.getChunkIfExists(x >> 4, z >> 4);
        return c == null ? getMinBuildHeight() : c.getHeight(type, x & 15, z & 15) + 1;
    }

    /** Sky: 15 when nothing opaque is above. Block: the brightest emitting block within 15 blocks, less the distance. */
    @Override public int getBrightness(LightLayer layer, BlockPos pos) {
        // Light is read off the block lists, not spread, so unlike Minecraft opaque blocks do not
        // stop block light, and a dimension without sky light still gets 15.
        int cx = pos.getX() >> 4, cz = pos.getZ() >> 4, best = 0;
        if (layer == LightLayer.SKY) {
            LevelChunk c = chunkSource.getChunkIfExists(cx, cz);
            if (c != null) for (Map.Entry<BlockPos, BlockState> e : c.getBlocks().entrySet()) {
                BlockPos b = e.getKey();
                if (b.getX() == pos.getX() && b.getZ() == pos.getZ() && b.getY() > pos.getY() && e.getValue().canOcclude() && e.getValue().isSolid()) return 0;
            }
            return 15;
        }
        for (int x = cx - 1; x <= cx + 1; x++) for (int z = cz - 1; z <= cz + 1; z++) {
            LevelChunk c = chunkSource.getChunkIfExists(x, z);
            if (c != null) for (Map.Entry<BlockPos, BlockState> e : c.getBlocks().entrySet()) {
                int l = e.getValue().getLightEmission();
                if (l > best) best = Math.max(best, l - e.getKey().distManhattan(pos));
            }
        }
        return Math.max(0, best);
    }

    public net.minecraft.core.RegistryAccess registryAccess() {
        return getServer() != null ? getServer().registryAccess() : net.minecraft.core.RegistryAccess.fromRegistryOfRegistries(net.minecraft.core.registries.BuiltInRegistries.REGISTRY);
    }

    /** The server's recipes (on the client side too: the host is the integrated server). */
    public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() {
        MinecraftServer s = getServer() != null ? getServer() : net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
        return s == null ? new net.minecraft.world.item.crafting.RecipeManager() : s.getRecipeManager();
    }

    // ---- entities ----
    public <T extends Entity> void guardEntityTick(java.util.function.Consumer<T> ticker, T entity) { ticker.accept(entity); }

    /** Adds the entity, as the game does: NeoForge's join event first, which may keep it out. */
    public boolean addFreshEntity(Entity e) { return addEntity(e, false); }

    /** Adds an entity new or read from the disk (loadedFromDisk): the join event, then it is in the level. */
    public boolean addEntity(Entity e, boolean loadedFromDisk) {
        if (e.level() != this) e.setLevel(this);
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityJoinLevelEvent(e, this, loadedFromDisk)).isCanceled()) return false;
        entities.put(e.getId(), e);
        return true;
    }

    /** An entity of this level is removed (killed, discarded...): NeoForge's leave event. */
    public void onEntityRemoved(Entity e) {
        if (entities.remove(e.getId(), e)) net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent(e, this));
    }

    /** The entities of this level that are not removed, players included. */
    public Iterable<Entity> getAllEntities() {
        entities.values().removeIf(e -> e.isRemoved() || e.level() != this);
        Set<Entity> all = new LinkedHashSet<>(entities.values());
        all.addAll(players());
        return new ArrayList<>(all);
    }

    public Entity getEntity(int id) {
        for (Entity e : getAllEntities()) if (e.getId() == id) return e;
        return null;
    }

    public Entity getEntity(UUID id) {
        for (Entity e : getAllEntities()) if (e.getUUID().equals(id)) return e;
        return null;
    }

    @Override public List<? extends Player> players() {
        List<Player> l = new ArrayList<>();
        for (Entity e : entities.values()) if (e instanceof Player p && !p.isRemoved() && p.level() == this) l.add(p);
        return l;
    }

    /**
     * An entity counts only when its position point is in the box, while Minecraft tests whether
     * the entity's bounding box intersects it, so an entity overlapping the edge is found there
     * but not here.
     */
    protected static boolean inside(Entity e, AABB box) { return box.contains(e.position()); }

    @Override public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> l = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e != except && inside(e, box) && filter.test(e)) l.add(e);
        return l;
    }

    @Override public <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB box, Predicate<? super T> filter) {
        List<T> l = new ArrayList<>();
        for (Entity e : getAllEntities()) if (clazz.isInstance(e) && inside(e, box) && filter.test(clazz.cast(e))) l.add(clazz.cast(e));
        return l;
    }

    // ---- explosions ----
    /** What an explosion of the game does to the blocks: NONE keeps them. */
    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT }

    /** An explosion there, as the game's: NeoForge's start event (which may cancel it), its blast (the detonate event,
     *  the entities hurt), then the blocks left are removed. */
    public Explosion explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        // Every interaction but NONE destroys blocks, unlike Minecraft, where MOB keeps them when
        // the mobGriefing rule is off.
        Explosion ex = new Explosion(this, source, x, y, z, radius, false, interaction == ExplosionInteraction.NONE ? Explosion.BlockInteraction.KEEP : Explosion.BlockInteraction.DESTROY);
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.ExplosionEvent.Start(this, ex)).isCanceled()) return ex;
        ex.explode();
        ex.finalizeExplosion(true);
        return ex;
    }

    // ---- sounds (nobody hears them here) ----
    @Override public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) { }
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) { }
    public void playSound(Player except, Entity at, SoundEvent sound, SoundSource source, float volume, float pitch) { }
}
