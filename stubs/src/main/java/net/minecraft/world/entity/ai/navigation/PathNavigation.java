// Stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.PathNavigation (Minecraft is not served here):
// no pathfinding, a straight walk: each tick the mob moves toward its target by the speed (blocks per tick) and
// faces the way it walks, until it stands on the target or stop() is called.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    private final Mob mob;
    private Vec3 target;
    private double speed;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        this.target = new Vec3(x, y, z);
        this.speed = speed;
        return true;
    }

    public void stop() {
        target = null;
    }

    public void tick() {
        if (target == null) {
            return;
        }
        Vec3 to = target.subtract(mob.position());
        double dist = to.length();
        if (dist <= speed) {
            mob.setPos(target.x, target.y, target.z);
            target = null;
        } else {
            Vec3 step = to.scale(speed / dist);
            mob.setPos(mob.getX() + step.x, mob.getY() + step.y, mob.getZ() + step.z);
        }
        if (to.x != 0.0 || to.z != 0.0) {
            float yaw = (float) (Math.atan2(to.z, to.x) * (180.0 / Math.PI)) - 90.0F;
            mob.setYRot(yaw);
            mob.setYBodyRot(yaw);
            mob.setYHeadRot(yaw);
        }
    }
}
