// Stand-in for the item part of Minecraft's tag loading (net.minecraft.tags.TagLoader and the server's reload,
// not served here): reads every data/<namespace>/tags/item/<path>.json on the classpath and binds the tag
// <namespace>:<path> onto the registry holders of the items it lists ("#other" tag references included).
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonElement;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.storage.DataPackResources;

public final class ItemTagLoader {
    private ItemTagLoader() {
    }

    /** Loads the item tags; returns each tag with the items now in it. */
    public static Map<TagKey<Item>, Set<Item>> load() {
        Map<Identifier, JsonElement> files = DataPackResources.read("tags/item");
        Map<TagKey<Item>, Set<Item>> tags = new HashMap<>();
        for (Identifier id : files.keySet()) resolve(id, files, tags, new HashSet<>());

        Map<Holder.Reference<Item>, Set<TagKey<Item>>> byHolder = new HashMap<>();
        for (Item item : BuiltInRegistries.ITEM) byHolder.put((Holder.Reference<Item>) item.builtInRegistryHolder(), new HashSet<>());
        tags.forEach((tag, items) -> items.forEach(item -> byHolder.get((Holder.Reference<Item>) item.builtInRegistryHolder()).add(tag)));
        byHolder.forEach(Holder.Reference::bindTags);
        return tags;
    }

    private static Set<Item> resolve(Identifier id, Map<Identifier, JsonElement> files,
                                     Map<TagKey<Item>, Set<Item>> tags, Set<Identifier> visiting) {
        TagKey<Item> key = TagKey.create(Registries.ITEM, id);
        if (tags.containsKey(key)) return tags.get(key);
        if (!visiting.add(id)) throw new IllegalStateException("Tag cycle at #" + id);
        JsonElement file = files.get(id);
        if (file == null) throw new IllegalStateException("Missing tag #" + id);
        Set<Item> items = new LinkedHashSet<>();
        // Only the values array is read and each tag id has one file; a replace flag is not
        // honoured, whereas Minecraft merges a tag's files across data packs unless replace is
        // set.
        for (JsonElement value : file.getAsJsonObject().getAsJsonArray("values")) {
            boolean required = !value.isJsonObject() || !value.getAsJsonObject().has("required")
                    || value.getAsJsonObject().get("required").getAsBoolean();
            String ref = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
            if (ref.startsWith("#")) {
                items.addAll(resolve(Identifier.parse(ref.substring(1)), files, tags, visiting));
                continue;
            }
            Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(ref));
            if (item != null) items.add(item);
            else if (required) throw new IllegalStateException("Tag #" + id + " names unknown item " + ref);
        }
        tags.put(key, items);
        return items;
    }
}
