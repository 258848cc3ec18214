// Stand-in for Minecraft's net.minecraft.world.entity.schedule.Activity (Minecraft is not served here): the brain
// activities the mod checks.
package net.minecraft.world.entity.schedule;

/**
 * Unlike Minecraft, these activities are not registered, and the private constructor allows no
 * others.
 */
public final class Activity {
    public static final Activity IDLE = new Activity("idle");
    public static final Activity WORK = new Activity("work");
    public static final Activity MEET = new Activity("meet");
    public static final Activity REST = new Activity("rest");
    public static final Activity PANIC = new Activity("panic");
    public static final Activity RAID = new Activity("raid");
    public static final Activity PRE_RAID = new Activity("pre_raid");
    public static final Activity HIDE = new Activity("hide");

    private final String name;

    private Activity(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
