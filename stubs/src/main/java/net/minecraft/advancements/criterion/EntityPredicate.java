// Stand-in for Minecraft's net.minecraft.advancements.criterion.EntityPredicate (Minecraft is not served here):
// the codec of a criterion's "player" conditions. The stand-in decodes the empty condition ({} or []) only and
// refuses any other, since no entity condition is modelled.
package net.minecraft.advancements.criterion;

import java.util.List;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

public final class EntityPredicate {
    public static final Codec<ContextAwarePredicate> ADVANCEMENT_CODEC = json ->
            (json.isJsonObject() && json.getAsJsonObject().isEmpty()) || (json.isJsonArray() && json.getAsJsonArray().isEmpty())
                    ? DataResult.success(new ContextAwarePredicate(List.of()))
                    : DataResult.error(() -> "Entity conditions are not modelled by the stand-in: " + json);

    private EntityPredicate() {
    }
}
