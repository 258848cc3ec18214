// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.AdvancementEvent (NeoForge is not served here):
// posted on the game bus by the advancement stand-in when a player earns an advancement.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.server.level.ServerPlayer;

public abstract class AdvancementEvent extends PlayerEvent {
    private final AdvancementHolder advancement;

    protected AdvancementEvent(ServerPlayer player, AdvancementHolder advancement) {
        super(player);
        this.advancement = advancement;
    }

    public AdvancementHolder getAdvancement() {
        return advancement;
    }

    public static class AdvancementEarnEvent extends AdvancementEvent {
        public AdvancementEarnEvent(ServerPlayer player, AdvancementHolder advancement) {
            super(player, advancement);
        }
    }
}
