// Stand-in for Minecraft (not served): the chunks of a server level; tickets make (load) the chunks they name.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkSource;

public class ServerChunkCache extends ChunkSource {

    public ServerChunkCache(ServerLevel level) { super(level); }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value) {
        for (int x = -radius + 1; x < radius; x++) for (int z = -radius + 1; z < radius; z++) getChunk(pos.x + x, pos.z + z);
    }

}
