// Stand-in for Minecraft (not served): the client's world. The host is one process: it mirrors the server's
// level of the same dimension (its time, weather, blocks, block entities, light and its entities by id), and holds the local player.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelData;

import java.util.List;

public class ClientLevel extends Level {

    private final Level server;

    /** The client's view of {@code server} (null: a world of its own). */
    public ClientLevel(Level server) {
        super(server == null ? OVERWORLD : server.dimension(), true);
        this.server = server;
    }

    /** The server's level this one mirrors, or null. */
    public Level mirrored() { return server; }

    @Override public long getGameTime() { return server != null ? server.getGameTime() : super.getGameTime(); }
    @Override public long getDayTime() { return server != null ? server.getDayTime() : super.getDayTime(); }
    @Override public LevelData getLevelData() { return server != null ? server.getLevelData() : super.getLevelData(); }
    @Override public GameRules getGameRules() { return server != null ? server.getGameRules() : super.getGameRules(); }
    @Override public boolean isRaining() { return server != null ? server.isRaining() : super.isRaining(); }
    @Override public boolean isThundering() { return server != null ? server.isThundering() : super.isThundering(); }
    @Override public float getRainLevel(float pt) { return server != null ? server.getRainLevel(pt) : super.getRainLevel(pt); }
    @Override public float getThunderLevel(float pt) { return server != null ? server.getThunderLevel(pt) : super.getThunderLevel(pt); }
    @Override public RegistryAccess registryAccess() { return server != null ? server.registryAccess() : super.registryAccess(); }
    @Override public boolean hasChunk(int x, int z) { return server != null ? server.hasChunk(x, z) : super.hasChunk(x, z); }
    @Override public BlockState getBlockState(BlockPos pos) { return server != null ? server.getBlockState(pos) : super.getBlockState(pos); }
    @Override public BlockEntity getBlockEntity(BlockPos pos) { return server != null ? server.getBlockEntity(pos) : super.getBlockEntity(pos); }
    @Override public int getHeight(Heightmap.Types type, int x, int z) { return server != null ? server.getHeight(type, x, z) : super.getHeight(type, x, z); }
    /** An entity the client knows by its network id: one the server's entity tracker sent the local player. */
    @Override public Entity getEntity(int id) {
        if (server == null) return super.getEntity(id);
        Entity e = server.getEntity(id);
        ServerPlayer p = Minecraft.getInstance().player == null ? null : Minecraft.getInstance().player.serverPlayer();
        return e == null || p == null || e == p || ((ServerLevel) server).getChunkSource().tracks(p, e) ? e : null;
    }
    @Override public int getBrightness(LightLayer layer, BlockPos pos) { return server != null ? server.getBrightness(layer, pos) : super.getBrightness(layer, pos); }

    /** The players the client sees: the local one. */
    @Override
    public List<AbstractClientPlayer> players() {
        var p = Minecraft.getInstance().player;
        // Only the local player here; Minecraft lists every player entity the client has in the
        // level.
        return p != null && p.level() == this ? List.of(p) : List.of();
    }
}
