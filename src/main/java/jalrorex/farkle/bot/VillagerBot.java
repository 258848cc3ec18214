/*
 * Bot behaviour for villagers seated at a Farkle table, exposed as a single shared INSTANCE.
 * Invitations and staying at the table both depend on a clock-derived schedule slot, which must be
 * IDLE or MEET, and on the villager's brain not running a work, rest, panic, hide or raid
 * activity. While seated, hold freezes the villager by turning off its AI and marks it with a
 * persistent-data flag. walkTo lifts that hold before pathing. Play is always at full skill, so
 * BotPlay's deviation and early-banking paths are never taken.
 */
package jalrorex.farkle.bot;

import java.util.ArrayList;
import java.util.List;

import jalrorex.farkle.ModFarkle;
import jalrorex.farkle.game.DiceLayout;
import jalrorex.farkle.game.Seat;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.schedule.Activity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class VillagerBot implements TableBot {
    public static final VillagerBot INSTANCE = new VillagerBot();

    /**
     * Persistent-data key that is present only while hold has frozen the villager.
     */
    private static final String HOLD = "farkle_hold";

    private VillagerBot() {}

    @Override
    public boolean matches(Entity entity) {
        return entity instanceof Villager;
    }

    @Override
    public boolean canInvite(BotContext ctx, int gameTick) {
        // Rejects anything that is not a villager, then any villager that is dead, a baby, asleep,
        // trading, riding, leashed or already without AI.
        if (!(ctx.entity() instanceof Villager villager)) {
            return false;
        }
        if (!villager.isAlive() || villager.isBaby() || villager.isSleeping() || villager.isTrading()) {
            return false;
        }
        if (villager.isPassenger() || villager.isLeashed() || villager.isNoAi()) {
            return false;
        }

        return scheduleAllows(ctx);
    }

    @Override
    public boolean scheduleAllows(BotContext ctx) {
        if (!(ctx.entity() instanceof Villager villager)) {
            return false;
        }
        Activity slot = freeTimeSlot(villager);
        if (slot != Activity.IDLE && slot != Activity.MEET) {
            return false;
        }
        return !busyBrain(villager);
    }

    @Override
    public boolean shouldLeave(BotContext ctx, boolean matchRunning) {
        if (!(ctx.entity() instanceof Villager villager)) {
            return false;
        }
        // A mirror of scheduleAllows: the villager leaves as soon as the slot moves off IDLE/MEET
        // or its brain takes up a busy activity.
        Activity slot = freeTimeSlot(villager);
        if (slot != Activity.IDLE && slot != Activity.MEET) {
            return true;
        }
        return busyBrain(villager);
    }

    @Override
    public float skill(BotContext ctx) {
        return 1.0f;
    }

    @Override
    public List<ItemStack> pickLoadout(BotContext ctx, RandomSource random) {
        // On a coin flip, the villager uses DICE_COUNT plain dice; otherwise it uses a random mix
        // from BotPlay.
        if (random.nextBoolean()) {
            List<ItemStack> plain = new ArrayList<>(DiceLayout.DICE_COUNT);
            for (int i = 0; i < DiceLayout.DICE_COUNT; i++) {
                plain.add(new ItemStack(ModFarkle.DICE.get()));
            }
            return List.copyOf(plain);
        }
        return BotPlay.randomLoadout(random);
    }

    /**
     * Maps the overworld clock, taken modulo 24000, to a slot. For example, 1500 is IDLE, 5000 is
     * WORK, 10500 is MEET, 11500 is IDLE, and 13000 or 5 is REST. Outside a ServerLevel the time
     * stays 0, which falls in REST.
     */
    static Activity freeTimeSlot(Villager villager) {
        long dayTime = 0L;
        if (villager.level() instanceof ServerLevel level) {
            dayTime = level.getOverworldClockTime();
        }
        int t = (int) Math.floorMod(dayTime, 24000L);
        if (t < 10 || t >= 12000) {
            return Activity.REST;
        }
        if (t < 2000) {
            return Activity.IDLE;
        }
        if (t < 9000) {
            return Activity.WORK;
        }
        if (t < 11000) {
            return Activity.MEET;
        }
        return Activity.IDLE;
    }

    private static boolean busyBrain(Villager villager) {
        Brain<Villager> brain = villager.getBrain();
        return brain.isActive(Activity.WORK)
                || brain.isActive(Activity.REST)
                || brain.isActive(Activity.PANIC)
                || brain.isActive(Activity.HIDE)
                || brain.isActive(Activity.PRE_RAID)
                || brain.isActive(Activity.RAID);
    }

    @Override
    public void hold(LivingEntity entity, boolean on) {
        if (!(entity instanceof Villager villager)) {
            return;
        }
        // With AI off the villager stops moving by itself. The navigation is stopped as well so no
        // path in progress is left over when it is released.
        villager.setNoAi(on);
        villager.getNavigation().stop();
        CompoundTag tag = villager.getPersistentData();
        if (on) {
            tag.putBoolean(HOLD, true);
        } else if (tag.getBooleanOr(HOLD, false)) {
            tag.remove(HOLD);
        }
    }

    @Override
    public void face(LivingEntity entity, Seat seat) {
        // Body, head and view yaw are all set so the villager faces the seat's close-up direction,
        // and pitch 0 keeps its gaze level.
        float yaw = seat.closeUpYaw();
        entity.setYRot(yaw);
        entity.setYBodyRot(yaw);
        entity.setYHeadRot(yaw);
        entity.setXRot(0f);
    }

    @Override
    public boolean walkTo(LivingEntity entity, Vec3 spot, double speed) {
        if (!(entity instanceof Villager villager)) {
            return false;
        }
        // A held villager has its AI switched off, so the hold is released first. This restores AI
        // and clears the flag so the path can be followed. The method returns whether navigation
        // accepted the path.
        if (villager.isNoAi()) {
            hold(villager, false);
        }
        return villager.getNavigation().moveTo(spot.x, spot.y, spot.z, speed);
    }

    @Override
    public void stopWalking(LivingEntity entity) {
        if (entity instanceof Villager villager) {
            villager.getNavigation().stop();
        }
    }

    @Override
    public SoundEvent joinSound() {
        return SoundEvents.VILLAGER_YES;
    }
}
