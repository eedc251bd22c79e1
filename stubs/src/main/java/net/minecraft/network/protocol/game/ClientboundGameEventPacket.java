// Stand-in for Minecraft (not served): the packet of a game state change (rain, thunder...).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundGameEventPacket(Type event, float param) implements Packet<ClientGamePacketListener> {

    public static final Type START_RAINING = new Type(1), STOP_RAINING = new Type(2);
    public static final Type RAIN_LEVEL_CHANGE = new Type(7), THUNDER_LEVEL_CHANGE = new Type(8);

    public record Type(int id) {}
}
