/*
 * Defines the two payloads of the bed map. Vue carries a list of named bed positions plus a
 * capital flag, a camp string, three coordinates and a waiting value, and Choix carries back a
 * single integer. Each record pairs a Type id in the "paxterritoires" namespace with a StreamCodec
 * whose writer and reader use the same field order.
 */
package fr.beltavan.territoires.lits;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Paquets de la carte des lits : la vue envoyée au client et le choix qu'il renvoie. */
public final class LitsPayloads {
    private LitsPayloads() {}

    /** Un lit affiché au joueur. */
    public record Lit(String nom, int x, int y, int z) {}

    /**
     * Wire order is a varint count, then per bed a name of at most 64 chars and three ints, then
     * the boolean, the camp (at most 128 chars), cx, cy, cz as ints and attente as a varint; the
     * reader lambda must consume fields in exactly this order.
     */
    public record Vue(List<Lit> lits, boolean capitale, String camp, int cx, int cy, int cz, int attente)
            implements CustomPacketPayload {
        public static final Type<Vue> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("paxterritoires", "lits_vue"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Vue> CODEC = StreamCodec.of(
                (b, v) -> { b.writeVarInt(v.lits.size());
                    for (var l : v.lits) { b.writeUtf(l.nom, 64); b.writeInt(l.x); b.writeInt(l.y); b.writeInt(l.z); }
                    b.writeBoolean(v.capitale); b.writeUtf(v.camp, 128);
                    b.writeInt(v.cx); b.writeInt(v.cy); b.writeInt(v.cz); b.writeVarInt(v.attente); },
                b -> { List<Lit> l = new ArrayList<>();
                    // Au plus 16 lits lus, quelle que soit la taille annoncée.
                    for (int i = Math.min(16, b.readVarInt()); i > 0; i--)
                        l.add(new Lit(b.readUtf(64), b.readInt(), b.readInt(), b.readInt()));
                    return new Vue(l, b.readBoolean(), b.readUtf(128), b.readInt(), b.readInt(), b.readInt(), b.readVarInt()); });

        /**
         * Returning TYPE lets the network layer route this payload by its id.
         */
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Choix du joueur : un index de la liste, CAPITALE ou CAMP. */
    public record Choix(int choix) implements CustomPacketPayload {
        /**
         * The two sentinels sit at 99 and 98, well above any index the Vue reader can produce,
         * since it keeps at most 16 beds.
         */
        public static final int CAPITALE = 99;
        public static final int CAMP = 98;
        public static final Type<Choix> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("paxterritoires", "lits_choix"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Choix> CODEC = StreamCodec.of(
                (b, c) -> b.writeVarInt(c.choix), b -> new Choix(b.readVarInt()));

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
