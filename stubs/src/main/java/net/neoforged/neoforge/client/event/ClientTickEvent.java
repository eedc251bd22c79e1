// Stand-in for NeoForge (not served): posted on the game bus before and after each client tick.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    public static class Pre extends ClientTickEvent { }

    public static class Post extends ClientTickEvent { }
}
