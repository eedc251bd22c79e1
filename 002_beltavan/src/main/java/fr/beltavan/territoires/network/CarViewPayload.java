/*
 * Sends the car garage state to the client: balance, treasury access, nation, VAT and a warning,
 * plus a flat list of lock entries. The client looks up a model's lock reason with lockOf. The
 * codec writes fields in component order, and the decoder's constructor arguments read them in
 * that same order.
 */
package fr.beltavan.territoires.network;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Etat du garage auto envoye au client.
 *
 * @param locks paires "modele|raison".
 */
public record CarViewPayload(long pos, boolean open, String message, boolean messageIsError,
                             double balance, double treasury, boolean canUseTreasury,
                             String nation, int vatPct, String warning,
                             List<String> locks) implements CustomPacketPayload {

    public static final Type<CarViewPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("paxterritoires", "car_view"));

    /**
     * Both doubles are fixed 8-byte values, and vatPct is a VarInt. The locks list is prefixed by
     * its size, so readList knows how many strings follow.
     */
    public static final StreamCodec<FriendlyByteBuf, CarViewPayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeLong(p.pos);
                buf.writeBoolean(p.open);
                buf.writeUtf(p.message);
                buf.writeBoolean(p.messageIsError);
                buf.writeDouble(p.balance);
                buf.writeDouble(p.treasury);
                buf.writeBoolean(p.canUseTreasury);
                buf.writeUtf(p.nation);
                buf.writeVarInt(p.vatPct);
                buf.writeUtf(p.warning);
                buf.writeCollection(p.locks, (b, s) -> b.writeUtf(s));
            },
            buf -> new CarViewPayload(buf.readLong(), buf.readBoolean(), buf.readUtf(),
                    buf.readBoolean(), buf.readDouble(), buf.readDouble(), buf.readBoolean(),
                    buf.readUtf(), buf.readVarInt(), buf.readUtf(), buf.readList(b -> b.readUtf()))
    );

    /** Raison du verrou d'un modele, "Indisponible." si le modele n'est pas liste. */
    public String lockOf(String model) {
        // Scans entries in list order and splits each at its first '|'. For model "sedan" and
        // entry "sedan|Too poor.", the index is 5, the prefix matches and "Too poor." is returned.
        // The first match wins, and a reason may itself contain '|'. Entries with no '|' (index
        // -1) or starting with it (index 0) are skipped, ending at the default.
        for (String s : locks) {
            int i = s.indexOf('|');
            if (i > 0 && s.substring(0, i).equals(model)) return s.substring(i + 1);
        }
        return "Indisponible.";
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
