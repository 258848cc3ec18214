/*
 * Describes one kind of entity that can join and play Farkle at a table. An implementation
 * supplies the entity test, the invite check and the holding, facing and walking hooks. The
 * defaults delegate play to BotPlay and ChargeBar with a skill of 1 and a fixed charge sigma, so
 * overriding skill or chargeSigma alone changes dice picks, banking and release timing.
 */
package jalrorex.farkle.bot;

import java.util.List;

import jalrorex.farkle.game.ChargeBar;
import jalrorex.farkle.game.Seat;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public interface TableBot {
    boolean matches(Entity entity);

    boolean canInvite(BotContext ctx, int gameTick);

    default boolean scheduleAllows(BotContext ctx) {
        return true;
    }

    default boolean shouldLeave(BotContext ctx, boolean matchRunning) {
        return false;
    }

    default float skill(BotContext ctx) {
        return 1f;
    }

    /**
     * The sigma value handed to ChargeBar.botReleaseSeconds unless chargeSigma is overridden.
     */
    float DEFAULT_CHARGE_SIGMA = 0.012F;

    default float chargeSigma(BotContext ctx) {
        return DEFAULT_CHARGE_SIGMA;
    }

    /**
     * Goes through chargeSigma(ctx) rather than the constant, so a subclass can change the release
     * timing by overriding only chargeSigma.
     */
    default float chargeReleaseSeconds(BotContext ctx, ChargeBar.Layout layout, RandomSource random) {
        return ChargeBar.botReleaseSeconds(layout, random, chargeSigma(ctx));
    }

    default int pickDice(BotContext ctx, int[] loosePips, RandomSource random) {
        return BotPlay.pickMask(loosePips, ctx.hands(), skill(ctx), random);
    }

    /**
     * Receives pickMask and random but does not use them; the decision rests on game state, the
     * seat, the points gained, the dice remaining and skill.
     */
    default boolean shouldBank(BotContext ctx, int gained, int remain, int pickMask, RandomSource random) {
        Seat seat = ctx.seat();
        // With no seat there is no position to judge, so the bot banks.
        if (seat == null) {
            return true;
        }
        return BotPlay.shouldBank(ctx.game(), seat, ctx.driver(), gained, remain, skill(ctx));
    }

    default List<ItemStack> pickLoadout(BotContext ctx, RandomSource random) {
        // Ignores ctx, so every bot kind gets a random loadout unless this is overridden.
        return BotPlay.randomLoadout(random);
    }

    void hold(LivingEntity entity, boolean on);

    void face(LivingEntity entity, Seat seat);

    boolean walkTo(LivingEntity entity, Vec3 spot, double speed);

    void stopWalking(LivingEntity entity);

    default SoundEvent joinSound() {
        return SoundEvents.VILLAGER_YES;
    }

    default java.lang.String joinMessageKey() {
        return "farkle.msg.villager";
    }
}
