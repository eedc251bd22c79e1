package fr.beltavan.territoires.network;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * État de l'interface de livraison.
 *
 * @param pos            position du bloc ouvert.
 * @param open           true → ouvre l'écran ; false → simple rafraîchissement.
 * @param title          titre de l'interface.
 * @param message        dernier message à afficher.
 * @param messageIsError couleur du message.
 * @param note           note de situation.
 * @param rows           lignes affichées.
 */
public record DeliveryViewPayload(long pos, boolean open, String title, String message,
                                  boolean messageIsError, String note,
                                  List<Row> rows) implements CustomPacketPayload {

    /** Une ligne de l'interface. */
    public record Row(String id, String label, String detail, String info, boolean ok) {
    }

    public static final Type<DeliveryViewPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("paxterritoires", "delivery_view"));

    /**
     * The field order must match the decoder argument order. A boolean and a string in the wrong
     * place would shift every following field.
     */
    public static final StreamCodec<FriendlyByteBuf, DeliveryViewPayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeLong(p.pos);
                buf.writeBoolean(p.open);
                buf.writeUtf(p.title);
                buf.writeUtf(p.message);
                buf.writeBoolean(p.messageIsError);
                buf.writeUtf(p.note);
                // Rows go through writeRow and readRow, so only that pair defines the row format.
                buf.writeCollection(p.rows, (b, r) -> writeRow(b, r));
            },
            buf -> new DeliveryViewPayload(buf.readLong(), buf.readBoolean(), buf.readUtf(),
                    buf.readUtf(), buf.readBoolean(), buf.readUtf(),
                    buf.readList(b -> readRow(b)))
    );

    /**
     * This field order must mirror readRow exactly. The four strings are the same type, so a swap
     * there would not fail; it would only mix up labels.
     */
    private static void writeRow(FriendlyByteBuf b, Row r) {
        b.writeUtf(r.id);
        b.writeUtf(r.label);
        b.writeUtf(r.detail);
        b.writeUtf(r.info);
        b.writeBoolean(r.ok);
    }

    /**
     * The arguments are evaluated left to right, which matches the Row component order and the
     * write order of writeRow.
     */
    private static Row readRow(FriendlyByteBuf b) {
        return new Row(b.readUtf(), b.readUtf(), b.readUtf(), b.readUtf(), b.readBoolean());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
