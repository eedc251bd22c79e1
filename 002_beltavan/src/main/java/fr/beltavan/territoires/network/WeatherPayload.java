/*
 * Sends the current weather to the client as one byte for the weather state, one boolean for
 * visibility and a VarInt for temperature, under the id paxterritoires:weather. PaxNetwork hands
 * the decoded record to ClientWeather.
 */
package fr.beltavan.territoires.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Météo courante envoyée au client (temps, visibilité, température). */
public record WeatherPayload(int temps, boolean visibilite, int temperature) implements CustomPacketPayload {
    public static final Type<WeatherPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("paxterritoires", "weather"));
    /**
     * temps travels as a single byte read back signed, so only values from -128 to 127 come back
     * unchanged; for example, 200 is read as -56. A negative temperature is allowed but takes five
     * VarInt bytes.
     */
    public static final StreamCodec<FriendlyByteBuf, WeatherPayload> CODEC = StreamCodec.of(
            (b, p) -> { b.writeByte(p.temps); b.writeBoolean(p.visibilite); b.writeVarInt(p.temperature); },
            b -> new WeatherPayload(b.readByte(), b.readBoolean(), b.readVarInt()));
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
