// Stand-in for Minecraft (not served): the packet that sets the client's game time and time of day.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetTimePacket(long gameTime, long dayTime, boolean doDaylightCycle) implements Packet<ClientGamePacketListener> {
}
