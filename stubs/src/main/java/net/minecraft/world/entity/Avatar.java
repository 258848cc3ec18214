// Stand-in for Minecraft's net.minecraft.world.entity.Avatar (Minecraft is not served here): the humanoid base of
// players; the mod reads its UUID and main arm, both inherited.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

public abstract class Avatar extends LivingEntity {
    protected Avatar(Level level, UUID uuid, Component name, float width, float height, float eyeHeight) {
        super(level, uuid, name, width, height, eyeHeight);
    }
}
