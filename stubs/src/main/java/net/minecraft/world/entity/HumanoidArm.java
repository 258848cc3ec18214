// Stand-in for Minecraft's net.minecraft.world.entity.HumanoidArm (Minecraft is not served here).
package net.minecraft.world.entity;

public enum HumanoidArm {
    LEFT, RIGHT
}
