// Stand-in for NeoForge (not served): posted before and after each server tick.
package net.neoforged.neoforge.event.tick;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

/**
 * Unlike NeoForge, these tick events carry no time budget, so there is no hasTime here.
 */
public abstract class ServerTickEvent extends Event {
    private final MinecraftServer server;

    protected ServerTickEvent(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }

    public static class Pre extends ServerTickEvent {
        public Pre(MinecraftServer s) { super(s); }
    }

    public static class Post extends ServerTickEvent {
        public Post(MinecraftServer s) { super(s); }
    }
}
