// Stand-in for NeoForge (not served): where a payload came from, and the work it queues.
package net.neoforged.neoforge.network.handling;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

import java.util.concurrent.CompletableFuture;

public interface IPayloadContext {

    /** The player who sent it (on the server) or the local player (on the client). */
    Player player();

    /** The host runs on one thread: the work runs at once. */
    default CompletableFuture<Void> enqueueWork(Runnable work) {
        work.run();
        return CompletableFuture.completedFuture(null);
    }

    void reply(CustomPacketPayload payload);
}
