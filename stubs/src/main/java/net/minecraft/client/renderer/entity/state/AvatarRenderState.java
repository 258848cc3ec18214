// Stand-in for Minecraft's net.minecraft.client.renderer.entity.state.AvatarRenderState (Minecraft is not served
// here): a player-like humanoid's render state.
package net.minecraft.client.renderer.entity.state;

public class AvatarRenderState extends HumanoidRenderState {
}
