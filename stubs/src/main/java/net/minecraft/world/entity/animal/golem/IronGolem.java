// Stand-in for Minecraft's net.minecraft.world.entity.animal.golem.IronGolem (Minecraft is not served here).
package net.minecraft.world.entity.animal.golem;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class IronGolem extends Mob {
    public IronGolem(Level level) {
        super(level, Component.literal("Iron Golem"), 1.4F, 2.7F, 2.3F);
    }
}
