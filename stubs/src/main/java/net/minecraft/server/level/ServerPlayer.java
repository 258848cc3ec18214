// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer (Minecraft is not served here): a player on the
// stand-in server. Creating one (offline-mode UUID from the name, or a given UUID) joins it to the server's player
// list and puts it into the level; its connection keeps what it was sent.
package net.minecraft.server.level;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);

    public ServerPlayer(ServerLevel level, String name) {
        this(level, name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
    }

    public ServerPlayer(ServerLevel level, String name, UUID id) {
        super(level, new GameProfile(id, name));
        level.getServer().getPlayerList().placeNewPlayer(this);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public RegistryAccess registryAccess() {
        return level().registryAccess();
    }
}
