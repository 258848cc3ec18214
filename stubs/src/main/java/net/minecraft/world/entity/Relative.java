// Stand-in for Minecraft's net.minecraft.world.entity.Relative (Minecraft is not served here): which teleport
// coordinates are relative; the mod only passes an empty set.
package net.minecraft.world.entity;

public enum Relative {
}
