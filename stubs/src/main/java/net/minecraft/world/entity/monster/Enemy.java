// Stand-in for Minecraft's net.minecraft.world.entity.monster.Enemy (Minecraft is not served here): marks hostile mobs.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
