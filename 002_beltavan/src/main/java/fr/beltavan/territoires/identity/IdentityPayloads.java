/*
 * Network payloads for the identity card exchange. Each record carries a type id in the
 * "paxterritoires" namespace and a stream codec whose reader takes the fields in the same order
 * the writer puts them. Open goes from server to client with an error text, which may be empty.
 * Submit returns the form's name and age, and Show carries a card plus the owner's nation details
 * for display.
 */
package fr.beltavan.territoires.identity;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public final class IdentityPayloads {
    private IdentityPayloads() {}
    /**
     * Each payload passes a distinct path here, so the three types never share an id.
     */
    static ResourceLocation id(String p) { return ResourceLocation.fromNamespaceAndPath("paxterritoires", p); }

    /** serveur → joueur sans carte : ouvre le formulaire */
    public record Open(String message) implements CustomPacketPayload {
        public static final Type<Open> TYPE = new Type<>(id("identite_ouvrir"));
        /**
         * Writer and reader use the same 512-character limit; changing one side without the other
         * breaks decoding.
         */
        public static final StreamCodec<FriendlyByteBuf, Open> CODEC = StreamCodec.of(
                (b, p) -> b.writeUtf(p.message, 512), b -> new Open(b.readUtf(512)));
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** client → serveur : nom choisi */
    public record Submit(String first, String last, int age) implements CustomPacketPayload {
        public static final Type<Submit> TYPE = new Type<>(id("identite_envoyer"));
        /**
         * Names are capped at 64 characters and age is a VarInt. The server still validates both
         * in IdentityService.create, because the client can send any value here.
         */
        public static final StreamCodec<FriendlyByteBuf, Submit> CODEC = StreamCodec.of(
                (b, p) -> { b.writeUtf(p.first, 64); b.writeUtf(p.last, 64); b.writeVarInt(p.age); },
                b -> new Submit(b.readUtf(64), b.readUtf(64), b.readVarInt()));
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** serveur → client : carte à afficher (son propre clic droit, ou celle que l'on montre) */
    public record Show(String owner, String first, String last, int age, String number, long issued,
                       String nation, int color, String flag, String rank, String shownBy) implements CustomPacketPayload {
        public static final Type<Show> TYPE = new Type<>(id("identite_montrer"));
        /**
         * Eleven fields in a fixed order, strings with the default length limit. color is a full
         * int so values such as the grey 0x808080 fallback fit. Any field added must be written
         * and read at the same position.
         */
        public static final StreamCodec<FriendlyByteBuf, Show> CODEC = StreamCodec.of(
                (b, p) -> { b.writeUtf(p.owner); b.writeUtf(p.first); b.writeUtf(p.last); b.writeVarInt(p.age);
                    b.writeUtf(p.number); b.writeLong(p.issued); b.writeUtf(p.nation); b.writeInt(p.color);
                    b.writeUtf(p.flag); b.writeUtf(p.rank); b.writeUtf(p.shownBy); },
                b -> new Show(b.readUtf(), b.readUtf(), b.readUtf(), b.readVarInt(), b.readUtf(),
                        b.readLong(), b.readUtf(), b.readInt(), b.readUtf(), b.readUtf(), b.readUtf()));
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
