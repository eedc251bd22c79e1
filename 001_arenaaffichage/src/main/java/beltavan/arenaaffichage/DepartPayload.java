/*
 * Server-to-client message for the start banner: the seconds left, the countdown total used to
 * fill the progress bar, and the tribute count shown at launch. Zero or fewer seconds means the
 * launch.
 */
package beltavan.arenaaffichage;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Serveur → client. Bandeau de début de partie : compte à rebours (secondes) puis lancement. */
public record DepartPayload(int secondes, int total, int tributs) implements CustomPacketPayload {

    public static final Type<DepartPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("paxarena", "depart"));

    /**
     * Three VarInts in record order; this field order is the wire format, so reordering changes
     * what is decoded.
     */
    public static final StreamCodec<ByteBuf, DepartPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, DepartPayload::secondes,
            ByteBufCodecs.VAR_INT, DepartPayload::total,
            ByteBufCodecs.VAR_INT, DepartPayload::tributs,
            DepartPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
