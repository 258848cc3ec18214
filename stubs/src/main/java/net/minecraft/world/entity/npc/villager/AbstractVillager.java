// Stand-in for Minecraft's net.minecraft.world.entity.npc.villager.AbstractVillager (Minecraft is not served here):
// a villager-like mob that may be trading with a player.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class AbstractVillager extends Mob {
    /**
     * Nothing here sets it, so isTrading stays false.
     */
    private Player tradingPlayer;

    protected AbstractVillager(Level level, Component name) {
        super(level, name, 0.6F, 1.95F, 1.62F);
    }

    public boolean isTrading() {
        return tradingPlayer != null;
    }
}
