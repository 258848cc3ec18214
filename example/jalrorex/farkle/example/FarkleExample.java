// The host: does what the NeoForge loader and the game would do for this mod, in one JVM like single-player
// (the loader and the game are not served here; see DESIGN.md "The host's part").
package jalrorex.farkle.example;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jalrorex.farkle.ModFarkle;
import jalrorex.farkle.event.FarkleServerEvents;
import jalrorex.farkle.item.ModItemTags;

import net.minecraft.advancements.ServerAdvancementManager;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemTagLoader;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class FarkleExample {
    /** The loaded mod: created once per JVM, like the game loads its mods once. */
    public record LoadedMod(IEventBus modBus, ModContainer container, ModFarkle mod,
            Map<ResourceKey<CreativeModeTab>, List<ItemStack>> tabContents) {
        public Collection<NetworkRegistry.Entry<?>> payloads() {
            return NetworkRegistry.entries();
        }
    }

    /** One started server (a fresh world) on the loaded mod. */
    public record Host(LoadedMod mod, MinecraftServer server, ServerLevel overworld) {
        public void tick() {
            server.tickServer();
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        }

        public void tick(int ticks) {
            for (int i = 0; i < ticks; i++) {
                tick();
            }
        }
    }

    private static LoadedMod loaded;

    private FarkleExample() {
    }

    /** Loads the mod (first call only) and starts a new server with its overworld. */
    public static synchronized Host boot() {
        if (loaded == null) {
            loaded = loadMod();
        }
        MinecraftServer server = new MinecraftServer();
        ItemTagLoader.load();
        ServerAdvancementManager.load(server);
        ServerLifecycleHooks.handleServerStarting(server);
        return new Host(loaded, server, server.overworld());
    }

    private static LoadedMod loadMod() {
        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer(ModFarkle.MODID, modBus);
        ModFarkle mod = new ModFarkle(modBus, container);
        // FML's scan: the mod's @EventBusSubscriber classes for this side go on the game bus.
        NeoForge.EVENT_BUS.register(FarkleServerEvents.class);

        // RegisterEvent per registry, in the order of vanilla's registries (sounds, blocks, items, block entities...).
        List<Registry<?>> order = List.of(BuiltInRegistries.SOUND_EVENT, BuiltInRegistries.BLOCK, BuiltInRegistries.ITEM,
                BuiltInRegistries.BLOCK_ENTITY_TYPE, BuiltInRegistries.TRIGGER_TYPES,
                BuiltInRegistries.CREATIVE_MODE_TAB);
        for (Registry<?> registry : order) {
            modBus.post(new RegisterEvent(registry.key(), registry));
        }
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new FMLCommonSetupEvent(container));
        return new LoadedMod(modBus, container, mod, buildTabs(modBus));
    }

    /** Each tab's contents: its own display items, then what BuildCreativeModeTabContentsEvent listeners add. */
    private static Map<ResourceKey<CreativeModeTab>, List<ItemStack>> buildTabs(IEventBus modBus) {
        Map<ResourceKey<CreativeModeTab>, List<ItemStack>> contents = new LinkedHashMap<>();
        for (ResourceKey<CreativeModeTab> key : List.of(CreativeModeTabs.FUNCTIONAL_BLOCKS, CreativeModeTabs.COMBAT)) {
            contents.put(key, List.copyOf(modBus.post(new BuildCreativeModeTabContentsEvent(key)).getEntries()));
        }
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) {
            tab.buildContents(new CreativeModeTab.ItemDisplayParameters(false));
            ResourceKey<CreativeModeTab> key = ResourceKey.create(Registries.CREATIVE_MODE_TAB,
                    BuiltInRegistries.CREATIVE_MODE_TAB.getKey(tab));
            List<ItemStack> items = new ArrayList<>(tab.getDisplayItems());
            items.addAll(modBus.post(new BuildCreativeModeTabContentsEvent(key)).getEntries());
            contents.put(key, List.copyOf(items));
        }
        return contents;
    }

    public static void main(String[] args) {
        Host host = boot();
        print("blocks", BuiltInRegistries.BLOCK);
        print("items", BuiltInRegistries.ITEM);
        print("block entity types", BuiltInRegistries.BLOCK_ENTITY_TYPE);
        print("sounds", BuiltInRegistries.SOUND_EVENT);
        print("creative tabs", BuiltInRegistries.CREATIVE_MODE_TAB);
        print("triggers", BuiltInRegistries.TRIGGER_TYPES);
        host.mod().tabContents().forEach((key, items) -> System.out.println("tab " + key.identifier() + ": "
                + items.stream().map(s -> String.valueOf(BuiltInRegistries.ITEM.getKey(s.getItem()))).toList()));
        host.mod().container().getConfigs().values().forEach(c -> System.out.println("config "
                + c.getType() + ": " + c.getFileName()));
        host.mod().payloads().forEach(e -> System.out.println("payload " + e.type().id() + " "
                + e.direction() + " (version " + e.version() + ")"));
        int dice = 0;
        for (Item item : BuiltInRegistries.ITEM) {
            dice += ModItemTags.isDice(item) ? 1 : 0;
        }
        System.out.println("server started: overworld " + host.overworld().dimension().identifier() + ", "
                + dice + " items tagged #" + ModItemTags.DICE.location() + ", "
                + ServerAdvancementManager.of(host.server()).getAllAdvancements().size() + " advancements");
    }

    private static <T> void print(String what, Registry<T> registry) {
        List<String> ids = new ArrayList<>();
        for (T value : registry) {
            ids.add(String.valueOf(registry.getKey(value)));
        }
        System.out.println(what + " (" + ids.size() + "): " + ids);
    }
}
