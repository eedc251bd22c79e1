/*
 * Carries the whole leaderboard from server to client: the rows in server order, plus the index of
 * the receiving player's row. EcranClassement treats a negative index as unranked.
 */
package beltavan.arenaaffichage;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Serveur → client. Le classement global complet + le rang du joueur. L'ordre est celui du
 *  serveur : le client n'a qu'à le dérouler. */
public record ClassementPayload(List<ClassementPayload.Ligne> lignes, int moi) implements CustomPacketPayload {

    public static final Type<ClassementPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("paxarena", "classement"));

    /**
     * Decoding rejects lists of more than 1000 rows. Fields are read in the order listed, the rows
     * first and then moi as a VarInt.
     */
    public static final StreamCodec<ByteBuf, ClassementPayload> CODEC = StreamCodec.composite(
            Ligne.CODEC.apply(ByteBufCodecs.list(1000)), ClassementPayload::lignes,
            ByteBufCodecs.VAR_INT, ClassementPayload::moi,
            ClassementPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /** Une ligne du tableau. */
    public record Ligne(String nom, int parties, int victoires, int kills) {
        /**
         * Row fields go on the wire in declaration order, the name as UTF-8 and then three
         * VarInts.
         */
        static final StreamCodec<ByteBuf, Ligne> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Ligne::nom,
                ByteBufCodecs.VAR_INT, Ligne::parties,
                ByteBufCodecs.VAR_INT, Ligne::victoires,
                ByteBufCodecs.VAR_INT, Ligne::kills,
                Ligne::new);
    }
}
