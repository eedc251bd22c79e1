// Stand-in for Minecraft (not served): the packet that shows a text above the player's hotbar.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetActionBarTextPacket(Component text) implements Packet<ClientGamePacketListener> {
}
