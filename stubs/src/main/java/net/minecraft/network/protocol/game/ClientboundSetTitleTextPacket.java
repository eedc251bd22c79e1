// Stand-in for Minecraft (not served): the packet that shows a title on the player's screen.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetTitleTextPacket(Component text) implements Packet<ClientGamePacketListener> {
}
