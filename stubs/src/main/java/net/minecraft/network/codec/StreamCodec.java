// Stand-in for Minecraft (not served): a codec that writes and reads values over a netty buffer.
package net.minecraft.network.codec;

import java.util.function.Function;

public interface StreamCodec<B, V> extends StreamDecoder<B, V>, StreamEncoder<B, V> {

    /**
     * No ofMember here; Minecraft's StreamCodec also builds a codec from a StreamMemberEncoder.
     */
    static <B, V> StreamCodec<B, V> of(StreamEncoder<B, V> encoder, StreamDecoder<B, V> decoder) {
        return new StreamCodec<>() {
            @Override public V decode(B b) { return decoder.decode(b); }
            @Override public void encode(B b, V v) { encoder.encode(b, v); }
        };
    }


    static <B, V> StreamCodec<B, V> unit(V value) {
        // Writes nothing for any value, unlike Minecraft, which throws IllegalStateException when
        // the value is not the unit.
        return of((b, v) -> { }, b -> value);
    }

    default <O> StreamCodec<B, O> apply(CodecOperation<B, V, O> op) {
        return op.apply(this);
    }

    default <O> StreamCodec<B, O> map(Function<? super V, ? extends O> to, Function<? super O, ? extends V> from) {
        StreamCodec<B, V> self = this;
        return of((b, o) -> self.encode(b, from.apply(o)), b -> to.apply(self.decode(b)));
    }


    @FunctionalInterface
    interface CodecOperation<B, S, T> {
        StreamCodec<B, T> apply(StreamCodec<B, S> codec);
    }

    static <B, C, T1> StreamCodec<B, C> composite(
            StreamCodec<? super B, T1> c1, Function<C, T1> g1,
            Function<T1, C> f) {
        return of((b, v) -> c1.encode(b, g1.apply(v)), b -> f.apply(c1.decode(b)));
    }

    static <B, C, T1, T2> StreamCodec<B, C> composite(
            StreamCodec<? super B, T1> c1, Function<C, T1> g1,
            StreamCodec<? super B, T2> c2, Function<C, T2> g2,
            java.util.function.BiFunction<T1, T2, C> f) {
        return of((b, v) -> { c1.encode(b, g1.apply(v)); c2.encode(b, g2.apply(v)); },
                b -> f.apply(c1.decode(b), c2.decode(b)));
    }

    static <B, C, T1, T2, T3> StreamCodec<B, C> composite(
            StreamCodec<? super B, T1> c1, Function<C, T1> g1,
            StreamCodec<? super B, T2> c2, Function<C, T2> g2,
            StreamCodec<? super B, T3> c3, Function<C, T3> g3,
            Function3<T1, T2, T3, C> f) {
        return of((b, v) -> { c1.encode(b, g1.apply(v)); c2.encode(b, g2.apply(v)); c3.encode(b, g3.apply(v)); },
                b -> { T1 a1 = c1.decode(b); T2 a2 = c2.decode(b); return f.apply(a1, a2, c3.decode(b)); });
    }

    static <B, C, T1, T2, T3, T4> StreamCodec<B, C> composite(
            StreamCodec<? super B, T1> c1, Function<C, T1> g1,
            StreamCodec<? super B, T2> c2, Function<C, T2> g2,
            StreamCodec<? super B, T3> c3, Function<C, T3> g3,
            StreamCodec<? super B, T4> c4, Function<C, T4> g4,
            Function4<T1, T2, T3, T4, C> f) {
        return of((b, v) -> { c1.encode(b, g1.apply(v)); c2.encode(b, g2.apply(v)); c3.encode(b, g3.apply(v)); c4.encode(b, g4.apply(v)); },
                b -> { T1 a1 = c1.decode(b); T2 a2 = c2.decode(b); T3 a3 = c3.decode(b); return f.apply(a1, a2, a3, c4.decode(b)); });
    }

    static <B, C, T1, T2, T3, T4, T5> StreamCodec<B, C> composite(
            StreamCodec<? super B, T1> c1, Function<C, T1> g1,
            StreamCodec<? super B, T2> c2, Function<C, T2> g2,
            StreamCodec<? super B, T3> c3, Function<C, T3> g3,
            StreamCodec<? super B, T4> c4, Function<C, T4> g4,
            StreamCodec<? super B, T5> c5, Function<C, T5> g5,
            Function5<T1, T2, T3, T4, T5, C> f) {
        return of((b, v) -> { c1.encode(b, g1.apply(v)); c2.encode(b, g2.apply(v)); c3.encode(b, g3.apply(v)); c4.encode(b, g4.apply(v)); c5.encode(b, g5.apply(v)); },
                b -> { T1 a1 = c1.decode(b); T2 a2 = c2.decode(b); T3 a3 = c3.decode(b); T4 a4 = c4.decode(b); return f.apply(a1, a2, a3, a4, c5.decode(b)); });
    }

    static <B, C, T1, T2, T3, T4, T5, T6> StreamCodec<B, C> composite(
            StreamCodec<? super B, T1> c1, Function<C, T1> g1,
            StreamCodec<? super B, T2> c2, Function<C, T2> g2,
            StreamCodec<? super B, T3> c3, Function<C, T3> g3,
            StreamCodec<? super B, T4> c4, Function<C, T4> g4,
            StreamCodec<? super B, T5> c5, Function<C, T5> g5,
            StreamCodec<? super B, T6> c6, Function<C, T6> g6,
            Function6<T1, T2, T3, T4, T5, T6, C> f) {
        return of((b, v) -> { c1.encode(b, g1.apply(v)); c2.encode(b, g2.apply(v)); c3.encode(b, g3.apply(v)); c4.encode(b, g4.apply(v)); c5.encode(b, g5.apply(v)); c6.encode(b, g6.apply(v)); },
                b -> { T1 a1 = c1.decode(b); T2 a2 = c2.decode(b); T3 a3 = c3.decode(b); T4 a4 = c4.decode(b); T5 a5 = c5.decode(b); return f.apply(a1, a2, a3, a4, a5, c6.decode(b)); });
    }

    @FunctionalInterface interface Function3<A, B, C, R> { R apply(A a, B b, C c); }
    @FunctionalInterface interface Function4<A, B, C, D, R> { R apply(A a, B b, C c, D d); }
    @FunctionalInterface interface Function5<A, B, C, D, E, R> { R apply(A a, B b, C c, D d, E e); }
    @FunctionalInterface interface Function6<A, B, C, D, E, F, R> { R apply(A a, B b, C c, D d, E e, F f); }
}
