/*
 * Sends every parcel, with its nation, owner, price, sale flag and friend list, together with the
 * player's nation, count, limits, account, focus and message. Parcels are written as a counted
 * collection of entries, each holding a nested list of friend strings. The player fields follow in
 * a fixed order, and the reader consumes them in the same sequence.
 */
package fr.beltavan.territoires.network;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Toutes les parcelles + limites (nombre par joueur, côté maximal) + compte du joueur. */
public record ParcelsPayload(List<Entry> parcels, String myNation, boolean manager, int myCount, int maxPerPlayer,
                             int maxSide, double account, String focus, String message, boolean error) implements CustomPacketPayload {

    public record Entry(String id, String nation, String nationName, int color, String name,
                        int x1, int z1, int x2, int z2, String owner, String ownerName, long price, boolean forSale,
                        List<String> friends) {
        /**
         * Bounds are inclusive on all four sides, so a parcel with x1 = 0 and x2 = 15 covers 16
         * columns. A point matches only when x1 ≤ x2 and z1 ≤ z2.
         */
        public boolean contains(int x, int z) { return x >= x1 && x <= x2 && z >= z1 && z <= z2; }
    }

    public static final Type<ParcelsPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("paxterritoires", "parcels"));

    public static final StreamCodec<FriendlyByteBuf, ParcelsPayload> CODEC = StreamCodec.of(
            (b, p) -> {
                b.writeCollection(p.parcels, (bb, e) -> {
                    bb.writeUtf(e.id); bb.writeUtf(e.nation); bb.writeUtf(e.nationName); bb.writeInt(e.color); bb.writeUtf(e.name);
                    bb.writeInt(e.x1); bb.writeInt(e.z1); bb.writeInt(e.x2); bb.writeInt(e.z2);
                    // price is a long sent as a VarLong, so small prices take few bytes; the
                    // reader must use readVarLong at this position.
                    bb.writeUtf(e.owner); bb.writeUtf(e.ownerName); bb.writeVarLong(e.price); bb.writeBoolean(e.forSale);
                    // Friends go as a nested, count-prefixed list of strings inside each entry and
                    // are read back with readList before the next entry starts.
                    bb.writeCollection(e.friends, (w, s) -> w.writeUtf(s));
                });
                b.writeUtf(p.myNation); b.writeBoolean(p.manager); b.writeVarInt(p.myCount); b.writeVarInt(p.maxPerPlayer); b.writeVarInt(p.maxSide);
                b.writeDouble(p.account); b.writeUtf(p.focus); b.writeUtf(p.message); b.writeBoolean(p.error);
            },
            b -> new ParcelsPayload(b.readList(bb -> new Entry(
                    bb.readUtf(), bb.readUtf(), bb.readUtf(), bb.readInt(), bb.readUtf(),
                    bb.readInt(), bb.readInt(), bb.readInt(), bb.readInt(),
                    bb.readUtf(), bb.readUtf(), bb.readVarLong(), bb.readBoolean(),
                    bb.readList(x -> x.readUtf()))),
                    b.readUtf(), b.readBoolean(), b.readVarInt(), b.readVarInt(), b.readVarInt(),
                    b.readDouble(), b.readUtf(), b.readUtf(), b.readBoolean()));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
