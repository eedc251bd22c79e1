// Stand-in for Minecraft (not served): the server's end of a player's connection; what the client is sent is printed.
package net.minecraft.server.network;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import java.util.Set;

public class ServerGamePacketListenerImpl {

    public final ServerPlayer player;
    private final MinecraftServer server;
    /** The payload channels this client opened when it connected (null: all those registered, a client with the mods). */
    private final Set<ResourceLocation> channels;
    /** The thunder's level the client was last sent. */
    private float thunderLevel;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) { this(server, player, null); }

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player, Set<ResourceLocation> channels) {
        this.server = server;
        this.player = player;
        this.channels = channels;
    }

    /** Titles, texts, the rain starting or stopping and the thunder's level leaving or reaching 0 reach the player (printed);
     *  the other packets only change what the client draws. */
    public void send(Packet<?> packet) {
        // No packet leaves this stub; Minecraft sends every packet over the player's connection.
        if (packet instanceof ClientboundSetTitleTextPacket p) server.receive(player, "title", p.text().getString());
        else if (packet instanceof ClientboundSetSubtitleTextPacket p) server.receive(player, "subtitle", p.text().getString());
        else if (packet instanceof ClientboundSetActionBarTextPacket p) server.receive(player, "action bar", p.text().getString());
        else if (packet instanceof ClientboundGameEventPacket p && p.event() == ClientboundGameEventPacket.START_RAINING) server.receive(player, "weather", "rain");
        else if (packet instanceof ClientboundGameEventPacket p && p.event() == ClientboundGameEventPacket.STOP_RAINING) server.receive(player, "weather", "clear");
        else if (packet instanceof ClientboundGameEventPacket p && p.event() == ClientboundGameEventPacket.THUNDER_LEVEL_CHANGE) {
            if (p.param() > 0 != thunderLevel > 0) server.receive(player, "weather", p.param() > 0 ? "thunder" : "no thunder");
            thunderLevel = p.param();
        }
    }

    /** Whether the client opened this payload's channel (a client with the mods opens each one registered). */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return channels == null ? NetworkRegistry.has(type.id()) : channels.contains(type.id());
    }

    /** The server closes the connection: the player leaves (the logged-out event). */
    public void disconnect(Component reason) {
        server.receive(player, "disconnect", reason.getString());
        server.quit(player);
    }
}
