/*
 * Carries one garage screen's state from server to client as a custom packet payload: the pad
 * position, pad counts, a note and a message, and three lists of rows for vehicles on pads, stored
 * vehicles and nations. The codec writes every field in declaration order. The reader rebuilds the
 * record by reading the fields back in that same order, relying on Java evaluating constructor
 * arguments left to right.
 */
package fr.beltavan.territoires.network;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Garage : emplacements, véhicules sur les emplacements et stockés + nations (si la vente est possible). */
public record GarageViewPayload(long pos, boolean open, String title, String message, boolean messageIsError,
                                int pads, int freePads, String note,
                                List<Row> onPads, List<Row> stored, boolean canSell, List<Row> nations) implements CustomPacketPayload {

    /**
     * One display line shared by all three lists; it uses the same four-field layout whichever
     * list it sits in.
     */
    public record Row(String id, String name, String info, boolean ok) {}

    public static final Type<GarageViewPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("paxterritoires", "garage_view"));

    /**
     * Any field added or moved here must be moved the same way in the reader below, because the
     * stream has no tags and a mismatch shifts every later read.
     */
    public static final StreamCodec<FriendlyByteBuf, GarageViewPayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeLong(p.pos); buf.writeBoolean(p.open); buf.writeUtf(p.title); buf.writeUtf(p.message);
                buf.writeBoolean(p.messageIsError); buf.writeVarInt(p.pads); buf.writeVarInt(p.freePads); buf.writeUtf(p.note);
                buf.writeCollection(p.onPads, (w, r) -> writeRow(w, r));
                buf.writeCollection(p.stored, (w, r) -> writeRow(w, r));
                buf.writeBoolean(p.canSell);
                buf.writeCollection(p.nations, (w, r) -> writeRow(w, r));
            },
            buf -> new GarageViewPayload(buf.readLong(), buf.readBoolean(), buf.readUtf(), buf.readUtf(), buf.readBoolean(),
                    buf.readVarInt(), buf.readVarInt(), buf.readUtf(),
                    buf.readList(b -> readRow(b)), buf.readList(b -> readRow(b)),
                    buf.readBoolean(), buf.readList(b -> readRow(b)))
    );

    private static void writeRow(FriendlyByteBuf b, Row r) { b.writeUtf(r.id); b.writeUtf(r.name); b.writeUtf(r.info); b.writeBoolean(r.ok); }
    private static Row readRow(FriendlyByteBuf b) { return new Row(b.readUtf(), b.readUtf(), b.readUtf(), b.readBoolean()); }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
