/*
 * Record sent from client to server holding the ids of the client's loaded mods. The codec writes
 * a count followed by each id as a UTF string, and reads them back into a list in the same order.
 */
package fr.beltavan.territoires.anticheat;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client → serveur : ids des mods chargés par le client, envoyés à la connexion. */
public record ModReportPayload(List<String> mods) implements CustomPacketPayload {

    /**
     * Clients look up this id on the connection to decide whether the server accepts the report.
     */
    public static final Type<ModReportPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("paxterritoires", "mod_report"));

    public static final StreamCodec<FriendlyByteBuf, ModReportPayload> CODEC =
            StreamCodec.of(
                    (buf, p) -> buf.writeCollection(p.mods, (b, s) -> b.writeUtf(s)),
                    buf -> new ModReportPayload(buf.readList(b -> b.readUtf()))
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
