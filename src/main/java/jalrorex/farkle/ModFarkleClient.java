/*
 * Connects the Farkle mod's client side to NeoForge. The constructor registers a config screen
 * factory and three mod-bus listeners. During client setup, a handler is installed for each
 * server-to-client payload. These handlers route incoming data to the notice toast, the dice-pick
 * screen and pick state, the victory and pour presentations, the charge HUD and emote bubbles. A
 * table sync listener forwards per-desk state changes to the desk renderer. Two overlay layers are
 * also registered: a spectator scoreboard and a charge bar that is skipped while the board screen
 * is open.
 */
package jalrorex.farkle;

import jalrorex.farkle.client.FarkleDeskRenderer;
import jalrorex.farkle.client.emote.FarkleEmoteBubbles;
import jalrorex.farkle.client.gui.FarkleDicePickScreen;
import jalrorex.farkle.client.gui.FarkleSpectatorHud;
import jalrorex.farkle.game.FarkleTable;
import jalrorex.farkle.game.FarkleTables;
import jalrorex.farkle.game.Game;
import jalrorex.farkle.network.FarkleChargeClosePayload;
import jalrorex.farkle.network.FarkleChargeOpenPayload;
import jalrorex.farkle.network.FarkleChargeShakePayload;
import jalrorex.farkle.network.FarkleEmoteSyncPayload;
import jalrorex.farkle.network.FarkleNoticePayload;
import jalrorex.farkle.network.FarklePickClosePayload;
import jalrorex.farkle.network.FarklePickOpenPayload;
import jalrorex.farkle.network.FarkleVictoryPayload;

import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

@Mod(value = ModFarkle.MODID, dist = Dist.CLIENT)
public class ModFarkleClient {

    /** 共用的提示 id：新提示会更新同一条，而不是不断堆叠。 */
    private static final SystemToast.SystemToastId NOTICE = new SystemToast.SystemToastId();

    /**
     * NeoForge builds this only on the client distribution, as the annotation's dist value
     * requires. The three listeners are bound to this instance and run later, when the bus fires
     * their events.
     */
    public ModFarkleClient(IEventBus modEventBus, ModContainer container) {
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
        modEventBus.addListener(this::onClientSetup);
        modEventBus.addListener(this::onRegisterGuiLayers);
        modEventBus.addListener(this::onRegisterRenderStateModifiers);
    }

    private void onRegisterRenderStateModifiers(RegisterRenderStateModifiersEvent event) {
        // Hooks the cup-shake modifier into avatar entity render state, so the modifier runs
        // whenever that state is built.
        event.registerAvatarEntityModifier(jalrorex.farkle.client.PlayerCupShakeRenderer.modifier());
    }

    private void onClientSetup(FMLClientSetupEvent event) {
        ModFarkle.LOGGER.info("Farkle client ready");
        // 表情同步：显示表情气泡。
        FarkleEmoteSyncPayload.setClientHandler(p -> jalrorex.farkle.emote.FarkleEmote.byId(p.emoteId())
                .ifPresent(e -> FarkleEmoteBubbles.push(p.pos(), p.sender(), p.senderName(), e)));
        // 将可翻译的提示 key 显示为原版系统提示。
        FarkleNoticePayload.setClientHandler(p -> {
            net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
            if (minecraft == null) {
                return;
            }
            // The entries of p.args() are spread into an Object array, so each one fills a format
            // slot of the translated key in order. Passing null as the description leaves the
            // toast with a title line only.
            SystemToast.addOrUpdate(minecraft.getToastManager(), NOTICE,
                    net.minecraft.network.chat.Component.translatable(p.key(), p.args().toArray()), null);
        });
        // 服务端核准选骰：记录选骰状态并打开选骰界面。
        FarklePickOpenPayload.setClientHandler(p -> {
            net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
            if (minecraft == null) {
                return;
            }
            // Records pick state for the desk first, then opens the screen for that desk and the
            // seat the server sent.
            FarkleTables.clientPickOpen(p.pos());
            minecraft.setScreen(new FarkleDicePickScreen(p.pos(), p.seat()));
        });
        // 选骰结束：清除选骰状态；若选骰界面仍属于此桌，一并关闭。
        FarklePickClosePayload.setClientHandler(p -> {
            net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
            // Unlike the open handler, pick state is cleared even when there is no game instance,
            // because this step comes before the null check.
            FarkleTables.clientPickClose(p.pos());
            // A pick screen for a different desk position, or any other screen, is left open. Only
            // the pick screen for this exact desk is closed.
            if (minecraft != null && minecraft.screen instanceof FarkleDicePickScreen pickScreen
                    && p.pos().equals(pickScreen.deskPos())) {
                pickScreen.closeFromServer();
            }
        });
        // 启动胜利演出。
        FarkleVictoryPayload.setClientHandler(p -> jalrorex.farkle.client.VictoryPresentation.arm(
                p.pos(), p.winner(), p.winnerName(), p.seat(), p.finalScore(),
                p.elapsedTicks(), p.seatPours(), p.totalPours()));
        // 蓄力条 HUD 的打开 / 关闭。
        FarkleChargeOpenPayload.setClientHandler(
                jalrorex.farkle.client.FarkleChargeHud::open);
        FarkleChargeClosePayload.setClientHandler(
                jalrorex.farkle.client.FarkleChargeHud::close);
        FarkleChargeShakePayload.setClientHandler(p -> {
            // 远端玩家开始摇杯：播放摇杯演出并通知蓄力条。
            jalrorex.farkle.client.PourPresentation.beginRemoteCharge(p.pos());
            jalrorex.farkle.client.FarkleChargeHud.onShakeStart(p.pos());
        });
        // 桌面状态同步时通知桌面渲染器。
        FarkleTables.setClientSyncListener(new FarkleTables.ClientSyncListener() {
            // Receives the game as it was and the incoming tag before the tag is applied, so the
            // renderer sees both the old and the new data at once.
            @Override public void onBeforeApply(net.minecraft.core.BlockPos pos,
                    Game before, net.minecraft.nbt.CompoundTag state) {
                FarkleDeskRenderer.onBeforeApply(pos, before, state);
            }
            // Passes the present and fresh flags through unchanged, along with the earlier game
            // and the updated table.
            @Override public void onSync(net.minecraft.core.BlockPos pos, boolean present,
                    boolean fresh, Game before, FarkleTable after) {
                FarkleDeskRenderer.onTableSync(pos, present, fresh, before, after);
            }
            @Override public void onMatchStarted(net.minecraft.core.BlockPos pos, FarkleTable table) {
                // 本地玩家入座时暂时抑制座位特写。
                net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
                // Suppression applies only when a local player exists and is seated at this table.
                // Spectators and other players keep the close-up.
                if (minecraft.player != null && table.driver().seated(minecraft.player.getUUID())) {
                    jalrorex.farkle.client.SeatCloseUp.suppress(28);
                }
            }
            // Drops all renderer state whenever the client table store is cleared as a whole.
            @Override public void onClearAll() {
                FarkleDeskRenderer.clearAll();
            }
        });
    }

    private void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
        // Both layers sit above every layer registered before them. The charge bar is registered
        // second, so it ends up above the scoreboard.
        event.registerAboveAll(Identifier.fromNamespaceAndPath(ModFarkle.MODID, "spectator_scoreboard"),
                FarkleSpectatorHud::render);
        event.registerAboveAll(Identifier.fromNamespaceAndPath(ModFarkle.MODID, "charge_bar"),
                (graphics, deltaTracker) -> {
                    if (net.minecraft.client.Minecraft.getInstance().screen
                            instanceof jalrorex.farkle.client.gui.FarkleBoardScreen) {
                        return;   // 棋盘界面打开时不绘制
                    }
                    // Fetches the game instance again each frame to get its font, then draws the
                    // bar with it.
                    jalrorex.farkle.client.FarkleChargeHud.render(graphics,
                            net.minecraft.client.Minecraft.getInstance().font);
                });
    }
}
