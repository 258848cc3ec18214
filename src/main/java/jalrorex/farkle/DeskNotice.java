/*
 * Sends desk messages from the server to one player. send packs a translation key and its
 * arguments, turned into strings, into a FarkleNoticePayload that the client translates. bar and
 * clearBar write straight to the player's action bar. A null player, key or text makes the call do
 * nothing.
 */
package jalrorex.farkle;

import java.util.ArrayList;
import java.util.List;

import jalrorex.farkle.network.FarkleNoticePayload;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/** 向某个玩家发一条「桌逻辑提示」。 */
public final class DeskNotice {

    private DeskNotice() {}

    /** 用可翻译的 key + 参数发提示文本，参数转成字符串后由客户端翻译。 */
    public static void send(ServerPlayer player, String key, Object... args) {
        if (player == null || key == null) {
            return;
        }
        List<String> stringArgs = new ArrayList<>(args.length);
        for (Object arg : args) {
            // A null argument becomes an empty string because List.copyOf rejects null elements;
            // any other value goes through String.valueOf, so 3 becomes "3".
            stringArgs.add(arg == null ? "" : String.valueOf(arg));
        }
        PacketDistributor.sendToPlayer(player, new FarkleNoticePayload(key, List.copyOf(stringArgs)));
    }

    /** 在玩家的动作栏显示一条提示。 */
    public static void bar(ServerPlayer player, Component text) {
        if (player == null || text == null) {
            return;
        }
        player.connection.send(new ClientboundSetActionBarTextPacket(text));
    }

    /** 清空动作栏提示。 */
    public static void clearBar(ServerPlayer player) {
        bar(player, Component.empty());
    }
}
