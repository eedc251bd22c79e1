/*
 * Carries one Nation-tab action as an action name, a free-form text argument and the current tab
 * index, identified by its own payload type.
 */
package fr.beltavan.territoires.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Action de l'onglet Nation : nom de l'action, argument et onglet courant. */
public record NationActionPayload(String action, String arg, int tab) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<NationActionPayload> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("paxterritoires", "nation_action"));

    /**
     * Both sides use the same field order: action capped at 64 characters, arg at 8192, then tab
     * as a VarInt. A string over its cap fails to encode or decode.
     */
    public static final StreamCodec<FriendlyByteBuf, NationActionPayload> CODEC = StreamCodec.of(
            (b, p) -> { b.writeUtf(p.action, 64); b.writeUtf(p.arg, 8192); b.writeVarInt(p.tab); },
            b -> new NationActionPayload(b.readUtf(64), b.readUtf(8192), b.readVarInt()));

    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
