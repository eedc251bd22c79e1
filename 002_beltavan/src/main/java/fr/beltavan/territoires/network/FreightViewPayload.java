/*
 * Sends the freight control post state to the client, for either a block or a ship as chosen by
 * the ship flag. It carries capacity figures (used, total, containers), wagon values, and the
 * order rows with their availability. It also carries the running missions with their progress,
 * the home coordinates, stop and dwell limits, and a status message. The encoder lambda writes
 * every top-level component in declaration order, nesting the order and run rows as sized lists.
 * The decoder reads them back as constructor arguments in the same left-to-right order.
 */
package fr.beltavan.territoires.network;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * État du transport de fret pour le poste de contrôle (bloc ou navire).
 */
public record FreightViewPayload(long pos, boolean ship, String title, String carrier,
                                 boolean canDrive, int used, int total, int containers,
                                 List<Integer> wagons, List<OrderRow> orders,
                                 List<RunRow> runs, int homeX, int homeZ,
                                 int maxStops, double dwellMin,
                                 boolean busy, String message, boolean error)
        implements CustomPacketPayload {

    /** Un ordre de fret. Si {@code available} est faux,
     *  {@code problem} dit pourquoi. */
    public record OrderRow(String id, String label, String clientId, String clientName,
                           int clientColor, String clientFlag,
                           String item, int qty, int stacks, boolean available,
                           String problem, int destX, int destZ) {
    }

    /** Une mission en cours : destination et progression. */
    public record RunRow(String title, String detail, double progress, boolean atQuay) {
    }

    public static final Type<FreightViewPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("paxterritoires", "freight_view"));

    /**
     * The decoder's reads must match these writes one for one. For example, swapping used and
     * total here without swapping them below would silently exchange the two values on the client.
     */
    public static final StreamCodec<FriendlyByteBuf, FreightViewPayload> CODEC = StreamCodec.of(
            (b, p) -> {
                b.writeLong(p.pos);
                b.writeBoolean(p.ship);
                b.writeUtf(p.title);
                b.writeUtf(p.carrier);
                b.writeBoolean(p.canDrive);
                b.writeVarInt(p.used);
                b.writeVarInt(p.total);
                b.writeVarInt(p.containers);
                // Each wagon value is a VarInt after the list size, and
                // FriendlyByteBuf::readVarInt reads it back as a boxed Integer.
                b.writeCollection(p.wagons, (wb, n) -> wb.writeVarInt(n));
                // Each order row writes its thirteen fields in component order, and the OrderRow
                // constructor in the decoder reads them in that order. A row's problem string is
                // sent even when available is true.
                b.writeCollection(p.orders, (wb, o) -> {
                    wb.writeUtf(o.id);
                    wb.writeUtf(o.label);
                    wb.writeUtf(o.clientId);
                    wb.writeUtf(o.clientName);
                    wb.writeInt(o.clientColor);
                    wb.writeUtf(o.clientFlag);
                    wb.writeUtf(o.item);
                    wb.writeVarInt(o.qty);
                    wb.writeVarInt(o.stacks);
                    wb.writeBoolean(o.available);
                    wb.writeUtf(o.problem);
                    // Destination coordinates use fixed 4-byte ints because they can be negative.
                    // A negative value would cost 5 bytes as a VarInt.
                    wb.writeInt(o.destX);
                    wb.writeInt(o.destZ);
                });
                b.writeCollection(p.runs, (wb, r) -> {
                    wb.writeUtf(r.title);
                    wb.writeUtf(r.detail);
                    // progress crosses as a full 8-byte double, so the client gets the exact
                    // server value.
                    wb.writeDouble(r.progress);
                    wb.writeBoolean(r.atQuay);
                });
                // homeX and homeZ follow the two lists, so the client must read both lists fully
                // before reaching them.
                b.writeInt(p.homeX);
                b.writeInt(p.homeZ);
                b.writeVarInt(p.maxStops);
                b.writeDouble(p.dwellMin);
                b.writeBoolean(p.busy);
                b.writeUtf(p.message);
                // error is the last field, so a reader that consumed one byte too few or too many
                // earlier would misread it or fail here.
                b.writeBoolean(p.error);
            },
            buf -> new FreightViewPayload(buf.readLong(), buf.readBoolean(), buf.readUtf(),
                    buf.readUtf(), buf.readBoolean(), buf.readVarInt(), buf.readVarInt(),
                    buf.readVarInt(), buf.readList(FriendlyByteBuf::readVarInt),
                    buf.readList(b -> new OrderRow(b.readUtf(), b.readUtf(), b.readUtf(),
                            b.readUtf(), b.readInt(), b.readUtf(), b.readUtf(),
                            b.readVarInt(), b.readVarInt(), b.readBoolean(), b.readUtf(),
                            b.readInt(), b.readInt())),
                    buf.readList(b -> new RunRow(b.readUtf(), b.readUtf(), b.readDouble(), b.readBoolean())),
                    buf.readInt(), buf.readInt(), buf.readVarInt(), buf.readDouble(),
                    buf.readBoolean(), buf.readUtf(), buf.readBoolean()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
