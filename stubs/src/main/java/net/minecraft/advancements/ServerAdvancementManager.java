// Stand-in for Minecraft's net.minecraft.server.ServerAdvancementManager (Minecraft is not served here; kept in
// this package because net.minecraft.server belongs to another stand-in owner): at server start it reads every
// data/<namespace>/advancement/<path>.json on the classpath, decodes each criterion's conditions with its
// trigger's codec, and gives each player a PlayerAdvancements listening for them.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.DataPackResources;

public final class ServerAdvancementManager {
    private static final Map<MinecraftServer, ServerAdvancementManager> BY_SERVER = new WeakHashMap<>();

    private final Map<Identifier, AdvancementHolder> advancements;
    /**
     * Progress is kept only in memory, per UUID, and is not written to disk, unlike vanilla, which
     * saves each player's advancements in the world folder.
     */
    private final Map<UUID, PlayerAdvancements> players = new HashMap<>();

    private ServerAdvancementManager(Map<Identifier, AdvancementHolder> advancements) {
        this.advancements = advancements;
    }

    /** Loads the advancements for this server (replacing what it had, and its players' listeners). */
    public static synchronized ServerAdvancementManager load(MinecraftServer server) {
        Map<Identifier, AdvancementHolder> loaded = new LinkedHashMap<>();
        DataPackResources.read("advancement").forEach((id, json) -> loaded.put(id, new AdvancementHolder(id, parse(id, json))));
        ServerAdvancementManager previous = BY_SERVER.put(server, new ServerAdvancementManager(loaded));
        if (previous != null) previous.players.values().forEach(PlayerAdvancements::stopListening);
        return BY_SERVER.get(server);
    }

    /** This server's advancements; none (like a server without data) until load is called. */
    public static synchronized ServerAdvancementManager of(MinecraftServer server) {
        return BY_SERVER.computeIfAbsent(server, s -> new ServerAdvancementManager(Map.of()));
    }

    public Collection<AdvancementHolder> getAllAdvancements() {
        return advancements.values();
    }

    public PlayerAdvancements getPlayerAdvancements(ServerPlayer player) {
        PlayerAdvancements progress = players.computeIfAbsent(player.getUUID(),
                id -> new PlayerAdvancements(player, advancements.values()));
        progress.setPlayer(player);
        return progress;
    }

    /**
     * Only criteria and requirements are read here; parent, display and rewards are ignored,
     * though vanilla decodes them.
     */
    private static Advancement parse(Identifier id, JsonElement json) {
        JsonObject root = json.getAsJsonObject();
        Map<String, Criterion<?>> criteria = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("criteria").entrySet()) {
            JsonObject criterion = entry.getValue().getAsJsonObject();
            Identifier triggerId = Identifier.parse(criterion.get("trigger").getAsString());
            CriterionTrigger<?> trigger = BuiltInRegistries.TRIGGER_TYPES.getValue(triggerId);
            // An unknown trigger or bad conditions abort the whole load here, while vanilla logs
            // the broken advancement and loads the rest.
            if (trigger == null) throw new IllegalStateException(id + ": unknown trigger " + triggerId);
            JsonElement conditions = criterion.has("conditions") ? criterion.get("conditions") : new JsonObject();
            criteria.put(entry.getKey(), decode(id, trigger, conditions));
        }
        List<List<String>> requirements = new ArrayList<>();
        if (root.has("requirements")) {
            for (JsonElement anyOf : root.getAsJsonArray("requirements")) {
                requirements.add(anyOf.getAsJsonArray().asList().stream().map(JsonElement::getAsString).toList());
            }
        } else {
            criteria.keySet().forEach(name -> requirements.add(List.of(name)));
        }
        return new Advancement(Map.copyOf(criteria), List.copyOf(requirements));
    }

    private static <T extends CriterionTriggerInstance> Criterion<T> decode(Identifier id, CriterionTrigger<T> trigger,
                                                                           JsonElement conditions) {
        T instance = trigger.codec().decode(conditions).result().orElseThrow(() -> new IllegalStateException(
                id + ": bad conditions " + conditions + ": " + trigger.codec().decode(conditions)));
        return new Criterion<>(trigger, instance);
    }
}
