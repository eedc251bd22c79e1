/*
 * Sends the whole ATM screen state from server to client as one custom payload. CODEC writes the
 * record fields in declaration order, and the decoder lambda reads them back as constructor
 * arguments, which Java evaluates left to right. That puts the reads in the same order, so any
 * field added or moved must change both sides identically.
 */
package fr.beltavan.territoires.network;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * État complet de l'interface GAB, envoyé au client.
 */
public record AtmViewPayload(long pos, boolean open, String message, boolean messageIsError,
                             double balance, int notesHeld, String nation, int incomeTax,
                             int salary, String role, int minWage, long nextPayIn,
                             List<String> suggestions) implements CustomPacketPayload {

    public static final Type<AtmViewPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("paxterritoires", "atm_view"));

    /**
     * Integers go as VarInt, so small non-negative counts take one or two bytes. pos and nextPayIn
     * take a fixed 8 bytes each and balance an 8-byte double.
     */
    public static final StreamCodec<FriendlyByteBuf, AtmViewPayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeLong(p.pos);
                buf.writeBoolean(p.open);
                buf.writeUtf(p.message);
                buf.writeBoolean(p.messageIsError);
                buf.writeDouble(p.balance);
                buf.writeVarInt(p.notesHeld);
                buf.writeUtf(p.nation);
                buf.writeVarInt(p.incomeTax);
                buf.writeVarInt(p.salary);
                buf.writeUtf(p.role);
                buf.writeVarInt(p.minWage);
                buf.writeLong(p.nextPayIn);
                // writeCollection writes the list size as a VarInt before the strings, and
                // readList uses that size to know how many to read, so an empty list costs one
                // byte.
                buf.writeCollection(p.suggestions, (b, s) -> b.writeUtf(s));
            },
            buf -> new AtmViewPayload(buf.readLong(), buf.readBoolean(), buf.readUtf(),
                    buf.readBoolean(), buf.readDouble(), buf.readVarInt(),
                    buf.readUtf(), buf.readVarInt(), buf.readVarInt(), buf.readUtf(),
                    buf.readVarInt(), buf.readLong(), buf.readList(b -> b.readUtf()))
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
