// The host: does what the NeoForge loader and the game would do for this mod, in one JVM like single-player
// (the loader and the game are not served here; see the README).
package jalrorex.farkle.example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jalrorex.farkle.ModFarkle;
import jalrorex.farkle.ModFarkleClient;
import jalrorex.farkle.client.FarkleClientEvents;
import jalrorex.farkle.event.FarkleServerEvents;
import jalrorex.farkle.game.FarkleRules;
import jalrorex.farkle.game.FarkleTable;
import jalrorex.farkle.game.GameDriver;
import jalrorex.farkle.game.HandScores;
import jalrorex.farkle.game.Seat;
import jalrorex.farkle.item.ModItemTags;
import jalrorex.farkle.network.FarkleActionPayload;
import jalrorex.farkle.network.FarkleChargeInputPayload;
import jalrorex.farkle.network.FarkleChargeOpenPayload;
import jalrorex.farkle.network.FarkleNoticePayload;
import jalrorex.farkle.network.FarklePickConfirmPayload;
import jalrorex.farkle.network.FarklePickOpenPayload;
import jalrorex.farkle.network.FarkleSetupPayload;
import jalrorex.farkle.network.FarkleTablePayload;
import jalrorex.farkle.network.FarkleVictoryPayload;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.advancements.ServerAdvancementManager;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemTagLoader;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.client.renderstate.AvatarRenderStateModifier;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.joml.Quaternionf;

public final class FarkleExample {
    /** The loaded mod: created once per JVM, like the game loads its mods once. */
    public record LoadedMod(IEventBus modBus, ModContainer container, ModFarkle mod,
            Map<ResourceKey<CreativeModeTab>, List<ItemStack>> tabContents, ClientMod client) {
        /**
         * Every registered payload in the JVM, not only this mod's.
         */
        public Collection<NetworkRegistry.Entry<?>> payloads() {
            return NetworkRegistry.entries();
        }
    }

    /** The client side of the loaded mod: what its client registration events collected. */
    public record ClientMod(ModFarkleClient mod, CommandDispatcher<CommandSourceStack> commands,
            Map<Identifier, GuiLayer> guiLayers, List<AvatarRenderStateModifier> renderStateModifiers) {
    }

    /**
     * What one client frame drew: the level render state (camera included), what the level and the first-person
     * hands submitted, the hands that were drawn, the local avatar's render state and its model posed from it, and
     * the HUD.
     */
    public record Frame(LevelRenderState level, SubmitNodeCollector submitted, List<InteractionHand> hands,
            AvatarRenderState avatar, HumanoidModel<AvatarRenderState> avatarModel, GuiGraphicsExtractor hud) {
    }

    /** Vanilla's crosshair sprite, drawn by the crosshair HUD layer. */
    public static final Identifier CROSSHAIR_SPRITE = Identifier.withDefaultNamespace("hud/crosshair");

    /** One started server (a fresh world) on the loaded mod. */
    public record Host(LoadedMod mod, MinecraftServer server, ServerLevel overworld) {
        /** One server tick, then (with a client attached to this server) the sync, one client tick and a frame. */
        public void tick() {
            server.tickServer();
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
            // The client steps only while a client is attached and its player is in this
            // overworld.
            if (clientPlayer != null && clientPlayer.level() == overworld) {
                mirror(clientPlayer, Minecraft.getInstance().player);
                Minecraft.getInstance().tick();
                frame();
            }
        }

        public void tick(int ticks) {
            for (int i = 0; i < ticks; i++) {
                tick();
            }
        }

        /** A player joins the overworld at that spot and starts watching the chunks within the view distance. */
        public ServerPlayer addPlayer(String name, double x, double y, double z) {
            ServerPlayer player = new ServerPlayer(overworld, name);
            player.setPos(x, y, z);
            int view = server.getPlayerList().getViewDistance();
            // floor before >> 4 keeps negative coordinates right: x = -0.5 falls in chunk -1, not
            // chunk 0.
            int chunkX = Mth.floor(x) >> 4;
            int chunkZ = Mth.floor(z) >> 4;
            // Watches a square of (2 × view + 1)² chunks. A view distance of 10 means 441 Watch
            // events.
            for (int cx = chunkX - view; cx <= chunkX + view; cx++) {
                for (int cz = chunkZ - view; cz <= chunkZ + view; cz++) {
                    NeoForge.EVENT_BUS.post(new ChunkWatchEvent.Watch(player,
                            overworld.getChunkAt(new BlockPos(cx << 4, 0, cz << 4)), overworld));
                }
            }
            return player;
        }

        /** The player places a desk at pos; the game's placer faces the horizontal way nearest to the look. */
        public void placeDesk(ServerPlayer placer, BlockPos pos) {
            // Index = floor(yaw / 90 + 0.5) & 3 rounds to the nearest quarter turn, and & 3 wraps
            // negative yaws. Yaw 180 gives 2.5, floor 2, which is NORTH. Yaw -90 gives -0.5, floor
            // -1, and & 3 makes that 3, which is EAST.
            Direction facing = List.of(Direction.SOUTH, Direction.WEST, Direction.NORTH, Direction.EAST)
                    .get(Mth.floor(placer.getYRot() / 90.0 + 0.5) & 3);
            BlockPlaceContext context = new BlockPlaceContext(overworld, placer, pos, facing);
            overworld.setBlockAndUpdate(pos, ModFarkle.FARKLE_DESK.get().getStateForPlacement(context));
        }

        /** The player right-clicks the block at pos: the game bus hears it first, then the block is used. */
        public InteractionResult rightClick(ServerPlayer player, BlockPos pos) {
            BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.NORTH, pos, false);
            // The player's own client posts the click on its LocalPlayer first. Only the
            // server-side event's cancellation decides the result.
            if (player == clientPlayer) {
                // The player's own client hears the click first (its LocalPlayer, its level), then sends the use on.
                LocalPlayer local = Minecraft.getInstance().player;
                mirror(player, local);
                NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(local, InteractionHand.MAIN_HAND, pos,
                        hit));
            }
            // A cancelled click returns FAIL, and the block is not used.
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
            // Any earlier client logs out first, so only one client exists at a time.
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
            // The attached player's payloads go through the client's connection. Other players'
            // payloads are transferred toward the server with their registry access and then
            // handled as if that server player had sent them.
            if (player == clientPlayer) {
                Minecraft.getInstance().getConnection().send(payload);
                return;
            }
            CustomPacketPayload received = NetworkRegistry.transfer(payload, NetworkRegistry.Direction.TO_SERVER,
                    player.registryAccess());
            NetworkRegistry.handle(received, NetworkRegistry.Direction.TO_SERVER, player);
        }

        // ---- The attached client's frames: level, hands, avatar and HUD, as the game renders them ----

        /**
         * One frame of the attached client at the delta tracker's partial tick: the level render state is extracted
         * (the camera at the local player's eyes) and ExtractLevelRenderStateEvent posted, then the level geometry
         * submitted (SubmitCustomGeometryEvent); each first-person hand is drawn unless its RenderHandEvent is
         * cancelled; the local avatar's render state goes through the registered modifiers and poses its model;
         * the HUD layers draw (see drawHud).
         */
        public Frame frame() {
            Minecraft mc = Minecraft.getInstance();
            float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
            LevelRenderState level = new LevelRenderState();
            extractCamera(mc.player, partial, level.cameraRenderState);
            NeoForge.EVENT_BUS.post(new ExtractLevelRenderStateEvent(new LevelRenderer(), level, mc.level,
                    new Camera(), mc.getDeltaTracker()));
            SubmitNodeCollector submitted = new SubmitNodeCollector();
            NeoForge.EVENT_BUS.post(new SubmitCustomGeometryEvent(level, submitted, new PoseStack()));
            List<InteractionHand> hands = new ArrayList<>();
            int light = LevelRenderer.getLightCoords(mc.level, mc.player.blockPosition());
            // Each hand gets its own event. A cancelled hand is neither drawn nor listed in the
            // frame.
            for (InteractionHand hand : InteractionHand.values()) {
                if (!NeoForge.EVENT_BUS.post(new RenderHandEvent(hand, new PoseStack(), submitted, light, partial))
                        .isCanceled()) {
                    hands.add(hand);
                }
            }
            AvatarRenderState avatar = new AvatarRenderState();
            avatar.partialTick = partial;
            avatar.mainArm = mc.player.getMainArm();
            // Modifiers run in the order they were registered, all on the same state, before the
            // model is posed.
            mod.client().renderStateModifiers().forEach(modifier -> modifier.accept(mc.player, avatar));
            HumanoidModel<AvatarRenderState> model = new HumanoidModel<>();
            model.setupAnim(avatar);
            // The hit result is refreshed before the HUD draws, so layers see the block currently
            // under the crosshair.
            mc.hitResult = pick(mc.player);
            GuiGraphicsExtractor hud = new GuiGraphicsExtractor(mc.getWindow().getGuiScaledWidth(),
                    mc.getWindow().getGuiScaledHeight());
            drawHud(hud);
            return new Frame(level, submitted, List.copyOf(hands), avatar, model, hud);
        }

        /**
         * The HUD layers, each after its RenderGuiLayerEvent.Pre (a cancelled Pre skips the layer): vanilla's
         * crosshair (its sprite at the centre), then the layers the mod registered, in order.
         */
        private void drawHud(GuiGraphicsExtractor gui) {
            if (!NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(VanillaGuiLayers.CROSSHAIR)).isCanceled()) {
                // A 15 × 15 sprite centred with integer division: a 320-wide GUI puts it at x =
                // 152.
                gui.blitSprite(RenderPipelines.GUI_TEXTURED, CROSSHAIR_SPRITE, (gui.guiWidth() - 15) / 2,
                        (gui.guiHeight() - 15) / 2, 15, 15);
            }
            mod.client().guiLayers().forEach((id, layer) -> {
                if (!NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(id)).isCanceled()) {
                    layer.render(gui, Minecraft.getInstance().getDeltaTracker());
                }
            });
        }

        /** Vanilla's camera for the player's eyes: position and look between last tick and this one, 70° view. */
        private static void extractCamera(LocalPlayer player, float partial, CameraRenderState camera) {
            camera.pos = new Vec3(Mth.lerp(partial, player.xo, player.getX()),
                    Mth.lerp(partial, player.yo, player.getY()) + player.getEyeHeight(),
                    Mth.lerp(partial, player.zo, player.getZ()));
            camera.blockPos = BlockPos.containing(camera.pos);
            // rotLerp takes the short way across the ±180 seam, so yaw 170 to -170 passes through
            // 180. Pitch uses a plain lerp.
            camera.yRot = Mth.rotLerp(partial, player.yRotO, player.getYRot());
            camera.xRot = Mth.lerp(partial, player.xRotO, player.getXRot());
            // Yaw and pitch are in degrees and converted to radians. Yaw is taken from PI, so yRot
            // 0 turns the camera half a turn about Y.
            camera.orientation.rotationYXZ(Mth.PI - camera.yRot * Mth.DEG_TO_RAD, -camera.xRot * Mth.DEG_TO_RAD, 0);
            // The view rotation is the inverse of the orientation. conjugate writes into a new
            // quaternion so that the orientation itself is left unchanged.
            camera.viewRotationMatrix.rotation(camera.orientation.conjugate(new Quaternionf()));
            Window window = Minecraft.getInstance().getWindow();
            // The aspect ratio comes from the GUI-scaled size. The near plane is 0.05 and the far
            // plane is 512 blocks.
            camera.projectionMatrix.setPerspective(70 * Mth.DEG_TO_RAD,
                    (float) window.getGuiScaledWidth() / window.getGuiScaledHeight(), 0.05F, 512F);
        }

        // ---- The attached client's input: keys, mouse, look and chat, as the game hands them on ----

        /** A key goes down: GLFW's key callback gives it to the open screen, as drawn in the frame before. */
        public boolean press(int key) {
            // A frame is drawn first at the last mouse position, so the screen acts on the state
            // it last showed.
            drawGui(mouseX, mouseY);
            Screen screen = Minecraft.getInstance().screen;
            return screen != null && screen.keyPressed(new KeyEvent(key, 0, 0));
        }

        /** A key comes up: the open screen's keyReleased. */
        public boolean release(int key) {
            drawGui(mouseX, mouseY);
            Screen screen = Minecraft.getInstance().screen;
            return screen != null && screen.keyReleased(new KeyEvent(key, 0, 0));
        }

        /** Holds a key down for that many milliseconds of real time (the screens time holds by the clock). */
        public void hold(int key, long millis) {
            press(key);
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that sleep cleared; the release still happens.
                Thread.currentThread().interrupt();
            }
            release(key);
        }

        /**
         * The mouse moves to (x, y) (GUI pixels), a frame is drawn there so the screen sees what is hovered, then
         * the left button goes down on the screen (which hands it to the widget under the mouse) and up again.
         */
        public void click(double x, double y) {
            // The position is kept so that later key presses draw at the same place.
            mouseX = x;
            mouseY = y;
            drawGui(x, y);
            Screen screen = Minecraft.getInstance().screen;
            screen.mouseClicked(new MouseButtonEvent(x, y, 0), false);
            screen.mouseReleased(new MouseButtonEvent(x, y, 0));
        }

        /** One GUI frame with the mouse at (x, y): the crosshair's block is picked, the HUD draws, then the screen. */
        public GuiGraphicsExtractor drawGui(double x, double y) {
            Minecraft mc = Minecraft.getInstance();
            mc.hitResult = pick(mc.player);
            GuiGraphicsExtractor gui = new GuiGraphicsExtractor(
                    mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
            float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
            drawHud(gui);
            if (mc.screen != null) {
                // The background is extracted before the screen's own render state, which draws
                // over it.
                mc.screen.extractBackground(gui, (int) x, (int) y, partial);
                mc.screen.extractRenderState(gui, (int) x, (int) y, partial);
            }
            return gui;
        }

        /** The player turns to look at a point (mouse movement); the server hears the new rotation. */
        public void lookAt(ServerPlayer player, Vec3 target) {
            Vec3 d = target.subtract(player.getEyePosition());
            // Yaw is -atan2(dx, dz) in degrees: a target due south (dz > 0) gives 0, due north
            // gives 180, due east gives -90.
            player.setYRot((float) Math.toDegrees(-Math.atan2(d.x, d.z)));
            // Pitch is negative when the target is above the eyes. The target must not be the eye
            // position itself, since a length of 0 divides by zero.
            player.setXRot((float) Math.toDegrees(-Math.asin(d.y / d.length())));
            if (player == clientPlayer) {
                mirror(player, Minecraft.getInstance().player);
            }
        }

        /**
         * A line typed into chat that the client dispatcher knows runs there, as NeoForge's client command handler
         * does; what the chat then shows: the command's messages, or the parse error.
         */
        public List<String> type(String line) {
            CommandSourceStack source = new CommandSourceStack();
            try {
                // Only syntax errors become a chat line. Any other exception from a command
                // propagates.
                mod.client().commands().execute(line, source);
            } catch (CommandSyntaxException e) {
                return List.of(e.getMessage());
            }
            return source.messages.stream().map(Component::getString).toList();
        }

        /** The block under the crosshair within vanilla's block reach (4.5), stepping along the look. */
        private static HitResult pick(LocalPlayer player) {
            Vec3 eye = player.getEyePosition();
            Vec3 look = player.getLookAngle();
            // Samples the look ray every 0.02 blocks up to 4.5, which is 226 points. The first
            // non-air block is the hit. If no point lands in a solid block, the result is null.
            for (double t = 0; t <= 4.5; t += 0.02) {
                Vec3 at = eye.add(look.scale(t));
                BlockPos pos = new BlockPos(Mth.floor(at.x), Mth.floor(at.y),
                        Mth.floor(at.z));
                if (!player.level().getBlockState(pos).isAir()) {
                    Vec3 off = at.subtract(Vec3.atCenterOf(pos));
                    // The face comes only from the x and z offset from the block centre, so UP and
                    // DOWN are never reported. When the two offsets are equal, the z axis wins.
                    Direction face = Math.abs(off.x) > Math.abs(off.z) ? (off.x > 0 ? Direction.EAST : Direction.WEST)
                            : (off.z > 0 ? Direction.SOUTH : Direction.NORTH);
                    return new BlockHitResult(at, face, pos, false);
                }
            }
            return null;
        }
    }

    private static LoadedMod loaded;
    /** The server player whose client is attached (null: no client in the world). */
    private static ServerPlayer clientPlayer;
    /** Where the attached client's mouse is (GUI pixels). */
    private static double mouseX;
    private static double mouseY;

    private FarkleExample() {
    }

    /** Loads the mod (first call only) and starts a new server with its overworld. */
    public static synchronized Host boot() {
        // The mod loads only on the first boot; synchronized keeps two concurrent boots from
        // loading it twice.
        if (loaded == null) {
            loaded = loadMod();
        }
        // A client from an earlier server is detached before the new server exists.
        detachClient();
        MinecraftServer server = new MinecraftServer();
        ItemTagLoader.load();
        ServerAdvancementManager.load(server);
        ServerLifecycleHooks.handleServerStarting(server);
        Host host = new Host(loaded, server, server.overworld());
        host.tick(); // the server ticks its levels before it handles any player's packets
        return host;
    }

    /** The local player leaves the world: NeoForge's logging-out event, then the client holds no world. */
    private static void detachClient() {
        if (clientPlayer != null) {
            // Cleared before the event is posted, so a listener that detaches again does not post
            // LoggingOut a second time.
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
        // The previous position and look are saved before being overwritten, so a frame can
        // interpolate between the last tick and this one.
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
            // Each stack is copied, so the client's stacks never share objects with the server
            // player's.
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
        // Tabs are built after common setup and before client setup.
        Map<ResourceKey<CreativeModeTab>, List<ItemStack>> tabs = buildTabs(modBus);
        modBus.post(new FMLClientSetupEvent(container));
        RegisterGuiLayersEvent layers = modBus.post(new RegisterGuiLayersEvent());
        RegisterRenderStateModifiersEvent modifiers = modBus.post(new RegisterRenderStateModifiersEvent());
        // Client commands register on the game bus, not the mod bus.
        RegisterClientCommandsEvent commands = NeoForge.EVENT_BUS.post(
                new RegisterClientCommandsEvent(new CommandDispatcher<>()));
        return new LoadedMod(modBus, container, mod, tabs, new ClientMod(clientMod, commands.getDispatcher(),
                layers.layers(), modifiers.avatarModifiers()));
    }

    /** Each tab's contents: its own display items, then what BuildCreativeModeTabContentsEvent listeners add. */
    private static Map<ResourceKey<CreativeModeTab>, List<ItemStack>> buildTabs(IEventBus modBus) {
        Map<ResourceKey<CreativeModeTab>, List<ItemStack>> contents = new LinkedHashMap<>();
        // These two tabs get only the entries the listeners add. Because the map is a
        // LinkedHashMap, a later put for the same key replaces the list but keeps the key's first
        // position.
        for (ResourceKey<CreativeModeTab> key : List.of(CreativeModeTabs.FUNCTIONAL_BLOCKS, CreativeModeTabs.COMBAT)) {
            contents.put(key, List.copyOf(modBus.post(new BuildCreativeModeTabContentsEvent(key)).getEntries()));
        }
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) {
            // Display items exist only after buildContents runs, so it is called before they are
            // read.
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
        // Counts the registered items that carry the dice tag.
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
        // Yaw 180 faces north. The desk at z 0 is two blocks ahead of the player at z 2, and the
        // placer gives it NORTH.
        player.setYRot(180.0F); // looks north, at the desk
        host.placeDesk(player, pos);
        player.getInventory().add(new ItemStack(ModFarkle.DICE.get(), 6));
        host.attachClient(player); // Steve's own client (single-player): his payloads now reach ModFarkleClient
        System.out.println("desk placed at 0 64 0; Steve stands south of it with 6 plain dice");
        host.send(player, new FarkleSetupPayload(pos, 1, 1000, 0, false, HandScores.STANDARD));
        System.out.println("-> setup: 1 player, target 1000, no opening score; right-click the desk");
        host.rightClick(player, pos);
        Identifier die = BuiltInRegistries.ITEM.getKey(ModFarkle.DICE.get());
        // One dice item id per die, six in all.
        host.send(player, new FarklePickConfirmPayload(pos, Collections.nCopies(6, die)));
        System.out.println("-> pick confirmed: 6 x " + die);

        List<Object> inbox = player.connection.received;
        int read = 0;
        String last = "";
        CompoundTag seen = null;
        long actedSeed = 0L; // the pour (by its layout seed) already played
        boolean won = false;
        // A cap of 20,000 ticks, which is 1000 seconds at vanilla's 20 ticks per second.
        for (int tick = 0; tick < 20_000; tick++) {
            // Reads from `read` onward, so each received message is handled once, in the order it
            // arrived.
            while (read < inbox.size()) {
                Object msg = inbox.get(read++);
                if (msg instanceof FarkleTablePayload table) {
                    seen = table.present() ? table.state() : null;
                    // The match ends only when the table clears after a victory. A cleared table
                    // before that just empties the view.
                    if (seen == null && won) {
                        System.out.println("<- table cleared: the match is over after " + tick + " ticks");
                        return;
                    }
                }
                // Once a victory has been seen, won stays true.
                won |= msg instanceof FarkleVictoryPayload;
                String line = describe(msg, player.getUUID());
                // Consecutive identical lines are printed only once.
                if (!line.equals(last)) {
                    System.out.println("<- " + line);
                }
                last = line;
                // Charges only when this player is the roller; a bar opening for another seat is
                // ignored.
                if (msg instanceof FarkleChargeOpenPayload open && open.roller().equals(player.getUUID())) {
                    chargeRoll(host, player, pos);
                }
            }
            // Rebuilt every tick from the last table state received; null while no table is
            // present.
            FarkleTable view = view(seen);
            Seat seat = view == null ? null : view.driver().seatOf(player.getUUID());
            // Acts once per pour. The server keeps sending the same pour's seed until it pours
            // again, so without this check the same keeps and finish would be re-sent every tick.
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
        // Acts only when the turn is ours and nothing else is pending: no opening roll, no hot
        // pour, no mid-turn charge. Dice must have been poured, and they must score.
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
        // Tries every non-empty subset of the loose dice as a bit mask; 6 dice give masks 1..63.
        // The comparison is strict, so on a tie the lowest mask wins. If nothing scores, bestMask
        // stays 0, no toggles are sent, and only the finish action goes out.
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
                // The path is planned after the steps gathered so far, because each earlier move
                // and toggle changes where the cursor starts.
                steps.addAll(pathTo(seen, player.getUUID(), steps, i));
                // After the path, the toggle keeps the die under the cursor.
                steps.add(new int[] {FarkleActionPayload.Kind.TOGGLE.ordinal(), 0});
            }
        }
        int turn = view.driver().turnScore() + best;
        // Banks when the turn reaches the target (score 800 + turn 250 = 1050 >= 1000), or when
        // the turn is at least 300 and some dice stay unkept. If all dice are kept, it rolls again
        // whatever the turn total.
        boolean bank = view.game().score(seat) + turn >= view.driver().targetScore()
                || (turn >= 300 && Integer.bitCount(bestMask) < loose.length);
        FarkleActionPayload.Kind finish = bank ? FarkleActionPayload.Kind.BANK : FarkleActionPayload.Kind.ROLL;
        System.out.println("-> keep " + Arrays.toString(picked(loose, bestMask)) + " (" + best + ", turn "
                + turn + ") in " + steps.size() + " moves/toggles, then " + finish);
        for (int[] step : steps) {
            // Steps store Kind ordinals, so they are mapped back through values().
            host.send(player, new FarkleActionPayload(pos, FarkleActionPayload.Kind.values()[step[0]], step[1]));
        }
        host.send(player, new FarkleActionPayload(pos, finish, 0));
    }

    /** The shortest MOVE presses after the steps so far that put the cursor on die target, tried on copies. */
    private static List<int[]> pathTo(CompoundTag seen, UUID me, List<int[]> done, int target) {
        // Tries the shortest paths first: every sequence of `length` MOVE presses, from 0 to 8.
        // Length 0 comes first, so if the cursor already sits on the target, the result is an
        // empty list. Length 8 means 4^8 = 65,536 sequences, each replayed on a fresh table
        // rebuilt from the tag.
        for (int length = 0; length <= 8; length++) {
            // Each move takes two bits of code as its direction argument (0..3), lowest bits
            // first. For length 2, code 6 gives moves with arguments 2 and 1.
            for (int code = 0; code < 1 << 2 * length; code++) {
                List<int[]> moves = new ArrayList<>();
                for (int k = 0; k < length; k++) {
                    moves.add(new int[] {FarkleActionPayload.Kind.MOVE.ordinal(), code >> 2 * k & 3});
                }
                FarkleTable copy = view(seen);
                // The earlier moves and toggles are replayed before the candidate moves, because
                // the cursor position they leave behind is where this path starts.
                List<int[]> all = new ArrayList<>(done);
                all.addAll(moves);
                for (int[] step : all) {
                    // Assumes every FarkleActionPayload.Kind name also names a GameDriver.Action.
                    // If one does not, valueOf throws IllegalArgumentException.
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
        // Press with 0 ms, then release with the measured hold.
        host.send(player, new FarkleChargeInputPayload(pos, true, 0));
        long start = System.nanoTime();
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Measured with nanoTime; the value is at least the 500 ms slept and may be a little more.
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
        // Keeps the chosen dice in index order: pips [1, 5, 3] with mask 0b101 give [1, 3].
        return java.util.stream.IntStream.range(0, pips.length).filter(i -> (mask & 1 << i) != 0)
                .map(i -> pips[i]).toArray();
    }

    /** One short line for what the player's client received. */
    private static String describe(Object msg, UUID me) {
        return switch (msg) {
            case FarkleNoticePayload n -> "notice " + n.key() + (n.args().isEmpty() ? "" : " " + n.args());
            case FarklePickOpenPayload p -> "pick screen opens for seat " + p.seat();
            // The guarded case must stay ahead of the general table case, or a cleared table would
            // reach view(null).
            case FarkleTablePayload t when !t.present() -> "table cleared";
            case FarkleTablePayload t -> {
                FarkleTable table = view(t.state());
                Seat seat = table.driver().seatOf(me);
                // A player who is not seated, or a match not yet started, gets the lobby line.
                if (seat == null || !table.started()) {
                    yield "table lobby, " + table.driver().occupantCount() + " seated";
                }
                yield "table: score " + table.game().score(seat) + "/" + table.driver().targetScore() + ", turn "
                        + table.driver().turnScore() + ", rolled "
                        + Arrays.toString(table.game().unarranged(seat)) + ", kept "
                        + table.game().arranged(seat).stream().map(d -> d.pip()).toList()
                        + (table.driver().needsHotPour() ? ", hot dice" : "");
            }
            case FarkleVictoryPayload v -> "victory: " + v.winnerName() + " wins with " + v.finalScore() + " in "
                    + v.seatPours() + " turns, " + v.elapsedTicks() + " ticks";
            case FarkleChargeOpenPayload c -> "charge bar opens";
            case jalrorex.farkle.network.FarkleChargeClosePayload c -> "charge bar closes: " + c.grade();
            case ClientboundSetTitleTextPacket p -> "title \"" + p.text().getString() + "\"";
            case ClientboundSetSubtitleTextPacket p -> "subtitle \"" + p.text().getString() + "\"";
            case ClientboundSetActionBarTextPacket p -> "action bar \"" + p.text().getString() + "\"";
            // Other custom payloads are shown by their id, and any other message by its class
            // name.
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
