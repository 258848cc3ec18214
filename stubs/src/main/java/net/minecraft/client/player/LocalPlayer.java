// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer (Minecraft is not served here): the client's own
// player in its client level, an avatar with the same profile (UUID, name) as its player on the server. The host
// keeps its position, look and inventory in step with the server player, as vanilla's sync would.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player implements ClientAvatarEntity {
    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }
}
