/*
 * Defines an advancement trigger for finished matches. trigger(player) passes each listening
 * criterion of that player to SimpleCriterionTrigger with an always-true test, so only the
 * instance's optional player predicate, read from the JSON field "player", decides whether the
 * criterion is met.
 */
package jalrorex.farkle.advancement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.advancements.criterion.ContextAwarePredicate;
import net.minecraft.advancements.criterion.EntityPredicate;
import net.minecraft.advancements.criterion.SimpleCriterionTrigger;
import net.minecraft.server.level.ServerPlayer;

/**
 * 完赛触发器。每局结束时对每位在座玩家广播一次，无论胜负。
 */
public final class MatchFinishedTrigger
        extends SimpleCriterionTrigger<MatchFinishedTrigger.TriggerInstance> {

    @Override
    public Codec<TriggerInstance> codec() {
        return TriggerInstance.CODEC;
    }

    /** 对局结束时调用；玩家为空时忽略。 */
    public void trigger(ServerPlayer player) {
        if (player == null) return;
        trigger(player, inst -> true);
    }

    /** 实例：除玩家条件外没有其他条件，任何完赛都匹配。 */
    public record TriggerInstance(Optional<ContextAwarePredicate> player)
            implements SimpleInstance {

        /**
         * A criterion without a "player" field decodes to Optional.empty, so it matches whichever
         * player finishes.
         */
        public static final Codec<TriggerInstance> CODEC = RecordCodecBuilder.create(i -> i.group(
                EntityPredicate.ADVANCEMENT_CODEC.optionalFieldOf("player")
                        .forGetter(TriggerInstance::player))
                .apply(i, TriggerInstance::new));
    }
}
