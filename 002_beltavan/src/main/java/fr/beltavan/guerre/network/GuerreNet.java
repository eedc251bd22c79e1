/*
 * Declares the four payloads of an optional channel set at version "1": three server-to-client
 * payloads (a view as JSON, the map as JSON, frontline points) and one client-to-server action.
 * Each payload pairs a type id under the "paxguerre" namespace with a codec that bounds string
 * lengths. Senders check `hasChannel` so players without the client mod get nothing. Every handler
 * defers its work with `enqueueWork` before touching client hooks or `GuerreVue`.
 */
package fr.beltavan.guerre.network;

import fr.beltavan.guerre.client.ClientHooks;
import fr.beltavan.guerre.war.GuerreVue;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Réseau Guerre : canaux JSON (vue, carte), points et actions. */
public final class GuerreNet {
    private GuerreNet() {}

    /** Serveur → client : points de première ligne (CP) {state,x,z,label}. */
    public static void points(net.minecraft.server.level.ServerPlayer sp,
                              java.util.List<fr.beltavan.territoires.api.WarHooks.ControlPoint> pts) {
        // With optional registration, a client without the mod has no such channel, so returning
        // here skips the packet instead of sending something it cannot decode.
        if (!sp.connection.hasChannel(Points.TYPE)) return;
        // Point i fills indices 3i, 3i+1 and 3i+2 with state, x and z, so two points give a
        // six-int array.
        int[] a = new int[pts.size() * 3];
        java.util.List<String> labels = new java.util.ArrayList<>();
        for (int i = 0; i < pts.size(); i++) {
            var p = pts.get(i);
            a[i * 3] = p.state(); a[i * 3 + 1] = p.x(); a[i * 3 + 2] = p.z();
            // Cutting labels to 200 characters keeps each one under the 256 limit that the
            // `labels` codec enforces on encode.
            labels.add(p.label().length() > 200 ? p.label().substring(0, 200) : p.label());
        }
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(sp, new Points(a, labels));
    }

    /** Serveur → client : points de première ligne, {state, x, z} aplatis, avec libellés. */
    public record Points(int[] data, java.util.List<String> labels) implements CustomPacketPayload {
        public static final Type<Points> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("paxguerre", "points"));
        /**
         * The ints travel as a VAR_INT list, and the `map` step turns that List<Integer> into
         * int[] when reading and back when writing.
         */
        public static final StreamCodec<ByteBuf, Points> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list())
                        .map(l -> l.stream().mapToInt(Integer::intValue).toArray(), a -> java.util.Arrays.stream(a).boxed().toList()),
                Points::data,
                ByteBufCodecs.stringUtf8(256).apply(ByteBufCodecs.list()), Points::labels, Points::new);
        public Type<Points> type() { return TYPE; }
    }

    /** Serveur → client : la carte, en JSON. */
    public record Carte(String json) implements CustomPacketPayload {
        public static final Type<Carte> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("paxguerre", "carte"));
        /**
         * The JSON may run to 1_048_576 characters, the same limit that `Vue` uses.
         */
        public static final StreamCodec<ByteBuf, Carte> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(1_048_576), Carte::json, Carte::new);
        public Type<Carte> type() { return TYPE; }
    }

    /** Le client du joueur a-t-il le canal carte enregistré ? */
    public static boolean carte(net.minecraft.server.level.ServerPlayer sp) {
        return sp.connection.hasChannel(Carte.TYPE);
    }

    /** Serveur → client : ouvrir/afficher la carte. */
    public static void envoyerCarte(net.minecraft.server.level.ServerPlayer sp, String json) {
        // This sends without a channel check, unlike `points` and `envoyer`; `carte(sp)` is the
        // check that callers can run.
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(sp, new Carte(json));
    }

    /** Serveur → client : ouvrir cette vue (JSON). */
    public record Vue(String json) implements CustomPacketPayload {
        public static final Type<Vue> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("paxguerre", "vue"));
        public static final StreamCodec<ByteBuf, Vue> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(1_048_576), Vue::json, Vue::new);
        public Type<Vue> type() { return TYPE; }
    }

    /** Client → serveur : déclencher une action GuerreVue {action, arg}. */
    public record Action(String action, String arg) implements CustomPacketPayload {
        public static final Type<Action> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("paxguerre", "action"));
        /**
         * The action name is limited to 64 characters and its argument to 65_536.
         */
        public static final StreamCodec<ByteBuf, Action> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(64), Action::action,
                ByteBufCodecs.stringUtf8(65_536), Action::arg, Action::new);
        public Type<Action> type() { return TYPE; }
    }

    /** Registre optionnel : si le client n'a pas le mod, le canal est absent. */
    public static void register(RegisterPayloadHandlersEvent e) {
        // `optional()` lets players connect without this channel version, which is why every
        // sender tests `hasChannel`.
        final PayloadRegistrar r = e.registrar("1").optional();
        // The handler runs off the main thread, so the client hook is queued with `enqueueWork`
        // rather than called directly.
        r.playToClient(Vue.TYPE, Vue.CODEC, (p, ctx) -> ctx.enqueueWork(() -> ClientHooks.ouvrir(p.json())));
        r.playToClient(Carte.TYPE, Carte.CODEC, (p, ctx) -> ctx.enqueueWork(() -> ClientHooks.carte(p.json())));
        r.playToClient(Points.TYPE, Points.CODEC, (p, ctx) -> ctx.enqueueWork(() -> ClientHooks.points(p.data(), p.labels())));
        r.playToServer(Action.TYPE, Action.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            var pl = ctx.player();
            // Actions come from any client, so only a sender that resolves to a ServerPlayer is
            // dispatched to `GuerreVue`.
            if (pl instanceof ServerPlayer sp) GuerreVue.action(sp, p.action(), p.arg());
        }));
    }

    /**
     * Having the `Vue` channel is taken as proof that the player runs the client mod.
     */
    public static boolean client(ServerPlayer sp) {
        return sp.connection.hasChannel(Vue.TYPE);
    }

    public static void envoyer(ServerPlayer sp, String json) {
        if (client(sp)) PacketDistributor.sendToPlayer(sp, new Vue(json));
    }
}
