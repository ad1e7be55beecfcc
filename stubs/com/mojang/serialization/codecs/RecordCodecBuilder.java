// Stand-in for DataFixerUpper's RecordCodecBuilder: a record decoded field by field from a JSON object.
// Only the group sizes the project uses (2, 3, 6, 8).
package com.mojang.serialization.codecs;

import com.google.gson.JsonObject;
import com.mojang.serialization.MapCodec;
import java.util.function.BiFunction;
import java.util.function.Function;

public final class RecordCodecBuilder<O, F> {
    private final MapCodec<F> field;
    private final Function<O, F> getter;

    public RecordCodecBuilder(MapCodec<F> field, Function<O, F> getter) {
        this.field = field;
        this.getter = getter;
    }

    /**
     * A missing or malformed field throws out of the record's decode; DataFixerUpper reports it as
     * an error DataResult instead.
     */
    private F read(JsonObject object) { return field.decode(object); }

    /**
     * Returns whatever the builder yields as the codec; DataFixerUpper's mapCodec also encodes
     * through each field's getter, which nothing here ever calls.
     */
    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends MapCodec<O>> builder) {
        return builder.apply(new Instance<>());
    }

    public static final class Instance<O> {
        public <A, B> P2<O, A, B> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b) {
            return new P2<>(a, b);
        }

        public <A, B, C> P3<O, A, B, C> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c) {
            return new P3<>(a, b, c);
        }

        public <A, B, C, D, E, G> P6<O, A, B, C, D, E, G> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b,
                RecordCodecBuilder<O, C> c, RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e, RecordCodecBuilder<O, G> g) {
            return new P6<>(a, b, c, d, e, g);
        }

        public <A, B, C, D, E, G, H, I> P8<O, A, B, C, D, E, G, H, I> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b,
                RecordCodecBuilder<O, C> c, RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e, RecordCodecBuilder<O, G> g,
                RecordCodecBuilder<O, H> h, RecordCodecBuilder<O, I> i) {
            return new P8<>(a, b, c, d, e, g, h, i);
        }
    }

    public interface Function3<A, B, C, R> { R apply(A a, B b, C c); }

    public interface Function6<A, B, C, D, E, G, R> { R apply(A a, B b, C c, D d, E e, G g); }

    public interface Function8<A, B, C, D, E, G, H, I, R> { R apply(A a, B b, C c, D d, E e, G g, H h, I i); }

    public record P2<O, A, B>(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b) {
        /**
         * The instance is ignored here, while DataFixerUpper combines the field results through
         * it.
         */
        public MapCodec<O> apply(Instance<O> instance, BiFunction<A, B, O> make) {
            return json -> make.apply(a.read(json), b.read(json));
        }
    }

    public record P3<O, A, B, C>(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c) {
        public MapCodec<O> apply(Instance<O> instance, Function3<A, B, C, O> make) {
            return json -> make.apply(a.read(json), b.read(json), c.read(json));
        }
    }

    public record P6<O, A, B, C, D, E, G>(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c,
            RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e, RecordCodecBuilder<O, G> g) {
        public MapCodec<O> apply(Instance<O> instance, Function6<A, B, C, D, E, G, O> make) {
            return json -> make.apply(a.read(json), b.read(json), c.read(json), d.read(json), e.read(json), g.read(json));
        }
    }

    public record P8<O, A, B, C, D, E, G, H, I>(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c,
            RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e, RecordCodecBuilder<O, G> g, RecordCodecBuilder<O, H> h,
            RecordCodecBuilder<O, I> i) {
        public MapCodec<O> apply(Instance<O> instance, Function8<A, B, C, D, E, G, H, I, O> make) {
            return json -> make.apply(a.read(json), b.read(json), c.read(json), d.read(json), e.read(json), g.read(json),
                    h.read(json), i.read(json));
        }
    }
}
