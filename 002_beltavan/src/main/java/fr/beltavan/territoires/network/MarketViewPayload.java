/*
 * Ships the market view to the client: a list of goods rows carrying stock and 24-hour sales, a
 * list of buy rows, account and treasury balances, an income-tax value, a status message, and a
 * bought quantity and cost. Both row lists and the scalars between them are written in one fixed
 * sequence. The reader nests its reads inside the constructor call in that same order.
 */
package fr.beltavan.territoires.network;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Vue du marché : lignes de marchandises, lignes d'achat et comptes. */
public record MarketViewPayload(List<Row> rows, boolean canUseStock, double account, double treasury, int incomeTax, String message,
                                boolean messageIsError, List<BuyRow> buys, int boughtQty, double boughtCost) implements CustomPacketPayload {

    /** Une ligne d'achat : prix, offre disponible et quota. */
    public record BuyRow(String id, String item, String name, double price, double basePrice,
                         int supply, int quota, long refillIn, int inInventory) {}

    /**
     * inStock : quantité en stock ; sold24h : ventes des dernières 24h.
     */
    public record Row(String id, String item, String name, double price, double basePrice,
                      int demand, int quota, long refillIn, int inInventory,
                      int inStock, int sold24h) {}

    public static final CustomPacketPayload.Type<MarketViewPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("paxterritoires", "market_view"));

    /**
     * Counts go out as VarInts, while refillIn is a fixed eight-byte long and prices and balances
     * are eight-byte doubles; each read call below must use the matching width.
     */
    public static final StreamCodec<FriendlyByteBuf, MarketViewPayload> CODEC = StreamCodec.of(
            (b, p) -> {
                b.writeCollection(p.rows, (bb, r) -> {
                    bb.writeUtf(r.id); bb.writeUtf(r.item); bb.writeUtf(r.name);
                    bb.writeDouble(r.price); bb.writeDouble(r.basePrice);
                    bb.writeVarInt(r.demand); bb.writeVarInt(r.quota); bb.writeLong(r.refillIn);
                    bb.writeVarInt(r.inInventory); bb.writeVarInt(r.inStock); bb.writeVarInt(r.sold24h);
                });
                b.writeBoolean(p.canUseStock); b.writeDouble(p.account); b.writeDouble(p.treasury); b.writeVarInt(p.incomeTax);
                b.writeUtf(p.message); b.writeBoolean(p.messageIsError);
                // A BuyRow carries supply where a Row carries demand, and it has no stock or sales
                // fields. Its nine-field layout must therefore be kept separate from the
                // eleven-field Row layout above.
                b.writeCollection(p.buys, (bb, r) -> {
                    bb.writeUtf(r.id); bb.writeUtf(r.item); bb.writeUtf(r.name);
                    bb.writeDouble(r.price); bb.writeDouble(r.basePrice);
                    bb.writeVarInt(r.supply); bb.writeVarInt(r.quota); bb.writeLong(r.refillIn); bb.writeVarInt(r.inInventory);
                });
                // These two values close the stream and are the last two constructor arguments the
                // reader consumes.
                b.writeVarInt(p.boughtQty); b.writeDouble(p.boughtCost);
            },
            b -> new MarketViewPayload(b.readList(bb -> new Row(bb.readUtf(), bb.readUtf(), bb.readUtf(),
                    bb.readDouble(), bb.readDouble(), bb.readVarInt(), bb.readVarInt(), bb.readLong(),
                    bb.readVarInt(), bb.readVarInt(), bb.readVarInt())),
                    b.readBoolean(), b.readDouble(), b.readDouble(), b.readVarInt(), b.readUtf(), b.readBoolean(),
                    b.readList(bb -> new BuyRow(bb.readUtf(), bb.readUtf(), bb.readUtf(),
                            bb.readDouble(), bb.readDouble(), bb.readVarInt(), bb.readVarInt(),
                            bb.readLong(), bb.readVarInt())),
                    b.readVarInt(), b.readDouble())
    );

    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
