// Stand-in for Mojang's com.mojang.serialization.MapCodec (com.mojang:datafixerupper is not served here): decodes a
// value from the fields of a JSON object.
package com.mojang.serialization;

import java.util.function.Function;
import java.util.function.Supplier;

import com.google.gson.JsonObject;
import com.mojang.serialization.codecs.RecordCodecBuilder;

@FunctionalInterface
public interface MapCodec<A> {
    DataResult<A> decode(JsonObject object);

    static <A> MapCodec<A> unit(Supplier<A> value) {
        return object -> DataResult.success(value.get());
    }

    default <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return new RecordCodecBuilder<>(this, getter);
    }

    default Codec<A> codec() {
        return json -> json.isJsonObject() ? decode(json.getAsJsonObject())
                : DataResult.error(() -> "Not a JSON object: " + json);
    }
}
