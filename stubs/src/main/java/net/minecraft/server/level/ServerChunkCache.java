// Stand-in for Minecraft (not served): the chunks of a server level. A chunk is loaded while a player is within the view
// distance or a ticket holds it; the others unload at the next tick of the chunks (ChunkEvent.Unload), their entities
// with them, and load again (ChunkEvent.Load) when a player comes near. Entities tick only in the chunks within the
// simulation distance of a player or under a ticket of radius 2 or more (within radius - 2 of its centre).
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerChunkCache extends ChunkSource {

    /** The chunks tickets hold, to the game time the last of their tickets ends (Long.MAX_VALUE: none ends). */
    private final Map<Long, Long> tickets = new HashMap<>();
    /** The chunks whose entities tickets tick, to the game time the last of those tickets ends. */
    private final Map<Long, Long> entityTicking = new HashMap<>();
    /** The entities (not players) of the chunks unloaded, back in the level when their chunk loads. */
    private final Map<Long, List<Entity>> unloadedEntities = new HashMap<>();
    /** What the chunks were last sorted by: the players' chunks, how many chunks there are and are loaded. */
    private List<Long> lastNear = List.of();
    private int lastCount = -1, lastLoaded = -1;

    public ServerChunkCache(ServerLevel level) { super(level); }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value) {
        long until = type.timeout() > 0 ? level.getGameTime() + type.timeout() : Long.MAX_VALUE;
        for (int x = -radius; x <= radius; x++) for (int z = -radius; z <= radius; z++) { // loaded within the radius
            tickets.merge(ChunkPos.asLong(pos.x + x, pos.z + z), until, Math::max);
            getChunk(pos.x + x, pos.z + z);
            if (Math.max(Math.abs(x), Math.abs(z)) <= radius - 2) entityTicking.merge(ChunkPos.asLong(pos.x + x, pos.z + z), until, Math::max);
        }
        lastCount = -1;
    }

    /** Whether the entities of that chunk tick: a player within the simulation distance (the game's default, the
     *  view distance here), or a ticket of radius 2 or more. */
    public boolean isEntityTicking(int x, int z) {
        return nearPlayer(x, z) || entityTicking.containsKey(ChunkPos.asLong(x, z)) && hasChunk(x, z);
    }

    /** Whether the player's client receives the entity, as the game's entity tracker decides: an entity of this level
     *  within the view distance of him, which its broadcastToPlayer lets through. */
    public boolean tracks(ServerPlayer player, Entity e) {
        ChunkPos c = e.chunkPosition(), p = player.chunkPosition();
        return e.level() == level && player.level() == level && Math.max(Math.abs(c.x - p.x), Math.abs(c.z - p.z)) <= VIEW_DISTANCE && e.broadcastToPlayer(player);
    }

    /** The blocks of the chunks (the level starts empty: those placed since) and their block entities, as the game writes
     *  its chunks: each block's state, and its block entity's own save. */
    ListTag saveBlocks() {
        ListTag l = new ListTag();
        for (LevelChunk c : chunks.values())
            for (Map.Entry<BlockPos, BlockState> b : c.getBlocks().entrySet()) {
                CompoundTag t = new CompoundTag();
                t.putLong("Pos", b.getKey().asLong());
                t.put("State", NbtUtils.writeBlockState(b.getValue()));
                BlockEntity be = c.getBlockEntity(b.getKey());
                if (be != null && !be.isRemoved()) t.put("BlockEntity", be.saveWithoutMetadata(level.registryAccess()));
                l.add(t);
            }
        return l;
    }

    /** Puts the saved blocks back in their chunks (which load when a player comes near), with their block entities, each
     *  made by its block, then read by its own load. */
    void loadBlocks(ListTag l) {
        for (int i = 0; i < l.size(); i++) {
            CompoundTag t = l.getCompound(i);
            BlockPos pos = BlockPos.of(t.getLong("Pos"));
            BlockState s = NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), t.getCompound("State"));
            LevelChunk c = chunks.computeIfAbsent(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4), k -> new LevelChunk(level, new ChunkPos(k)));
            c.setBlockState(pos, s);
            BlockEntity be = t.contains("BlockEntity") && s.getBlock() instanceof EntityBlock b ? b.newBlockEntity(pos, s) : null;
            if (be != null) {
                be.loadWithComponents(t.getCompound("BlockEntity"), level.registryAccess());
                be.setLevel(level);
                c.getBlockEntities().put(pos, be);
                be.onLoad();
            }
        }
    }

    @Override protected void loaded(LevelChunk c, boolean made) {
        List<Entity> back = unloadedEntities.remove(c.getPos().toLong());
        if (back != null) for (Entity e : back) {
            e.unsetRemoved();
            level.addEntity(e, true); // read back from the disk
        }
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(c, level, made));
    }

    /** A tick of the chunks: those with no player near and no ticket unload; those a player comes near load again. */
    public void tick() {
        long now = level.getGameTime();
        boolean ended = tickets.values().removeIf(t -> t <= now);
        entityTicking.values().removeIf(t -> t <= now);
        List<Long> near = new ArrayList<>();
        for (var p : level.players()) near.add(p.chunkPosition().toLong());
        int loadedCount = getLoadedChunks().size();
        if (!ended && near.equals(lastNear) && chunks.size() == lastCount && loadedCount == lastLoaded) return;
        for (LevelChunk c : new ArrayList<>(chunks.values())) {
            ChunkPos p = c.getPos();
            if (tickets.containsKey(p.toLong()) || nearPlayer(p.x, p.z)) getChunk(p.x, p.z);
            else if (unload(p.toLong())) {
                List<Entity> gone = new ArrayList<>();
                for (Entity e : level.getAllEntities())
                    if (!(e instanceof Player) && e.chunkPosition().equals(p)) { // written with the chunk, if it is saved
                        if (e.shouldBeSaved()) gone.add(e);
                        e.setRemoved(Entity.RemovalReason.UNLOADED_TO_CHUNK);
                    }
                if (!gone.isEmpty()) unloadedEntities.put(p.toLong(), gone);
                NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(c, level));
            }
        }
        lastNear = near;
        lastCount = chunks.size();
        lastLoaded = getLoadedChunks().size();
    }
}
