/*
 * Entry point of the mod. It declares deferred registers for blocks, items, sounds, block
 * entities, creative tabs and advancement triggers, and fills them through static fields. Those
 * fields run when the class loads, before the constructor body, so every entry is already queued
 * when the constructor binds the registers and listeners to the mod bus. The content is one desk
 * block with its block entity and item, a set of dice items that differ only in die id, a dice
 * cup, one sound and a creative tab. Network payloads for both directions are registered under
 * version "2".
 */
package jalrorex.farkle;

import com.mojang.logging.LogUtils;

import jalrorex.farkle.advancement.FarkleAdvancementRewards;
import jalrorex.farkle.block.FarkleDeskBlock;
import jalrorex.farkle.block.FarkleDeskBlockEntity;
import jalrorex.farkle.config.Config;
import jalrorex.farkle.item.DiceCupItem;
import jalrorex.farkle.item.DiceItem;
import jalrorex.farkle.luck.DieRegistry;
import jalrorex.farkle.network.FarkleActionPayload;
import jalrorex.farkle.network.FarkleChargeClosePayload;
import jalrorex.farkle.network.FarkleChargeInputPayload;
import jalrorex.farkle.network.FarkleChargeOpenPayload;
import jalrorex.farkle.network.FarkleChargeShakePayload;
import jalrorex.farkle.network.FarkleEmotePayload;
import jalrorex.farkle.network.FarkleEmoteSyncPayload;
import jalrorex.farkle.network.FarkleNoticePayload;
import jalrorex.farkle.network.FarklePickCancelPayload;
import jalrorex.farkle.network.FarklePickClosePayload;
import jalrorex.farkle.network.FarklePickConfirmPayload;
import jalrorex.farkle.network.FarklePickOpenPayload;
import jalrorex.farkle.network.FarkleSetupPayload;
import jalrorex.farkle.network.FarkleTablePayload;
import jalrorex.farkle.network.FarkleVictoryPayload;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;

@Mod(ModFarkle.MODID)
public class ModFarkle {

    /**
     * NeoForge passes in the mod event bus and container. DieRegistry.bootstrap runs first, before
     * any listener or register is bound.
     */
    public ModFarkle(IEventBus modEventBus, ModContainer modContainer) {
        DieRegistry.bootstrap();
        modEventBus.addListener(this::commonSetup);
        modEventBus.addListener(ModFarkle::registerPayloads);

        // Each register has to be attached to the mod bus here, during construction, or its queued
        // entries never reach the game registries.
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        SOUND_EVENTS.register(modEventBus);
        BLOCK_ENTITIES.register(modEventBus);
        CREATIVE_MODE_TABS.register(modEventBus);
        TRIGGER_TYPES.register(modEventBus);

        // Registering the instance subscribes its @SubscribeEvent instance methods, such as
        // onServerStarting, to the game bus. Registering the class subscribes the static handlers
        // of FarkleAdvancementRewards.
        NeoForge.EVENT_BUS.register(this);
        NeoForge.EVENT_BUS.register(FarkleAdvancementRewards.class);

        modEventBus.addListener(this::addCreative);

        // A COMMON config loads on both the client and the dedicated server.
        modContainer.registerConfig(ModConfig.Type.COMMON, Config.SPEC);
    }

    /**
     * Every dice variant is the same DiceItem class, told apart only by the die id given to its
     * constructor. The third argument sets the stack size to 64 on the item properties.
     */
    private static DeferredItem<DiceItem> registerDice(String name, String dieId) {
        return ITEMS.registerItem(name, p -> new DiceItem(p, dieId), p -> p.stacksTo(64));
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        LOGGER.info("Farkle common setup");
    }

    /** 注册所有客户端到服务端、服务端到客户端的网络载荷及其处理器。 */
    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Client and server compare this version string when a player connects, and a peer with a
        // different string is rejected. Keeping it in step with the payload codecs below stops
        // mismatched builds from exchanging packets.
        PayloadRegistrar registrar = event.registrar("2");
        // These payloads travel from client to server and carry player input: desk actions, setup,
        // emotes, pick confirm or cancel, and charge input. Each handle method runs on the
        // receiving server.
        registrar.playToServer(FarkleActionPayload.TYPE, FarkleActionPayload.STREAM_CODEC, FarkleActionPayload::handle);
        registrar.playToServer(FarkleSetupPayload.TYPE, FarkleSetupPayload.STREAM_CODEC, FarkleSetupPayload::handle);
        registrar.playToServer(FarkleEmotePayload.TYPE, FarkleEmotePayload.STREAM_CODEC, FarkleEmotePayload::handle);
        registrar.playToServer(FarklePickConfirmPayload.TYPE, FarklePickConfirmPayload.STREAM_CODEC, FarklePickConfirmPayload::handle);
        registrar.playToServer(FarklePickCancelPayload.TYPE, FarklePickCancelPayload.STREAM_CODEC, FarklePickCancelPayload::handle);
        registrar.playToServer(FarkleChargeInputPayload.TYPE, FarkleChargeInputPayload.STREAM_CODEC, FarkleChargeInputPayload::handle);
        // These payloads travel from server to client: table state, emote sync, opening and
        // closing the pick and charge screens, notices such as the ones DeskNotice.send builds,
        // victory, and charge shakes.
        registrar.playToClient(FarkleTablePayload.TYPE, FarkleTablePayload.STREAM_CODEC, FarkleTablePayload::handle);
        registrar.playToClient(FarkleEmoteSyncPayload.TYPE, FarkleEmoteSyncPayload.STREAM_CODEC, FarkleEmoteSyncPayload::handle);
        registrar.playToClient(FarklePickOpenPayload.TYPE, FarklePickOpenPayload.STREAM_CODEC, FarklePickOpenPayload::handle);
        registrar.playToClient(FarklePickClosePayload.TYPE, FarklePickClosePayload.STREAM_CODEC, FarklePickClosePayload::handle);
        registrar.playToClient(FarkleNoticePayload.TYPE, FarkleNoticePayload.STREAM_CODEC, FarkleNoticePayload::handle);
        registrar.playToClient(FarkleVictoryPayload.TYPE, FarkleVictoryPayload.STREAM_CODEC, FarkleVictoryPayload::handle);
        registrar.playToClient(FarkleChargeOpenPayload.TYPE, FarkleChargeOpenPayload.STREAM_CODEC, FarkleChargeOpenPayload::handle);
        registrar.playToClient(FarkleChargeClosePayload.TYPE, FarkleChargeClosePayload.STREAM_CODEC, FarkleChargeClosePayload::handle);
        registrar.playToClient(FarkleChargeShakePayload.TYPE, FarkleChargeShakePayload.STREAM_CODEC, FarkleChargeShakePayload::handle);
    }

    public static final String MODID = "farkle";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Each register is declared above the fields that fill it. Static fields initialize in the
     * order they appear, and a register placed later would still be null when a field tried to use
     * it.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks(MODID);
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems(MODID);
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, MODID);
    public static final DeferredRegister<net.minecraft.world.level.block.entity.BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, MODID);
    public static final DeferredRegister<net.minecraft.sounds.SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(Registries.SOUND_EVENT, MODID);

    /** 触发器注册表：成就文件按此标识引用触发器。 */
    public static final DeferredRegister<net.minecraft.advancements.CriterionTrigger<?>> TRIGGER_TYPES =
            DeferredRegister.create(Registries.TRIGGER_TYPE, MODID);
    /** 赢下对局时的成就触发器。 */
    public static final DeferredHolder<net.minecraft.advancements.CriterionTrigger<?>, jalrorex.farkle.advancement.MatchWonTrigger> MATCH_WON =
            TRIGGER_TYPES.register("match_won", jalrorex.farkle.advancement.MatchWonTrigger::new);
    /** 对局完赛时的成就触发器。 */
    public static final DeferredHolder<net.minecraft.advancements.CriterionTrigger<?>, jalrorex.farkle.advancement.MatchFinishedTrigger> MATCH_FINISHED =
            TRIGGER_TYPES.register("match_finished", jalrorex.farkle.advancement.MatchFinishedTrigger::new);

    /**
     * The desk block has wood map colour, strength 1.5 and wood sounds. noOcclusion stops it from
     * hiding the faces of neighbouring blocks.
     */
    public static final DeferredBlock<FarkleDeskBlock> FARKLE_DESK = BLOCKS.registerBlock(
            "farkle_desk",
            FarkleDeskBlock::new,
            p -> p.mapColor(MapColor.WOOD).strength(1.5f).sound(SoundType.WOOD).noOcclusion());

    /**
     * The block item takes the same name as the desk block, "farkle_desk".
     */
    public static final DeferredItem<BlockItem> FARKLE_DESK_ITEM =
            ITEMS.registerSimpleBlockItem(FARKLE_DESK);

    /** 各种材质的骰子；第二个参数是对应的骰子 id。 */
    public static final DeferredItem<DiceItem> DICE =
            registerDice("dice", "plain");
    public static final DeferredItem<DiceItem> DICE_DIAMOND =
            registerDice("dice_diamond", "diamond");
    public static final DeferredItem<DiceItem> DICE_GOLD =
            registerDice("dice_gold", "gold");
    public static final DeferredItem<DiceItem> DICE_LAPIS =
            registerDice("dice_lapis", "lapis");
    public static final DeferredItem<DiceItem> DICE_EMERALD =
            registerDice("dice_emerald", "emerald");
    public static final DeferredItem<DiceItem> DICE_IRON =
            registerDice("dice_iron", "iron");
    public static final DeferredItem<DiceItem> DICE_COPPER =
            registerDice("dice_copper", "copper");
    public static final DeferredItem<DiceItem> DICE_AMETHYST =
            registerDice("dice_amethyst", "amethyst");
    public static final DeferredItem<DiceItem> DICE_NETHERITE =
            registerDice("dice_netherite", "netherite");
    public static final DeferredItem<DiceItem> DICE_GILDED =
            registerDice("dice_gilded", "gilded");
    /**
     * Here the item name and die id differ: dice_oxidized_copper is built with the die id
     * "copper_rust", which is the value DiceItem receives.
     */
    public static final DeferredItem<DiceItem> DICE_OXIDIZED_COPPER =
            registerDice("dice_oxidized_copper", "copper_rust");
    public static final DeferredItem<DiceItem> DICE_PRISMARINE =
            registerDice("dice_prismarine", "prismarine");
    public static final DeferredItem<DiceItem> DICE_WARPED =
            registerDice("dice_warped", "warped");
    public static final DeferredItem<DiceItem> DICE_CHERRY =
            registerDice("dice_cherry", "cherry");
    public static final DeferredItem<DiceItem> DICE_SCULK =
            registerDice("dice_sculk", "sculk");
    public static final DeferredItem<DiceItem> DICE_DRIPSTONE =
            registerDice("dice_dripstone", "dripstone");
    public static final DeferredItem<DiceItem> DICE_RESIN =
            registerDice("dice_resin", "resin");
    public static final DeferredItem<DiceItem> DICE_CRYING_OBSIDIAN =
            registerDice("dice_crying_obsidian", "crying_obsidian");

    /**
     * This list holds all 18 dice fields above and has to come after them, or it would capture
     * nulls. The creative tab iterates it in this order, so a variant left out of the list is left
     * out of the tab.
     */
    public static final java.util.List<DeferredItem<DiceItem>> DICE_VARIANTS = java.util.List.of(
            DICE, DICE_DIAMOND, DICE_GOLD, DICE_LAPIS, DICE_EMERALD,
            DICE_IRON, DICE_COPPER, DICE_AMETHYST, DICE_NETHERITE,
            DICE_GILDED, DICE_OXIDIZED_COPPER, DICE_PRISMARINE,
            DICE_WARPED, DICE_CHERRY, DICE_SCULK,
            DICE_DRIPSTONE, DICE_RESIN, DICE_CRYING_OBSIDIAN);

    /** 骰盅。 */
    public static final DeferredItem<DiceCupItem> DICE_CUP =
            ITEMS.registerItem("dice_cup", DiceCupItem::new, p -> p.stacksTo(64));

    /**
     * The supplier delays FARKLE_DESK.get() until the block-entity registry fires, which happens
     * after blocks are registered. Calling get() while the class loads would fail because the
     * block is not bound yet.
     */
    public static final DeferredHolder<net.minecraft.world.level.block.entity.BlockEntityType<?>,
            net.minecraft.world.level.block.entity.BlockEntityType<FarkleDeskBlockEntity>> FARKLE_DESK_BE =
            BLOCK_ENTITIES.register("farkle_desk", () ->
                    new net.minecraft.world.level.block.entity.BlockEntityType<>(
                            FarkleDeskBlockEntity::new, FARKLE_DESK.get()));

    /** 骰盅摇动音效（可变范围）。 */
    public static final DeferredHolder<net.minecraft.sounds.SoundEvent, net.minecraft.sounds.SoundEvent> DICE_CUP_DANCE =
            SOUND_EVENTS.register("dice_cup_dance",
                    net.minecraft.sounds.SoundEvent::createVariableRangeEvent);

    /**
     * The tab sits after the vanilla Combat tab. Its icon and contents are suppliers that resolve
     * items only when the tab is built: first the desk, then each dice variant in DICE_VARIANTS
     * order.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> FARKLE_TAB =
            CREATIVE_MODE_TABS.register("farkle_tab", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.farkle"))
                    .withTabsBefore(CreativeModeTabs.COMBAT)
                    .icon(() -> FARKLE_DESK_ITEM.get().getDefaultInstance())
                    .displayItems((parameters, output) -> {
                        output.accept(FARKLE_DESK_ITEM.get());
                        for (DeferredItem<DiceItem> v : DICE_VARIANTS) {
                            output.accept(v.get());
                        }
                    }).build());

    private void addCreative(BuildCreativeModeTabContentsEvent event) {
        // This event fires once for each creative tab. Only Functional Blocks is matched, so the
        // desk also appears there alongside its own tab, and every other tab is left unchanged.
        if (event.getTabKey() == CreativeModeTabs.FUNCTIONAL_BLOCKS) {
            event.accept(FARKLE_DESK_ITEM);
        }
    }

    /**
     * Game-bus listener, active only because the constructor registers this instance on
     * NeoForge.EVENT_BUS. It only logs.
     */
    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        LOGGER.info("Farkle server starting");
    }
}
