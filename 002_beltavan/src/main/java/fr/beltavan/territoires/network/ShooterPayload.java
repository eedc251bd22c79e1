/*
 * Carries an entity id and a tick count from server to client as two VarInts, in that order, under
 * the id paxterritoires:shooter. PaxNetwork registers it as client-bound and passes both fields to
 * TacticalTerminalFilter.shot.
 */
package fr.beltavan.territoires.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Identifiant d'entité et durée en ticks, transmis au filtre du terminal tactique. */
public record ShooterPayload(int entityId, int ticks) implements CustomPacketPayload {
    public static final Type<ShooterPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("paxterritoires", "shooter"));
    /**
     * The writer and reader must keep the same field order: id first, then ticks.
     */
    public static final StreamCodec<FriendlyByteBuf, ShooterPayload> CODEC = StreamCodec.of(
            (b, p) -> { b.writeVarInt(p.entityId); b.writeVarInt(p.ticks); },
            b -> new ShooterPayload(b.readVarInt(), b.readVarInt()));
    /**
     * Returns the shared TYPE constant so the registrar can match the payload to its codec.
     */
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
