// Stand-in for Minecraft's net.minecraft.world.entity.monster.Zombie (Minecraft is not served here): a plain hostile
// mob (an Enemy), so a monster can stand in the stand-in world.
package net.minecraft.world.entity.monster;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Zombie extends Mob implements Enemy {
    public Zombie(Level level) {
        super(level, Component.literal("Zombie"), 0.6F, 1.95F, 1.74F);
    }
}
