// Stand-in for Minecraft's net.minecraft.advancements.criterion.ContextAwarePredicate (Minecraft is not served
// here): conditions on the player a criterion fires for; all must hold (none: any player).
package net.minecraft.advancements.criterion;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;

public record ContextAwarePredicate(List<Predicate<ServerPlayer>> conditions) {
    public boolean matches(ServerPlayer player) {
        return conditions.stream().allMatch(condition -> condition.test(player));
    }
}
