// Stand-in for NeoForge's net.neoforged.neoforge.client.renderstate.AvatarRenderStateModifier (NeoForge is not
// served here): adjusts an avatar's render state after vanilla filled it.
package net.neoforged.neoforge.client.renderstate;

import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Avatar;

public interface AvatarRenderStateModifier {
    <T extends Avatar & ClientAvatarEntity> void accept(T avatar, AvatarRenderState state);
}
