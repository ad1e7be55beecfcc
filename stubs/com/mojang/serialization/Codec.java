// Stand-in for DataFixerUpper's Codec: decodes a value from JSON (Gson), as the game's data loaders do.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.List;

@FunctionalInterface
public interface Codec<A> {
    Codec<Boolean> BOOL = json -> primitive(json, "a boolean", JsonPrimitive::isBoolean).getAsBoolean();
    Codec<Integer> INT = json -> primitive(json, "a number", JsonPrimitive::isNumber).getAsInt();
    Codec<Float> FLOAT = json -> primitive(json, "a number", JsonPrimitive::isNumber).getAsFloat();
    Codec<String> STRING = json -> primitive(json, "a string", JsonPrimitive::isString).getAsString();

    /** The value the JSON holds; an IllegalArgumentException when it holds none. */
    A decode(JsonElement json);

    /** Reads the value from JSON (the one format here); a failure is the result's error. */
    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        try {
            // The input is always cast to JsonElement, whatever ops is given, unlike
            // DataFixerUpper, which reads through the ops.
            return DataResult.success(decode((JsonElement) input));
        } catch (RuntimeException e) {
            return DataResult.error(String.valueOf(e.getMessage()));
        }
    }

    default Codec<List<A>> listOf() {
        return json -> {
            if (json == null || !json.isJsonArray()) throw new IllegalArgumentException("Not a list: " + json);
            List<A> out = new ArrayList<>();
            for (JsonElement e : json.getAsJsonArray()) out.add(decode(e));
            return out;
        };
    }

    /** A required field of an object. */
    default MapCodec<A> fieldOf(String name) {
        return object -> {
            if (!object.has(name)) throw new IllegalArgumentException("No key " + name + " in " + object);
            return decode(object.get(name));
        };
    }

    /** A field that falls back to the default when absent; a malformed value is still an error. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return object -> object.has(name) && !object.get(name).isJsonNull() ? decode(object.get(name)) : defaultValue;
    }

    private static JsonPrimitive primitive(JsonElement json, String what, java.util.function.Predicate<JsonPrimitive> kind) {
        if (json == null || !json.isJsonPrimitive() || !kind.test(json.getAsJsonPrimitive())) {
            throw new IllegalArgumentException("Not " + what + ": " + json);
        }
        return json.getAsJsonPrimitive();
    }
}
