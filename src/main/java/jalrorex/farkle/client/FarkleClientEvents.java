/*
 * Client-side event hub for the Farkle dice table. It registers a client command for tuning the
 * dice ring colours, advances the presentation helpers on every client tick, and keeps the board
 * screen matched to whether the local player is seated at a started table within range. Each tick
 * runs the helpers in a fixed order and ends with syncBoard, which opens or closes the board
 * screen. suppressBoard sets static state (a desk position and a countdown) that syncBoard reads
 * to hold off reopening the board just after the player leaves it. Render events are passed to the
 * seat close-up and the desk renderer, and logout clears the client table and presentation state.
 */
package jalrorex.farkle.client;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import java.util.UUID;

import jalrorex.farkle.ModFarkle;
import jalrorex.farkle.client.emote.FarkleEmoteBubbles;
import jalrorex.farkle.client.gui.FarkleBoardScreen;
import jalrorex.farkle.client.gui.FarkleSetupScreen;
import jalrorex.farkle.game.FarkleTable;
import jalrorex.farkle.game.FarkleTables;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(value = Dist.CLIENT, modid = "farkle")
public final class FarkleClientEvents {

    private FarkleClientEvents() {}

    /** 离开板后暂时压制板 UI 自动重开的桌子位置与剩余 tick 数。 */
    private static BlockPos suppressed;
    /**
     * Only meaningful while suppressed is non-null; syncBoard decrements it once per pass, and
     * passes where another screen is open or the player or level is missing do not count.
     */
    private static int suppressTicks;

    /**
     * 客户端骰子环调色命令。
     * 无参 = 查看当前环颜色；
     * reset = 恢复默认配色；
     * cursor h s v / marked h s v = 设置光标环或标记环颜色。
     */
    @SubscribeEvent
    public static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        // Every executor returns 1 as its success count. The cursor and marked branches share
        // hsvArgs, so their lambdas only apply the colour and return the summary text that hsvArgs
        // echoes.
        event.getDispatcher().register(Commands.literal("farklering")
                .executes(c -> {
                    c.getSource().sendSystemMessage(Component.literal(FarkleDeskRenderer.ringColorSummary()));
                    return 1;
                })
                .then(Commands.literal("reset").executes(c -> {
                    FarkleDeskRenderer.resetRingColors();
                    c.getSource().sendSystemMessage(Component.literal(FarkleDeskRenderer.ringColorSummary()));
                    return 1;
                }))
                .then(Commands.literal("cursor").then(hsvArgs((h, s, v) -> {
                    FarkleDeskRenderer.setCursorHsv(h, s, v);
                    return FarkleDeskRenderer.ringColorSummary();
                })))
                .then(Commands.literal("marked").then(hsvArgs((h, s, v) -> {
                    FarkleDeskRenderer.setMarkedHsv(h, s, v);
                    return FarkleDeskRenderer.ringColorSummary();
                })))
        );
    }

    /** 定义参数 h(0..360) s v(0..1),然后 apply 并回显结果。 */
    private static RequiredArgumentBuilder<CommandSourceStack, Float> hsvArgs(HsvApplier applier) {
        // Brigadier rejects out-of-range values before executes runs, so the applier only sees h
        // in 0..360 and s, v in 0..1. The arguments are nested and only the innermost has an
        // executor, so an input like "cursor 120 0.5" without v is an incomplete command and
        // fails.
        return Commands.argument("h", FloatArgumentType.floatArg(0, 360))
                .then(Commands.argument("s", FloatArgumentType.floatArg(0, 1))
                        .then(Commands.argument("v", FloatArgumentType.floatArg(0, 1))
                                .executes(c -> {
                                    String r = applier.apply(FloatArgumentType.getFloat(c, "h"),
                                            FloatArgumentType.getFloat(c, "s"),
                                            FloatArgumentType.getFloat(c, "v"));
                                    c.getSource().sendSystemMessage(Component.literal(r));
                                    return 1;
                                })));
    }

    @FunctionalInterface
    private interface HsvApplier {
        String apply(float h, float s, float v);
    }

    /** 离开板后在 40 tick 内压制该桌板 UI 的自动重开。 */
    public static void suppressBoard(BlockPos pos) {
        // Stores an immutable copy, so a mutable BlockPos the caller keeps changing cannot move
        // the suppressed position.
        suppressed = pos.immutable();
        suppressTicks = 40;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        SeatCloseUp.tick();
        ArrangePresentation.tick();
        TurnScoreFeed.tick();
        BankPresentation.tick();
        VictoryPresentation.tick();
        FarkleDeskRenderer.watchPours();
        CupShakeAnimation.INSTANCE.tick();
        PourPresentation.tickHandBridge();
        PlayerCupShake.tick();
        FarkleEmoteBubbles.tick();
        FarkleChargeHud.tick();
        // Runs after all presentation helpers have ticked, so the board decision comes last in
        // each tick.
        syncBoard();
    }

    /** 退出世界时清客户端状态 */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        FarkleTables.clearClient();
        FarkleDeskRenderer.clearAll();
        FarkleEmoteBubbles.clear();
        VictoryPresentation.clear();
        FarkleChargeHud.clear();
    }

    /** 潜行右键骰盘方块时打开开局设置界面 */
    @SubscribeEvent
    public static void onSneakUse(PlayerInteractEvent.RightClickBlock event) {
        // RightClickBlock also fires for the server-side level; returning there leaves screen
        // handling to the client alone.
        if (!event.getLevel().isClientSide()) return;
        // 只处理潜行；非潜行交给原版交互
        if (!event.getEntity().isShiftKeyDown()) return;
        // 只处理骰盘方块本身
        if (!event.getLevel().getBlockState(event.getPos())
                .is(ModFarkle.FARKLE_DESK.get())) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen instanceof FarkleBoardScreen) return; // 已在板前
        // The event is not cancelled here; the only effect is opening the setup screen.
        mc.setScreen(new FarkleSetupScreen(event.getPos()));
    }

    /**
     * 板 UI 同步：已入座且在范围内 → 打开板 UI；
     * 不再满足条件 → 关闭当前板 UI。
     */
    private static void syncBoard() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        // 只在没有别的界面时处理，避免盖住其他 GUI
        if (mc.screen != null && !(mc.screen instanceof FarkleBoardScreen)) return;

        // 离开板后的压制窗口：仍入座时最多压制 suppressTicks 个 tick，不再入座则立即解除。
        if (suppressed != null) {
            // The decrement comes before the check: starting from 40, passes 1 to 39 leave 39..1
            // and return, and pass 40 reaches 0, clears the suppression and continues to the open
            // logic in that same pass.
            suppressTicks--;
            FarkleTable sup = FarkleTables.client(suppressed);
            boolean stillSeated = sup != null && sup.driver().seated(mc.player.getUUID());
            // If the table is gone or the player is no longer seated, suppression ends at once and
            // this pass may open a board, possibly at another table.
            if (!stillSeated || suppressTicks <= 0) suppressed = null;
            else return;
        }

        FarkleBoardScreen current = mc.screen instanceof FarkleBoardScreen f ? f : null;
        if (current != null) {
            FarkleTable t = FarkleTables.client(current.deskPos());
            // The open board stays only while its table exists, has started, still seats this
            // player, and the player is not too far away. Otherwise the screen closes and control
            // falls through to findSeat, which may open a board for another table in the same
            // tick.
            boolean ok = t != null && t.started() && t.driver().seated(mc.player.getUUID())
                    && !FarkleTables.tooFar(mc.player, current.deskPos());
            if (ok) return;
            mc.setScreen(null);
        }
        // A board screen that passed its checks already returned above, so from here on no board
        // screen is open.
        BlockPos seated = findSeat(mc.player.getUUID());
        if (seated != null && !FarkleTables.tooFar(mc.player, seated)) {
            mc.setScreen(new FarkleBoardScreen(seated));
        }
    }

    /** 找我正坐的已开局桌子（返回找到的第一个） */
    private static BlockPos findSeat(UUID me) {
        // The result depends on the iteration order of clientPositions; if the player counts as
        // seated at several started tables, the first one found wins.
        for (BlockPos pos : FarkleTables.clientPositions()) {
            FarkleTable t = FarkleTables.client(pos);
            if (t != null && t.started() && t.driver().seated(me)) return pos;
        }
        return null;
    }

    @SubscribeEvent
    public static void onExtractLevel(ExtractLevelRenderStateEvent event) {
        SeatCloseUp.apply(event);
        FarkleDeskRenderer.extract(event);
    }

    @SubscribeEvent
    public static void onSubmitGeometry(SubmitCustomGeometryEvent event) {
        FarkleDeskRenderer.submit(event);
    }

    /** 有骰盘 UI 时隐藏准星 */
    @SubscribeEvent
    public static void onRenderGuiLayer(RenderGuiLayerEvent.Pre event) {
        // Only the crosshair layer is considered; every other layer is left to render.
        if (!event.getName().equals(VanillaGuiLayers.CROSSHAIR)) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen instanceof FarkleBoardScreen) event.setCanceled(true);
    }

    /**
     * 摇杯动画未激活、且近景或倒骰需要隐藏手时取消第一人称手的渲染；
     * 否则交给骰盘渲染器处理。
     */
    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        // An active cup-shake animation takes priority: hands are then never cancelled here and
        // always go to the desk renderer, even during a close-up or pour.
        if (!CupShakeAnimation.INSTANCE.isActive()
                && (SeatCloseUp.hidesHands() || PourPresentation.bridgeHands())) {
            event.setCanceled(true);
            return;
        }
        FarkleDeskRenderer.handleHandRender(event);
    }
}
