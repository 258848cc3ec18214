// Stand-in for Minecraft's net.minecraft.advancements.criterion.SimpleCriterionTrigger (Minecraft is not served
// here): keeps each player's listeners; trigger(player, predicate) completes the criteria whose conditions match.
package net.minecraft.advancements.criterion;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.advancements.CriterionTriggerInstance;
import net.minecraft.advancements.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;

/**
 * Listeners are kept per player and fired by trigger; unlike Minecraft, which tests a criterion's
 * player conditions against a loot context built from the player, this stub tests them on the
 * player directly.
 */
public abstract class SimpleCriterionTrigger<T extends SimpleCriterionTrigger.SimpleInstance> implements CriterionTrigger<T> {
    private final Map<PlayerAdvancements, Set<Listener<T>>> players = new IdentityHashMap<>();

    @Override
    public final void addPlayerListener(PlayerAdvancements advancements, Listener<T> listener) {
        players.computeIfAbsent(advancements, a -> new LinkedHashSet<>()).add(listener);
    }

    @Override
    public final void removePlayerListener(PlayerAdvancements advancements, Listener<T> listener) {
        Set<Listener<T>> listeners = players.get(advancements);
        if (listeners == null) return;
        listeners.remove(listener);
        if (listeners.isEmpty()) players.remove(advancements);
    }

    @Override
    public final void removePlayerListeners(PlayerAdvancements advancements) {
        players.remove(advancements);
    }

    protected void trigger(ServerPlayer player, Predicate<T> testTrigger) {
        PlayerAdvancements advancements = PlayerAdvancements.of(player);
        Set<Listener<T>> listeners = players.get(advancements);
        if (listeners == null) return;
        List<Listener<T>> matched = new ArrayList<>();
        for (Listener<T> listener : listeners) {
            T instance = listener.trigger();
            if (testTrigger.test(instance) && instance.player().map(p -> p.matches(player)).orElse(true)) {
                matched.add(listener);
            }
        }
        matched.forEach(listener -> listener.run(advancements));
    }

    public interface SimpleInstance extends CriterionTriggerInstance {
        Optional<ContextAwarePredicate> player();
    }
}
