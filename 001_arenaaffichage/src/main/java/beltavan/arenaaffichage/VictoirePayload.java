/*
 * Server-to-client winner announcement: the name, kill count and number of tributes, plus a flag.
 * The flag picks a thin top strip over the large central banner and a shorter display time.
 */
package beltavan.arenaaffichage;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Serveur → client. Annonce du vainqueur (grand bandeau ou bande discrète). */
public record VictoirePayload(String nom, int kills, int tributs, boolean discret) implements CustomPacketPayload {

    public static final Type<VictoirePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("paxarena", "victoire"));

    /**
     * Wire order follows the record: the UTF-8 name, two VarInts, then a boolean.
     */
    public static final StreamCodec<ByteBuf, VictoirePayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, VictoirePayload::nom,
            ByteBufCodecs.VAR_INT, VictoirePayload::kills,
            ByteBufCodecs.VAR_INT, VictoirePayload::tributs,
            ByteBufCodecs.BOOL, VictoirePayload::discret,
            VictoirePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
