// Stand-in for Minecraft (not served): a packet of the game protocol, handled by a listener of the other side.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
    /**
     * Does nothing by default, unlike Minecraft, where every packet implements handle.
     */
    default void handle(T listener) {}
}
