// Stand-in for Mojang's com.mojang.serialization.Codec (com.mojang:datafixerupper is not served here): decodes a
// value from JSON (gson) the way the game's JsonOps does for the members the mod uses.
package com.mojang.serialization;

import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

@FunctionalInterface
public interface Codec<A> {
    Codec<String> STRING = json -> json instanceof JsonPrimitive p && p.isString()
            ? DataResult.success(p.getAsString()) : DataResult.error(() -> "Not a string: " + json);
    Codec<Boolean> BOOL = json -> json instanceof JsonPrimitive p && (p.isBoolean() || p.isNumber())
            ? DataResult.success(p.isBoolean() ? p.getAsBoolean() : p.getAsNumber().byteValue() != 0)
            : DataResult.error(() -> "Not a boolean: " + json);
    Codec<Integer> INT = json -> json instanceof JsonPrimitive p && p.isNumber()
            ? DataResult.success(p.getAsNumber().intValue()) : DataResult.error(() -> "Not a number: " + json);

    DataResult<A> decode(JsonElement json);

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return object -> object.has(name) && !object.get(name).isJsonNull()
                ? decode(object.get(name)).map(Optional::of)
                : DataResult.success(Optional.empty());
    }
}
