/*
 * Carries the build status of an assembling table's vehicle from server to client, keyed by the
 * open menu's container id. The codec always writes the id and the active flag. It writes the
 * vehicle name, progress, remaining ticks, stage and owner only when the payload is active.
 * Decoding mirrors this and rebuilds inactive payloads through inactive().
 */
package fr.beltavan.paxsbw.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Build status of the vehicle opened in the table, server -> client, sent while the menu is viewed. */
public record StatusPayload(int containerId, boolean active, Component vehicle,
                            float progress, long remainingTicks,
                            String stage, String owner) implements CustomPacketPayload {

    /**
     * Channel id. PaxNetwork also checks whether a connection has this channel to detect clients
     * with the mod.
     */
    public static final Type<StatusPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("paxsbw", "site_status"));
    public static final StreamCodec<RegistryFriendlyByteBuf, StatusPayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.containerId);
                buf.writeBoolean(p.active);
                if (p.active) {
                    ComponentSerialization.STREAM_CODEC.encode(buf, p.vehicle);
                    buf.writeFloat(p.progress);
                    buf.writeVarLong(p.remainingTicks);
                    buf.writeUtf(p.stage);
                    buf.writeUtf(p.owner);
                }
            },
            buf -> {
                int id = buf.readVarInt();
                // An inactive payload carries no further bytes, so the other fields take
                // inactive()'s placeholder values.
                if (!buf.readBoolean()) return inactive(id);
                // Arguments are evaluated left to right, so the reads follow the encoder's write
                // order.
                return new StatusPayload(id, true,
                        ComponentSerialization.STREAM_CODEC.decode(buf),
                        buf.readFloat(), buf.readVarLong(), buf.readUtf(), buf.readUtf());
            });

    public static StatusPayload inactive(int containerId) {
        return new StatusPayload(containerId, false, Component.empty(), 0, 0, "", "");
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
