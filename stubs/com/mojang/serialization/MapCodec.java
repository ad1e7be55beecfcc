// Stand-in for DataFixerUpper's MapCodec: decodes a value from the fields of a JSON object.
package com.mojang.serialization;

import com.google.gson.JsonObject;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.Function;

@FunctionalInterface
public interface MapCodec<A> {
    /** The value the object's fields hold; an IllegalArgumentException when a field is missing or malformed. */
    A decode(JsonObject object);

    /** This field as one member of a record; the getter is what encoding would read (not done here). */
    default <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return new RecordCodecBuilder<>(this, getter);
    }
}
