/*
 * Plays a sound at a block position on the block sound channel at a fixed volume of 1, and only
 * the pitch varies per call.
 */
package jalrorex.farkle;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;

/** 桌面音频助手。 */
public final class DeskSfx {

    /** 默认音量。 */
    public static final float VOLUME = 1f;

    /** 音效走方块音量调节。 */
    public static final SoundSource SOURCE = SoundSource.BLOCKS;

    private DeskSfx() {}

    /** 在方块位置播放一个音效；附近的所有玩家都能听到。 */
    public static void play(Level level, BlockPos pos, SoundEvent sound, float pitch) {
        if (level == null || pos == null || sound == null) {
            return;
        }
        // The null player means no one is left out, so the player who caused the sound hears it
        // too.
        level.playSound(null, pos, sound, SOURCE, VOLUME, pitch);
    }
}
