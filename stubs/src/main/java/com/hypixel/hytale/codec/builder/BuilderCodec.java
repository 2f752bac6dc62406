// Stand-in of the Hytale server API (not the real server): decodes event data (key -> string) into a
// fresh T through the field setters; an absent key leaves its field untouched.
package com.hypixel.hytale.codec.builder;

import com.hypixel.hytale.codec.KeyedCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

public class BuilderCodec<T> {

    private final Supplier<T> factory;
    private final List<FieldStep<T, ?>> fields;

    private BuilderCodec(Supplier<T> factory, List<FieldStep<T, ?>> fields) {
        this.factory = factory;
        this.fields = List.copyOf(fields);
    }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> factory) {
        return new Builder<>(factory);
    }

    public T decode(Map<String, String> data) {
        T out = factory.get();
        for (FieldStep<T, ?> field : fields) {
            field.decodeInto(out, data);
        }
        return out;
    }

    public static class Builder<T> {

        private final Supplier<T> factory;
        private final List<FieldStep<T, ?>> fields = new ArrayList<>();

        private Builder(Supplier<T> factory) {
            this.factory = factory;
        }

        /**
         * The getter is dropped because this stub only decodes, while the server's codec also uses
         * the getter to encode.
         */
        public <F> FieldStep<T, F> append(KeyedCodec<F> key, BiConsumer<T, F> setter, Function<T, F> getter) {
            return new FieldStep<>(this, key, setter);
        }

        public BuilderCodec<T> build() {
            return new BuilderCodec<>(factory, fields);
        }
    }

    /** One field being appended; add() commits it and returns the builder. */
    public static class FieldStep<T, F> {

        private final Builder<T> builder;
        private final KeyedCodec<F> key;
        private final BiConsumer<T, F> setter;

        private FieldStep(Builder<T> builder, KeyedCodec<F> key, BiConsumer<T, F> setter) {
            this.builder = builder;
            this.key = key;
            this.setter = setter;
        }

        public Builder<T> add() {
            builder.fields.add(this);
            return builder;
        }

        private void decodeInto(T target, Map<String, String> data) {
            String raw = data.get(key.getKey());
            if (raw != null) {
                setter.accept(target, key.getCodec().decode(raw));
            }
        }
    }
}
