// Stand-in for Minecraft's net.minecraft.server.PlayerAdvancements (Minecraft is not served here; kept in this
// package because net.minecraft.server belongs to another stand-in owner): one player's criteria progress. It
// listens on the triggers of every advancement the player has not earned; when the last required criterion is
// done, the advancement is earned and AdvancementEvent.AdvancementEarnEvent is posted on NeoForge.EVENT_BUS.
package net.minecraft.advancements;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AdvancementEvent;

public final class PlayerAdvancements {
    private ServerPlayer player;
    private final Map<AdvancementHolder, Set<String>> progress = new HashMap<>();
    private final Set<AdvancementHolder> earned = new LinkedHashSet<>();

    PlayerAdvancements(ServerPlayer player, Collection<AdvancementHolder> advancements) {
        this.player = player;
        for (AdvancementHolder holder : advancements) {
            progress.put(holder, new HashSet<>());
            holder.value().criteria().forEach((name, criterion) -> listen(criterion, holder, name, true));
        }
    }

    public static PlayerAdvancements of(ServerPlayer player) {
        return ServerAdvancementManager.of(player.level().getServer()).getPlayerAdvancements(player);
    }

    void setPlayer(ServerPlayer player) {
        this.player = player;
    }

    /** Marks one criterion done; returns true when that earned the advancement. */
    public boolean award(AdvancementHolder holder, String criterion) {
        Set<String> done = progress.get(holder);
        if (done == null || earned.contains(holder) || !holder.value().criteria().containsKey(criterion)) return false;
        done.add(criterion);
        if (!holder.value().isDone(done)) return false;
        earned.add(holder);
        holder.value().criteria().forEach((name, c) -> listen(c, holder, name, false));
        NeoForge.EVENT_BUS.post(new AdvancementEvent.AdvancementEarnEvent(player, holder));
        return true;
    }

    public boolean isDone(AdvancementHolder holder) {
        return earned.contains(holder);
    }

    void stopListening() {
        for (AdvancementHolder holder : progress.keySet()) {
            holder.value().criteria().values().forEach(c -> c.trigger().removePlayerListeners(this));
        }
    }

    private <T extends CriterionTriggerInstance> void listen(Criterion<T> criterion, AdvancementHolder holder,
                                                             String name, boolean add) {
        CriterionTrigger.Listener<T> listener = new CriterionTrigger.Listener<>(criterion.triggerInstance(), holder, name);
        if (add) criterion.trigger().addPlayerListener(this, listener);
        else criterion.trigger().removePlayerListener(this, listener);
    }
}
