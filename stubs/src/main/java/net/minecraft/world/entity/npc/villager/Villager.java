// Stand-in for Minecraft's net.minecraft.world.entity.npc.villager.Villager (Minecraft is not served here): baby
// flag and a brain following the adult villager's day schedule (vanilla's VILLAGER_DEFAULT times), updated each tick
// its AI runs.
package net.minecraft.world.entity.npc.villager;

import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.schedule.Activity;
import net.minecraft.world.level.Level;

public class Villager extends AbstractVillager {
    /**
     * Babies get this adult schedule too, while Minecraft gives them a baby one.
     */
    private final Brain<Villager> brain = new Brain<>(Map.of(
            10, Activity.IDLE, 2000, Activity.WORK, 9000, Activity.MEET, 11000, Activity.IDLE, 12000, Activity.REST));
    private boolean baby;

    public Villager(Level level) {
        super(level, Component.literal("Villager"));
        brain.updateActivityFromSchedule(level.getDayTime());
    }

    public Brain<Villager> getBrain() {
        return brain;
    }

    @Override
    public boolean isBaby() {
        return baby;
    }

    public void setBaby(boolean baby) {
        this.baby = baby;
    }

    @Override
    protected void serverAiStep() {
        brain.updateActivityFromSchedule(level().getDayTime());
    }
}
