/*
 * Carries the build sites near a player from server to client as one list. The codec writes a
 * length-prefixed collection and, for each site, its nine fields in a fixed order; the reader
 * rebuilds each Site by reading the same fields in the same order. A field added, removed or
 * reordered in one lambda must change identically in the other, or every later value in the packet
 * is misread.
 */
package fr.beltavan.paxsbw.network;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Build sites near the player, server -> client; an empty list clears the client. */
public record SitesPayload(List<Site> sites) implements CustomPacketPayload {

    /** One site: the vehicle entity id, its ground centre, yaw and height, and the build progress. */
    public record Site(UUID id, String entity, double x, double y, double z,
                       float yaw, float height, float progress, long durationTicks) {}

    /**
     * The channel id "paxsbw:sites" is what both sides use to match this payload to its codec.
     */
    public static final Type<SitesPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("paxsbw", "sites"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SitesPayload> CODEC = StreamCodec.of(
            (buf, p) -> buf.writeCollection(p.sites, (b, s) -> {
                b.writeUUID(s.id);
                b.writeUtf(s.entity);
                b.writeDouble(s.x);
                b.writeDouble(s.y);
                b.writeDouble(s.z);
                b.writeFloat(s.yaw);
                b.writeFloat(s.height);
                b.writeFloat(s.progress);
                // The duration goes as a VarLong, so small tick counts take fewer bytes than a
                // fixed eight-byte long.
                b.writeVarLong(s.durationTicks);
            }),
            buf -> new SitesPayload(buf.readList(b -> new Site(b.readUUID(), b.readUtf(),
                    b.readDouble(), b.readDouble(), b.readDouble(),
                    b.readFloat(), b.readFloat(), b.readFloat(), b.readVarLong()))));

    /**
     * Returns the shared TYPE so the network layer routes this payload to the codec registered
     * under that id.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
