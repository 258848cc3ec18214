// Stand-in for NeoForge's net.neoforged.neoforge.network.handling.IPayloadContext (NeoForge is not served here): what a
// payload handler gets besides the payload: the receiving side's player, and the main-thread work queue.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    Player player();

    CompletableFuture<Void> enqueueWork(Runnable task);
}
