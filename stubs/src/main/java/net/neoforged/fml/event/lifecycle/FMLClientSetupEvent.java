// Stand-in for FancyModLoader (not served): posted on each mod bus to set up the client.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

import java.util.concurrent.CompletableFuture;

public class FMLClientSetupEvent extends Event implements IModBusEvent {
    /**
     * Runs the work at once on the caller, unlike FML, which queues it.
     */
    public CompletableFuture<Void> enqueueWork(Runnable r) {
        r.run();
        return CompletableFuture.completedFuture(null);
    }
}
