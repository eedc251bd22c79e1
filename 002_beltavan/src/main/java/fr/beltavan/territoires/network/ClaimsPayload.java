/*
 * Sends the client a list of claim entries, each holding a state, a colour, a nation name and a
 * capital flag. The codec writes the list size and then each entry's four fields. The decoder
 * rebuilds each Entry from those four reads in the same order.
 */
package fr.beltavan.territoires.network;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Liste des claims envoyée au client.
 */
public record ClaimsPayload(List<Entry> claims) implements CustomPacketPayload {

    /** Un claim : état, couleur, nation, marqueur capitale. */
    public record Entry(int state, int color, String nation, boolean capital) {}

    public static final Type<ClaimsPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("paxterritoires", "claims"));

    public static final StreamCodec<FriendlyByteBuf, ClaimsPayload> CODEC = StreamCodec.of(
            (buf, payload) -> buf.writeCollection(payload.claims, (b, e) -> {
                b.writeVarInt(e.state);
                // writeInt always takes 4 bytes, so a colour with the high bit set stays at 4
                // bytes. VarInt would need 5 bytes for any negative int, and readInt mirrors this
                // on the client.
                b.writeInt(e.color);
                b.writeUtf(e.nation);
                b.writeBoolean(e.capital);
            }),
            buf -> new ClaimsPayload(buf.readList(b -> new Entry(
                    b.readVarInt(), b.readInt(), b.readUtf(), b.readBoolean())))
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
