/*
 * Sends the client the list of locked keys as plain strings. The codec writes the list size
 * followed by each key, and the decoder reads them back in the same order.
 */
package fr.beltavan.territoires.network;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Clés verrouillées envoyées au client.
 */
public record LocksPayload(List<String> keys) implements CustomPacketPayload {

    public static final Type<LocksPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("paxterritoires", "locks"));

    /**
     * An empty key list encodes as a single zero-size VarInt and decodes as an empty list.
     */
    public static final StreamCodec<FriendlyByteBuf, LocksPayload> CODEC =
            StreamCodec.of(
                    (buf, p) -> buf.writeCollection(p.keys, (b, s) -> b.writeUtf(s)),
                    buf -> new LocksPayload(buf.readList(b -> b.readUtf()))
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
