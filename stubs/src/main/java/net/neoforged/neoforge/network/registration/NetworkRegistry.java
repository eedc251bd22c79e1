// Stand-in for NeoForge (not served): the registered payloads, and their delivery through the codec
// to the handler of the other side.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public final class NetworkRegistry {

    private record Entry(StreamCodec<? super RegistryFriendlyByteBuf, ?> codec,
                         IPayloadHandler<?> toClient, IPayloadHandler<?> toServer) { }

    private static final Map<ResourceLocation, Entry> ENTRIES = new HashMap<>();

    private NetworkRegistry() {}

    static void register(CustomPacketPayload.Type<?> type, StreamCodec<? super RegistryFriendlyByteBuf, ?> codec,
                         IPayloadHandler<?> toClient, IPayloadHandler<?> toServer) {
        Entry old = ENTRIES.get(type.id());
        if (old != null) {
            toClient = toClient != null ? toClient : old.toClient;
            toServer = toServer != null ? toServer : old.toServer;
        }
        ENTRIES.put(type.id(), new Entry(codec, toClient, toServer));
    }

    public static boolean has(ResourceLocation id) { return ENTRIES.containsKey(id); }

    /** Encodes the payload, decodes it on the other side and hands it to that side's handler with
     *  {@code receiver} as the context's player; {@code reply} takes the handler's replies. With no
     *  receiver (a client this host does not run), the payload only goes through its codec. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void deliver(CustomPacketPayload payload, boolean toClient, Player receiver,
                               Consumer<CustomPacketPayload> reply) {
        Entry e = ENTRIES.get(payload.type().id());
        if (e == null) throw new IllegalStateException("Unregistered payload " + payload.type().id());
        IPayloadHandler handler = toClient ? e.toClient : e.toServer;
        if (handler == null)
            throw new IllegalStateException("Payload " + payload.type().id() + " can't go " + (toClient ? "to a client" : "to the server"));
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        ((StreamCodec) e.codec).encode(buf, payload);
        CustomPacketPayload read = (CustomPacketPayload) ((StreamCodec) e.codec).decode(buf);
        if (buf.isReadable())
            throw new IllegalStateException("Payload " + payload.type().id() + ": " + buf.readableBytes() + " bytes left unread");
        if (receiver == null) return;
        handler.handle(read, new IPayloadContext() {
            @Override public Player player() { return receiver; }
            @Override public void reply(CustomPacketPayload p) { reply.accept(p); }
        });
    }
}
