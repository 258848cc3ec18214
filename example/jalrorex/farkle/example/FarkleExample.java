// The host: does what the NeoForge loader and the game would do for this mod, in one JVM like single-player
// (the loader and the game are not served here; see DESIGN.md "The host's part").
package jalrorex.farkle.example;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;

import jalrorex.farkle.ModFarkle;
import jalrorex.farkle.ModFarkleClient;
import jalrorex.farkle.client.FarkleClientEvents;
import jalrorex.farkle.event.FarkleServerEvents;
import jalrorex.farkle.item.ModItemTags;
import jalrorex.farkle.game.FarkleRules;
import jalrorex.farkle.game.FarkleTable;
import jalrorex.farkle.game.GameDriver;
import jalrorex.farkle.game.HandScores;
import jalrorex.farkle.game.Seat;
import jalrorex.farkle.network.FarkleActionPayload;
import jalrorex.farkle.network.FarkleChargeInputPayload;
import jalrorex.farkle.network.FarkleChargeOpenPayload;
import jalrorex.farkle.network.FarkleNoticePayload;
import jalrorex.farkle.network.FarklePickConfirmPayload;
import jalrorex.farkle.network.FarklePickOpenPayload;
import jalrorex.farkle.network.FarkleSetupPayload;
import jalrorex.farkle.network.FarkleTablePayload;
import jalrorex.farkle.network.FarkleVictoryPayload;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

import net.minecraft.advancements.ServerAdvancementManager;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemTagLoader;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;
import net.neoforged.neoforge.client.renderstate.AvatarRenderStateModifier;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class FarkleExample {
    /** The loaded mod: created once per JVM, like the game loads its mods once. */
    public record LoadedMod(IEventBus modBus, ModContainer container, ModFarkle mod,
            Map<ResourceKey<CreativeModeTab>, List<ItemStack>> tabContents, ClientMod client) {
        public Collection<NetworkRegistry.Entry<?>> payloads() {
            return NetworkRegistry.entries();
        }
    }

    /** The client side of the loaded mod: what its client registration events collected. */
    public record ClientMod(ModFarkleClient mod, CommandDispatcher<CommandSourceStack> commands,
            Map<Identifier, GuiLayer> guiLayers, List<AvatarRenderStateModifier> renderStateModifiers) {
    }

    /** One started server (a fresh world) on the loaded mod. */
    public record Host(LoadedMod mod, MinecraftServer server, ServerLevel overworld) {
        /** One server tick, then (with a client attached to this server) the sync and one client tick. */
        public void tick() {
            server.tickServer();
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
            if (clientPlayer != null && clientPlayer.level() == overworld) {
                mirror(clientPlayer, Minecraft.getInstance().player);
                Minecraft.getInstance().tick();
            }
        }

        public void tick(int ticks) {
            for (int i = 0; i < ticks; i++) {
                tick();
            }
        }

        /** A player joins the overworld at that spot. */
        public ServerPlayer addPlayer(String name, double x, double y, double z) {
            ServerPlayer player = new ServerPlayer(overworld, name);
            player.setPos(x, y, z);
            return player;
        }

        /** The player places a desk at pos, facing the way the player looks. */
        public void placeDesk(ServerPlayer placer, BlockPos pos) {
            float yaw = (float) Math.toRadians(placer.getYRot());
            Direction facing = Direction.NORTH;
            for (Direction d : Direction.values()) {
                if (d.getStepX() == -Math.round(Math.sin(yaw)) && d.getStepZ() == Math.round(Math.cos(yaw))) {
                    facing = d;
                }
            }
            BlockPlaceContext context = new BlockPlaceContext(overworld, placer, pos, facing);
            overworld.setBlockAndUpdate(pos, ModFarkle.FARKLE_DESK.get().getStateForPlacement(context));
        }

        /** The player right-clicks the block at pos: the game bus hears it first, then the block is used. */
        public InteractionResult rightClick(ServerPlayer player, BlockPos pos) {
            BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.NORTH, pos, false);
            if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND,
                    pos, hit)).isCanceled()) {
                return InteractionResult.FAIL;
            }
            return overworld.getBlockState(pos).useWithoutItem(overworld, player, hit);
        }

        /**
         * Starts the client for this player, as logging into single-player would: a client level over the
         * overworld, the local player (same profile) in it mirroring the server player. One client per JVM.
         */
        public Minecraft attachClient(ServerPlayer player) {
            detachClient();
            ClientLevel level = new ClientLevel(overworld);
            LocalPlayer local = new LocalPlayer(level, player.getGameProfile());
            level.addFreshEntity(local);
            mirror(player, local);
            clientPlayer = player;
            return Minecraft.create(local, level);
        }

        /** The player's client sends a payload to the server (through the client's connection if attached). */
        public void send(ServerPlayer player, CustomPacketPayload payload) {
            if (player == clientPlayer) {
                Minecraft.getInstance().getConnection().send(payload);
                return;
            }
            CustomPacketPayload received = NetworkRegistry.transfer(payload, NetworkRegistry.Direction.TO_SERVER,
                    player.registryAccess());
            NetworkRegistry.handle(received, NetworkRegistry.Direction.TO_SERVER, player);
        }
    }

    private static LoadedMod loaded;
    /** The server player whose client is attached (null: no client in the world). */
    private static ServerPlayer clientPlayer;

    private FarkleExample() {
    }

    /** Loads the mod (first call only) and starts a new server with its overworld. */
    public static synchronized Host boot() {
        if (loaded == null) {
            loaded = loadMod();
        }
        detachClient();
        MinecraftServer server = new MinecraftServer();
        ItemTagLoader.load();
        ServerAdvancementManager.load(server);
        ServerLifecycleHooks.handleServerStarting(server);
        return new Host(loaded, server, server.overworld());
    }

    /** The local player leaves the world: NeoForge's logging-out event, then the client holds no world. */
    private static void detachClient() {
        if (clientPlayer != null) {
            clientPlayer = null;
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
            Minecraft mc = Minecraft.getInstance();
            mc.screen = null;
            mc.player = null;
            mc.level = null;
        }
    }

    /** What vanilla's sync gives the client of its own player: position, look, sneaking, experience, inventory. */
    private static void mirror(ServerPlayer from, LocalPlayer to) {
        to.xo = to.getX();
        to.yo = to.getY();
        to.zo = to.getZ();
        to.yRotO = to.getYRot();
        to.xRotO = to.getXRot();
        to.setPos(from.getX(), from.getY(), from.getZ());
        to.setYRot(from.getYRot());
        to.setXRot(from.getXRot());
        to.setYHeadRot(from.yHeadRot);
        to.setYBodyRot(from.yBodyRot);
        to.setShiftKeyDown(from.isShiftKeyDown());
        to.experienceLevel = from.experienceLevel;
        for (int i = 0; i < from.getInventory().getContainerSize(); i++) {
            to.getInventory().setItem(i, from.getInventory().getItem(i).copy());
        }
    }

    private static LoadedMod loadMod() {
        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer(ModFarkle.MODID, modBus);
        ModFarkle mod = new ModFarkle(modBus, container);
        // One JVM like single-player: the client side is loaded too.
        ModFarkleClient clientMod = new ModFarkleClient(modBus, container);
        // FML's scan: the mod's @EventBusSubscriber classes for this side go on the game bus.
        NeoForge.EVENT_BUS.register(FarkleServerEvents.class);
        NeoForge.EVENT_BUS.register(FarkleClientEvents.class);

        // RegisterEvent per registry, in the order of vanilla's registries (sounds, blocks, items, block entities...).
        List<Registry<?>> order = List.of(BuiltInRegistries.SOUND_EVENT, BuiltInRegistries.BLOCK, BuiltInRegistries.ITEM,
                BuiltInRegistries.BLOCK_ENTITY_TYPE, BuiltInRegistries.TRIGGER_TYPES,
                BuiltInRegistries.CREATIVE_MODE_TAB);
        for (Registry<?> registry : order) {
            modBus.post(new RegisterEvent(registry.key(), registry));
        }
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new FMLCommonSetupEvent(container));
        Map<ResourceKey<CreativeModeTab>, List<ItemStack>> tabs = buildTabs(modBus);
        modBus.post(new FMLClientSetupEvent(container));
        RegisterGuiLayersEvent layers = modBus.post(new RegisterGuiLayersEvent());
        RegisterRenderStateModifiersEvent modifiers = modBus.post(new RegisterRenderStateModifiersEvent());
        RegisterClientCommandsEvent commands = NeoForge.EVENT_BUS.post(
                new RegisterClientCommandsEvent(new CommandDispatcher<>()));
        return new LoadedMod(modBus, container, mod, tabs, new ClientMod(clientMod, commands.getDispatcher(),
                layers.layers(), modifiers.avatarModifiers()));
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
        playSoloMatch(host);
    }

    /** A player sets a desk to one seat and a low target, sits, picks six plain dice and plays until it wins. */
    private static void playSoloMatch(Host host) {
        BlockPos pos = new BlockPos(0, 64, 0);
        ServerPlayer player = host.addPlayer("Steve", 0.5, 64, 2.0);
        player.setYRot(180.0F); // looks north, at the desk
        host.placeDesk(player, pos);
        player.getInventory().add(new ItemStack(ModFarkle.DICE.get(), 6));
        host.attachClient(player); // Steve's own client (single-player): his payloads now reach ModFarkleClient
        System.out.println("desk placed at 0 64 0; Steve stands south of it with 6 plain dice");
        host.send(player, new FarkleSetupPayload(pos, 1, 1000, 0, false, HandScores.STANDARD));
        System.out.println("-> setup: 1 player, target 1000, no opening score; right-click the desk");
        host.rightClick(player, pos);
        Identifier die = BuiltInRegistries.ITEM.getKey(ModFarkle.DICE.get());
        host.send(player, new FarklePickConfirmPayload(pos, java.util.Collections.nCopies(6, die)));
        System.out.println("-> pick confirmed: 6 x " + die);

        List<Object> inbox = player.connection.received;
        int read = 0;
        String last = "";
        CompoundTag seen = null;
        long actedSeed = 0L; // the pour (by its layout seed) already played
        boolean won = false;
        for (int tick = 0; tick < 20_000; tick++) {
            while (read < inbox.size()) {
                Object msg = inbox.get(read++);
                if (msg instanceof FarkleTablePayload table) {
                    seen = table.present() ? table.state() : null;
                    if (seen == null && won) {
                        System.out.println("<- table cleared: the match is over after " + tick + " ticks");
                        return;
                    }
                }
                won |= msg instanceof FarkleVictoryPayload;
                String line = describe(msg, player.getUUID());
                if (!line.equals(last)) {
                    System.out.println("<- " + line);
                }
                last = line;
                if (msg instanceof FarkleChargeOpenPayload open && open.roller().equals(player.getUUID())) {
                    chargeRoll(host, player, pos);
                }
            }
            FarkleTable view = view(seen);
            Seat seat = view == null ? null : view.driver().seatOf(player.getUUID());
            if (seat != null && myMove(view, seat) && view.game().seed(seat).getAsLong() != actedSeed) {
                actedSeed = view.game().seed(seat).getAsLong();
                playTurnStep(host, player, pos, seen, view, seat);
            }
            host.tick();
        }
        System.out.println("tick cap reached without a victory");
    }

    /** It is the player's turn, with freshly poured dice that score and no pour, bust or charge pending. */
    private static boolean myMove(FarkleTable view, Seat seat) {
        return view.started() && view.game().roundSeat() == seat && !view.driver().needsOpenRoll()
                && !view.driver().needsHotPour() && !view.driver().needsMidCharge()
                && view.game().seed(seat).isPresent()
                && !FarkleRules.isBust(view.game().unarranged(seat), view.driver().hands());
    }

    /** Keeps the best-scoring dice (moves and toggles planned on a copy of the table seen), then rolls or banks. */
    private static void playTurnStep(Host host, ServerPlayer player, BlockPos pos, CompoundTag seen, FarkleTable view,
            Seat seat) {
        int[] loose = view.game().unarranged(seat);
        HandScores hands = view.driver().hands();
        int bestMask = 0;
        int best = 0;
        for (int mask = 1; mask < 1 << loose.length; mask++) {
            int points = FarkleRules.score(picked(loose, mask), hands);
            if (points > best) {
                best = points;
                bestMask = mask;
            }
        }
        List<int[]> steps = new ArrayList<>();
        for (int i = 0; i < loose.length; i++) {
            if ((bestMask & 1 << i) != 0) {
                steps.addAll(pathTo(seen, player.getUUID(), steps, i));
                steps.add(new int[] {FarkleActionPayload.Kind.TOGGLE.ordinal(), 0});
            }
        }
        int turn = view.driver().turnScore() + best;
        boolean bank = view.game().score(seat) + turn >= view.driver().targetScore()
                || (turn >= 300 && Integer.bitCount(bestMask) < loose.length);
        FarkleActionPayload.Kind finish = bank ? FarkleActionPayload.Kind.BANK : FarkleActionPayload.Kind.ROLL;
        System.out.println("-> keep " + java.util.Arrays.toString(picked(loose, bestMask)) + " (" + best + ", turn "
                + turn + ") in " + steps.size() + " moves/toggles, then " + finish);
        for (int[] step : steps) {
            host.send(player, new FarkleActionPayload(pos, FarkleActionPayload.Kind.values()[step[0]], step[1]));
        }
        host.send(player, new FarkleActionPayload(pos, finish, 0));
    }

    /** The shortest MOVE presses after the steps so far that put the cursor on die target, tried on copies. */
    private static List<int[]> pathTo(CompoundTag seen, java.util.UUID me, List<int[]> done, int target) {
        for (int length = 0; length <= 8; length++) {
            for (int code = 0; code < 1 << 2 * length; code++) {
                List<int[]> moves = new ArrayList<>();
                for (int k = 0; k < length; k++) {
                    moves.add(new int[] {FarkleActionPayload.Kind.MOVE.ordinal(), code >> 2 * k & 3});
                }
                FarkleTable copy = view(seen);
                List<int[]> all = new ArrayList<>(done);
                all.addAll(moves);
                for (int[] step : all) {
                    copy.driver().act(copy.game(), me,
                            GameDriver.Action.valueOf(FarkleActionPayload.Kind.values()[step[0]].name()), step[1],
                            RandomSource.create(0L));
                }
                if (copy.driver().cursor() == target) {
                    return moves;
                }
            }
        }
        throw new IllegalStateException("die " + target + " cannot be reached");
    }

    /** Holds the roll key half a second (real time: the server times charges by the clock), then lets go. */
    private static void chargeRoll(Host host, ServerPlayer player, BlockPos pos) {
        host.send(player, new FarkleChargeInputPayload(pos, true, 0));
        long start = System.nanoTime();
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        int millis = (int) ((System.nanoTime() - start) / 1_000_000L);
        System.out.println("-> charge held " + millis + " ms");
        host.send(player, new FarkleChargeInputPayload(pos, false, millis));
    }

    private static FarkleTable view(CompoundTag state) {
        if (state == null) {
            return null;
        }
        FarkleTable table = new FarkleTable();
        table.applyState(state, 0L, true);
        return table;
    }

    private static int[] picked(int[] pips, int mask) {
        return java.util.stream.IntStream.range(0, pips.length).filter(i -> (mask & 1 << i) != 0)
                .map(i -> pips[i]).toArray();
    }

    /** One short line for what the player's client received. */
    private static String describe(Object msg, java.util.UUID me) {
        return switch (msg) {
            case FarkleNoticePayload n -> "notice " + n.key() + (n.args().isEmpty() ? "" : " " + n.args());
            case FarklePickOpenPayload p -> "pick screen opens for seat " + p.seat();
            case FarkleTablePayload t when !t.present() -> "table cleared";
            case FarkleTablePayload t -> {
                FarkleTable table = view(t.state());
                Seat seat = table.driver().seatOf(me);
                if (seat == null || !table.started()) {
                    yield "table lobby, " + table.driver().occupantCount() + " seated";
                }
                yield "table: score " + table.game().score(seat) + "/" + table.driver().targetScore() + ", turn "
                        + table.driver().turnScore() + ", rolled "
                        + java.util.Arrays.toString(table.game().unarranged(seat)) + ", kept "
                        + table.game().arranged(seat).stream().map(d -> d.pip()).toList()
                        + (table.driver().needsHotPour() ? ", hot dice" : "");
            }
            case FarkleVictoryPayload v -> "victory: " + v.winnerName() + " wins with " + v.finalScore() + " in "
                    + v.seatPours() + " turns";
            case FarkleChargeOpenPayload c -> "charge bar opens";
            case jalrorex.farkle.network.FarkleChargeClosePayload c -> "charge bar closes: " + c.grade();
            case ClientboundSetTitleTextPacket p -> "title \"" + p.text().getString() + "\"";
            case ClientboundSetSubtitleTextPacket p -> "subtitle \"" + p.text().getString() + "\"";
            case ClientboundSetActionBarTextPacket p -> "action bar \"" + p.text().getString() + "\"";
            case CustomPacketPayload p -> p.type().id().toString();
            default -> msg.getClass().getSimpleName();
        };
    }

    private static <T> void print(String what, Registry<T> registry) {
        List<String> ids = new ArrayList<>();
        for (T value : registry) {
            ids.add(String.valueOf(registry.getKey(value)));
        }
        System.out.println(what + " (" + ids.size() + "): " + ids);
    }
}
