// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity (Minecraft is not served here): body/head yaw,
// main arm, sleeping, baby flag and attributes (an entity answers only the attributes it was given).
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    protected HumanoidArm mainArm = HumanoidArm.RIGHT;
    private BlockPos sleepingPos;

    protected LivingEntity(Level level, UUID uuid, Component name, float width, float height, float eyeHeight) {
        super(level, uuid, name, width, height, eyeHeight);
    }

    protected LivingEntity(Level level, Component name, float width, float height, float eyeHeight) {
        super(level, name, width, height, eyeHeight);
    }

    protected void addAttribute(Attribute attribute) {
        attributes.put(attribute, new AttributeInstance(attribute));
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.get(attribute);
    }

    public void setYBodyRot(float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }

    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    public HumanoidArm getMainArm() {
        return mainArm;
    }

    public boolean isBaby() {
        return false;
    }

    /**
     * Nothing in this stub sets the sleeping position, so these entities never report sleeping,
     * whereas in the game startSleeping sets it.
     */
    public boolean isSleeping() {
        return sleepingPos != null;
    }

    @Override
    public void tick() {
        super.tick();
        yBodyRotO = yBodyRot;
    }
}
