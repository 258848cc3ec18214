// Stand-in for NeoForge's net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent (NeoForge is
// not served here): mod-bus event collecting render-state modifiers; the host applies the avatar ones, in order,
// to each avatar render state it extracts.
package net.neoforged.neoforge.client.renderstate;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.Event;

public class RegisterRenderStateModifiersEvent extends Event {
    private final List<AvatarRenderStateModifier> avatarModifiers = new ArrayList<>();

    public void registerAvatarEntityModifier(AvatarRenderStateModifier modifier) {
        avatarModifiers.add(modifier);
    }

    public List<AvatarRenderStateModifier> avatarModifiers() {
        return List.copyOf(avatarModifiers);
    }
}
