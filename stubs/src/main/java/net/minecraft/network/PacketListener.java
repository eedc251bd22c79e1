// Stand-in for Minecraft (not served): the side that handles the packets of a connection.
package net.minecraft.network;

/**
 * Empty here, unlike Minecraft's.
 */
public interface PacketListener {
}
