/*
 * Advancement criterion that fires when a player wins a match: game code calls trigger with the
 * winner and a MatchResult, and the base class checks each listening TriggerInstance against that
 * result. Each instance is read from an advancement definition by CODEC. Every field is optional,
 * and a missing field adds no condition. The player predicate is left to the base class, while the
 * other fields are tested in matches.
 */
package jalrorex.farkle.advancement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import jalrorex.farkle.game.MatchResult;

import net.minecraft.advancements.criterion.ContextAwarePredicate;
import net.minecraft.advancements.criterion.EntityPredicate;
import net.minecraft.advancements.criterion.SimpleCriterionTrigger;
import net.minecraft.server.level.ServerPlayer;

/**
 * 赢局触发器。每次赢一局广播一次，条件在此求值。
 */
public final class MatchWonTrigger
        extends SimpleCriterionTrigger<MatchWonTrigger.TriggerInstance> {

    @Override
    public Codec<TriggerInstance> codec() {
        return TriggerInstance.CODEC;
    }

    /** 赢局时调用；玩家或结果为空时忽略。 */
    public void trigger(ServerPlayer player, MatchResult result) {
        if (player == null || result == null) return;
        // The base class also checks each instance's player predicate and grants the criterion
        // only where both it and matches succeed.
        trigger(player, inst -> inst.matches(result));
    }

    /**
     * 实例 = 一个赢局条件组合。每个 Optional 是一维条件，时间以游戏刻计。
     */
    public record TriggerInstance(
            Optional<ContextAwarePredicate> player,
            Optional<String> preset,
            Optional<Boolean> solo,
            Optional<Integer> maxTimeTicks,
            Optional<Integer> maxPours,
            Optional<Integer> minPours,
            Optional<Integer> minOvershoot,
            Optional<Integer> maxOvershoot)
            implements SimpleInstance {

        /**
         * The group order must match the record's component order, because apply passes the
         * decoded fields straight to the canonical constructor.
         */
        public static final Codec<TriggerInstance> CODEC = RecordCodecBuilder.create(i -> i.group(
                EntityPredicate.ADVANCEMENT_CODEC.optionalFieldOf("player")
                        .forGetter(TriggerInstance::player),
                Codec.STRING.optionalFieldOf("preset").forGetter(TriggerInstance::preset),
                Codec.BOOL.optionalFieldOf("solo").forGetter(TriggerInstance::solo),
                Codec.INT.optionalFieldOf("max_time_ticks").forGetter(TriggerInstance::maxTimeTicks),
                Codec.INT.optionalFieldOf("max_pours").forGetter(TriggerInstance::maxPours),
                Codec.INT.optionalFieldOf("min_pours").forGetter(TriggerInstance::minPours),
                Codec.INT.optionalFieldOf("min_overshoot").forGetter(TriggerInstance::minOvershoot),
                Codec.INT.optionalFieldOf("max_overshoot").forGetter(TriggerInstance::maxOvershoot))
                .apply(i, TriggerInstance::new));

        /** 全维度 AND；所有条件都缺省时，任何赢局都匹配。 */
        public boolean matches(MatchResult r) {
            // A solo value of false sets no condition, so it does not require a multiplayer win;
            // only true filters.
            if (solo.isPresent() && solo.get() && !r.solo()) return false;
            if (preset.isPresent() && !r.matchesPreset(preset.get())) return false;
            // Bounds are inclusive: with max_time_ticks 1200, a win at 1200 ticks passes and one
            // at 1201 fails.
            if (maxTimeTicks.isPresent() && r.elapsedTicks() > maxTimeTicks.get()) return false;
            if (maxPours.isPresent() && r.seatPours() > maxPours.get()) return false;
            // If min_pours is greater than max_pours, no result can match.
            if (minPours.isPresent() && r.seatPours() < minPours.get()) return false;
            if (minOvershoot.isPresent() && r.overshoot() < minOvershoot.get()) return false;
            if (maxOvershoot.isPresent() && r.overshoot() > maxOvershoot.get()) return false;
            return true;
        }
    }
}
