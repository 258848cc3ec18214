// Stand-in for Minecraft's net.minecraft.client.entity.ClientAvatarEntity (Minecraft is not served here): the
// marker for client-side avatars (the local player); none of its members are called.
package net.minecraft.client.entity;

public interface ClientAvatarEntity {
}
