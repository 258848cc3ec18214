// Stand-in for Minecraft's net.minecraft.world.entity.Mob (Minecraft is not served here): the no-AI flag, a leash
// holder and a navigation; while its AI runs on the server, each tick runs its AI step and walks its navigation.
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    private final PathNavigation navigation = new PathNavigation(this);
    private boolean noAi;
    private Entity leashHolder;

    protected Mob(Level level, Component name, float width, float height, float eyeHeight) {
        super(level, name, width, height, eyeHeight);
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public boolean isNoAi() {
        return noAi;
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    public boolean isLeashed() {
        return leashHolder != null;
    }

    /** The AI of one server tick before navigation moves the mob. */
    protected void serverAiStep() {
    }

    @Override
    public void tick() {
        super.tick();
        if (!noAi && !level().isClientSide()) {
            serverAiStep();
            navigation.tick();
        }
    }
}
