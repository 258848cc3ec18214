// Stand-in for Minecraft's net.minecraft.world.entity.ai.Brain (Minecraft is not served here): the set of active
// activities and a day schedule (day tick -> activity). When the scheduled activity changes, it becomes the active
// one; setActiveActivityIfPossible switches to another (panic, raid, ...).
package net.minecraft.world.entity.ai;

import java.util.HashSet;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.schedule.Activity;

public class Brain<E extends LivingEntity> {
    private final NavigableMap<Integer, Activity> schedule;
    private final Set<Activity> activeActivities = new HashSet<>();
    private Activity scheduled;

    public Brain(Map<Integer, Activity> schedule) {
        this.schedule = new TreeMap<>(schedule);
    }

    public boolean isActive(Activity activity) {
        return activeActivities.contains(activity);
    }

    public void setActiveActivityIfPossible(Activity activity) {
        activeActivities.clear();
        activeActivities.add(activity);
    }

    /** The schedule's activity at that time of day (the last entry wraps round midnight). */
    public Activity getScheduledActivity(long dayTime) {
        int t = (int) Math.floorMod(dayTime, 24000L);
        Map.Entry<Integer, Activity> at = schedule.floorEntry(t);
        return at != null ? at.getValue() : schedule.lastEntry().getValue();
    }

    public void updateActivityFromSchedule(long dayTime) {
        Activity now = getScheduledActivity(dayTime);
        if (now != scheduled) {
            scheduled = now;
            setActiveActivityIfPossible(now);
        }
    }
}
