// Stand-in for NeoForge (not served): sends payloads through their codec to the handler of the other side.
// The local client is the client of the first connected player; a payload for another player's
// client is encoded and decoded the same way, and the host prints that it reached that client.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class PacketDistributor {
    private PacketDistributor() {}

    /** Payloads for the local client sent while its own code runs (a click that sent to the server): as in the
     *  game, the client handles them once that code has returned, before its next frame. */
    private static int clientCode;
    private static final java.util.ArrayDeque<Runnable> QUEUED = new java.util.ArrayDeque<>();

    public static void flushClient() {
        for (Runnable r; (r = QUEUED.poll()) != null; ) r.run();
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
        send(player, payload);
        for (CustomPacketPayload p : more) send(player, p);
    }

    public static void sendToPlayersInDimension(ServerLevel level, CustomPacketPayload payload, CustomPacketPayload... more) {
        for (ServerPlayer p : level.players()) sendToPlayer(p, payload, more);
    }


    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... more) {
        Minecraft mc = Minecraft.getInstance();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer sender = server.getPlayerList().getPlayer(mc.player.getUUID());
        clientCode++;
        try {
            // Here the server handles the payload before this method returns; in NeoForge it is
            // sent over the connection and handled later, on the server.
            NetworkRegistry.deliver(payload, false, sender, r -> sendToPlayer(sender, r));
            for (CustomPacketPayload p : more) NetworkRegistry.deliver(p, false, sender, r -> sendToPlayer(sender, r));
        } finally {
            clientCode--;
        }
    }

    private static void send(ServerPlayer player, CustomPacketPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        if (!player.connection.hasChannel(payload.type())) { // a client that did not open that channel is not sent it
            player.getServer().receive(player, "payload refused", payload.type().id() + " (no such channel on this client)");
            return;
        }
        if (mc.player != null && mc.player.getUUID().equals(player.getUUID())) {
            if (clientCode > 0) QUEUED.add(() -> NetworkRegistry.deliver(payload, true, mc.player, PacketDistributor::sendToServer));
            else NetworkRegistry.deliver(payload, true, mc.player, PacketDistributor::sendToServer);
        } else {
            NetworkRegistry.deliver(payload, true, null, null);
            player.getServer().receive(player, "payload", payload.type().id().toString());
        }
    }
}
